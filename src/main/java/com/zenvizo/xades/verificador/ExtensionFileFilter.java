/*
 * Lets a Swing file chooser show folders and files whose name ends in a dot plus one of the given
 * extensions, ignoring case.
 */
package com.zenvizo.xades.verificador;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Filtro de archivos por extensión (sin distinguir mayúsculas); los directorios siempre se ven.
 */
public class ExtensionFileFilter extends FileFilter {

    private final String descripcion;
    private final String[] extensiones;

    public ExtensionFileFilter(String descripcion, String[] extensiones) {
        this.descripcion = descripcion;
        this.extensiones = extensiones;
    }

    @Override
    public boolean accept(File f) {
        // Folders pass so the user can browse into them.
        if (f.isDirectory()) {
            return true;
        }
        String nombre = f.getName().toLowerCase();
        for (String ext : extensiones) {
            // Extensions are given without the dot: "pdf" accepts "a.PDF" but not "apdf".
            if (nombre.endsWith("." + ext.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return descripcion;
    }
}
