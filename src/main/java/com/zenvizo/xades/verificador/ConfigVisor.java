/*
 * Keeps the viewer's settings as text properties, most of them "S"/"N" flags, read from a
 * properties file in the user directory and written back by guarda. The shared instance from get()
 * is built once: the constructor loads defaults first, then carga adds the file's entries over
 * them, so any key missing from the file keeps its default. Typed getters and setters turn
 * booleans into "S"/"N" text and back. Changes stay in memory until guarda is called.
 */
package com.zenvizo.xades.verificador;

import com.zenvizo.dss.xades.util.UtilFirma;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * 
 * Configuración de la applicación.
 */
public class ConfigVisor {

    public static final boolean DEF_SOLO_VISOR = true;
    /**
     * Holds every setting as text; defectos replaces it with a fresh table, so any value put
     * before that call is lost.
     */
    private Properties props = null;
    private String ruta = null;
    /**
     * Built from the user directory in the constructor; it is public and is not read anywhere in
     * this class.
     */
    public String rutaCacheZip = null;

    private static ConfigVisor conf = null;

    /**
     * Creates the shared instance on the first call; later calls return the same object, so all
     * callers work on one set of settings.
     */
    public static ConfigVisor get() {
        if (conf == null) {
            conf = new ConfigVisor();
        }
        return conf;
    }

    public ConfigVisor() {
        this.ruta = UtilFirma.obDirectorioUsuario() + File.separator + "reader_zenvizo_config.properties";
        this.rutaCacheZip = UtilFirma.obDirectorioUsuario() + File.separator + "reader_zenvizo_config"
            + File.separator + "cache" + File.separator + "certs_ue.zip";
        // Defaults must come first, because Properties.load adds to the existing table: the file's
        // entries overwrite the defaults, and keys absent from the file keep them.
        this.defectos();
        this.carga();
    }

    public String get(String nombre) {
        // A missing key yields an empty string rather than null, so the flag checks below treat it
        // as not "S".
        return this.props.getProperty(nombre, "");
    }

    public void put(String nombre, String valor) {
        this.props.setProperty(nombre, valor);
    }

    public void defectos() {
        this.props = new Properties();
        // Guarda qué almacenes buscar
        this.put("almacenWindows", "S");
        this.put("almacenMozilla", "N");
        this.put("almacenApple", "N");
        this.put("almacenPkcs11Accv", "N");
        this.put("almacenFiltraValidos", "S");
        // Guarda si recordamos el directorio seleccionado
        this.put("ultimoDirectorioSN", "S");
        // Guarda si recordamos el directorio de copia seleccionado
        this.put("ultimoDirectorioCopiaSN", "S");
        // Guarda el último directorio seleccionado
        this.put("ultimoDirectorio", "");
        // Guarda el último directorio de copia seleccionado
        this.put("ultimoDirectorioCopia", "");
        // Guarda si preguntamos para copiar el documento
        this.put("preguntaDirectorioCopiaSN", "N");
        // Consultar si hay actualización en los certificados de confianza UE
        this.put("consultarListaUECerts2SN", "S");
        // Verificar PDFs dentro de ZIP, aunque sea .sig
        this.put("verificarPDFdentroZSIGSN", "S");
        // Url para descargar confianzas Zip
        this.put("urlDescargaConfianzasZip2", "https://www.visorfirma.example/visorfirma/dss/trusted");
        
    }

    public String getUrlDescargaConfianzasZip() {
            return this.get("urlDescargaConfianzasZip2");
    }

    /**
     * The index order is fixed at 0 Windows, 1 Mozilla, 2 Apple and 3 Pkcs11Accv, and putAlmacenes
     * reads the array in the same order. Only an exact "S" gives true, so "s" or "" reads as
     * false.
     */
    public boolean[] getAlmacenes() {
        boolean[] al = new boolean[4];
        if ("S".equals(this.get("almacenWindows")))
            al[0] = true;
        else
            al[0] = false;
        if ("S".equals(this.get("almacenMozilla")))
            al[1] = true;
        else
            al[1] = false;
        if ("S".equals(this.get("almacenApple")))
            al[2] = true;
        else
            al[2] = false;
        if ("S".equals(this.get("almacenPkcs11Accv")))
            al[3] = true;
        else
            al[3] = false;
        return al;
    }

    /**
     * Expects at least four elements; a shorter array throws ArrayIndexOutOfBoundsException after
     * the earlier keys have already been written.
     */
    public void putAlmacenes(boolean[] al) {
        if (al[0])
            this.put("almacenWindows", "S");
        else
            this.put("almacenWindows", "N");
        if (al[1])
            this.put("almacenMozilla", "S");
        else
            this.put("almacenMozilla", "N");
        if (al[2])
            this.put("almacenApple", "S");
        else
            this.put("almacenApple", "N");
        if (al[3])
            this.put("almacenPkcs11Accv", "S");
        else
            this.put("almacenPkcs11Accv", "N");
    }

    public boolean getAlmacenFiltraVal() {
        // This flag is tested the other way round from the rest: only an exact "N" turns filtering
        // off, so "" or "x" reads as true.
        if ("N".equals(this.get("almacenFiltraValidos"))) {
            return false;
        }
        return true;
    }

    public void putAlmacenFiltraVal(boolean afc) {
        if (afc)
            this.put("almacenFiltraValidos", "S");
        else
            this.put("almacenFiltraValidos", "N");
    }

    public void putDirectorio(boolean dir, String ruta) {
        if (dir)
            this.put("ultimoDirectorioSN", "S");
        else
            this.put("ultimoDirectorioSN", "N");
        // A null path leaves the stored directory as it was, while the flag is still updated.
        if (ruta != null)
            this.put("ultimoDirectorio", ruta);
    }

    public void putDirectorioCopia(boolean dir, String ruta) {
        if (dir)
            this.put("ultimoDirectorioCopiaSN", "S");
        else
            this.put("ultimoDirectorioCopiaSN", "N");
        // Same rule as putDirectorio: with a null path only the flag changes.
        if (ruta != null)
            this.put("ultimoDirectorioCopia", ruta);
    }

    public boolean isDirectorio() {
        if ("S".equals(this.get("ultimoDirectorioSN"))) {
            return true;
        }
        return false;
    }

    public boolean isDirectorioCopia() {
        if ("S".equals(this.get("ultimoDirectorioCopiaSN"))) {
            return true;
        }
        return false;
    }

    public boolean isPreguntaDirectorioCopia() {
        if ("S".equals(this.get("preguntaDirectorioCopiaSN"))) {
            return true;
        }
        return false;
    }

    public void putPreguntaDirectorioCopia(boolean dir) {
        if (dir)
            this.put("preguntaDirectorioCopiaSN", "S");
        else
            this.put("preguntaDirectorioCopiaSN", "N");
    }

    public boolean isConsultarListaUECerts() {
        if ("S".equals(this.get("consultarListaUECerts2SN"))) {
            return true;
        }
        return false;
    }

    public void putConsultarListaUECerts(boolean dir) {
        if (dir)
            this.put("consultarListaUECerts2SN", "S");
        else
            this.put("consultarListaUECerts2SN", "N");
    }

    public boolean isVerificarPDFdentroZSIGSN() {
        if ("S".equals(this.get("verificarPDFdentroZSIGSN"))) {
            return true;
        }
        return false;
    }

    public void putVerificarPDFdentroZSIGSN(boolean dir) {
        if (dir)
            this.put("verificarPDFdentroZSIGSN", "S");
        else
            this.put("verificarPDFdentroZSIGSN", "N");
    }
    
    public void carga() {
        FileInputStream fis = null;
        try {

            fis = new FileInputStream(this.ruta);
            // Entries read from the file are added over the current table.
            this.props.load(fis);
        } catch (Exception e) {
            // Any failure, such as a missing file on first run or a malformed escape, throws away
            // whatever was partly read and restores the defaults, so later calls to get still
            // work.
            this.props = null;
            this.defectos();
            System.out.println("Error abriendo conf: " + e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    // Errors while closing are ignored, and the settings already read are kept.
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * If writing fails, the in-memory settings are kept and false is returned.
     */
    public boolean guarda() {
        FileOutputStream fos = null;
        try {

            fos = new FileOutputStream(this.ruta);
            // Writes every key, defaults included, over the file at ruta; the second argument
            // becomes a header comment in the file.
            this.props.store(fos, "Configuración del Reader Zenvizo");
            return true;
        } catch (Exception e) {
            System.out.println("Error guardando conf: " + e.getMessage());
            return false;
        } finally {
            if (fos != null) {
                try {
                    // A failure while closing is ignored and does not change the value already
                    // returned.
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
