package com.zenvizo.dss.xades.util;

import java.awt.Component;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HexFormat;
import java.util.Locale;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.swing.JOptionPane;

/**
 * Utilidades comunes de firma: diálogos, archivos, resúmenes y fechas en el idioma indicado.
 */
public class UtilFirma {

    private final Locale locale;

    public UtilFirma(String idioma, String pais) {
        this.locale = new Locale(idioma, pais);
    }

    public void dialogoError(Component padre, String msg) {
        JOptionPane.showMessageDialog(padre, msg, "Error", JOptionPane.ERROR_MESSAGE);
    }

    public void dialogoInfo(Component padre, String msg) {
        JOptionPane.showMessageDialog(padre, msg, "Información", JOptionPane.INFORMATION_MESSAGE);
    }

    /** Devuelve 0 (OK_OPTION) cuando el usuario acepta. */
    public static int dialogoAceptarCancelar(Component padre, String msg, String titulo) {
        return JOptionPane.showOptionDialog(padre, msg, titulo, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, null, JOptionPane.OK_OPTION);
    }

    public static String obDirectorioUsuario() {
        return System.getProperty("user.home");
    }

    public static void copiarStreams(InputStream in, OutputStream out) throws Exception {
        in.transferTo(out);
    }

    public static void copiarArchivo(String origen, String destino) throws Exception {
        Files.copy(Paths.get(origen), Paths.get(destino), StandardCopyOption.REPLACE_EXISTING);
    }

    /** SHA-256 en hexadecimal en mayúsculas. */
    public static String hashSHA256(byte[] datos) throws Exception {
        return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(datos));
    }

    /** Identificador del documento mostrado en el informe y en la copia: SHA-256 del archivo. */
    public String calculaHashVisorArchivo(String ruta) throws Exception {
        return hashSHA256(Files.readAllBytes(Paths.get(ruta)));
    }

    public String formateaFecha(Date fecha) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", locale).format(fecha);
    }

    /** Valor CN del nombre distinguido, o el nombre entero si no tiene CN. */
    public static String nombreComun(String dn) {
        try {
            for (Rdn rdn : new LdapName(dn).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString();
                }
            }
        } catch (Exception e) {
        }
        return dn;
    }
}
