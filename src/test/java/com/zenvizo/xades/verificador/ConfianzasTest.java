/*
 * Checks loading of the trust list and the background worker that refreshes the cached trust zip.
 * Loading must reject files that are not zips and zips without certificates. The worker is driven
 * with different URLs set in the shared configuration: a good download replaces the cache, a bad
 * one is reported and leaves the cache as it was, and an empty URL makes it build a zip holding
 * only the test CA.
 */
package com.zenvizo.xades.verificador;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvizo.Entorno;
import com.zenvizo.dss.utilfirma.GlobalFirma;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pruebas.ServidorPruebas;

class ConfianzasTest {

    static byte[] ca;

    @BeforeAll
    static void prepara() throws Exception {
        Entorno.prepara();
        // The test CA certificate bytes, expected to be the only entry in the zip the worker
        // builds when the URL is empty.
        ca = Files.readAllBytes(new File(Entorno.PKI, "ca.cer").toPath());
    }

    static byte[] leeCertificado(String zip) throws Exception {
        try (ZipFile z = new ZipFile(zip)) {
            // Fails unless the zip has exactly one entry, then returns that entry's bytes.
            assertEquals(1, z.size());
            return z.getInputStream(z.entries().nextElement()).readAllBytes();
        }
    }

    @Test
    void cargaCertificadosListaBuenaYMala() throws Exception {
        GlobalFirma g = new GlobalFirma("http://tss.accv.es:8318/tsa");
        g.cargaCertificadosLista(new File(Entorno.PKI, "confianzas.zip").getPath());
        // A CRL file is not a zip, so loading it must throw, as must a zip that contains only a
        // text file.
        assertThrows(Exception.class, () -> g.cargaCertificadosLista(new File(Entorno.PKI, "ca.crl").getPath()));
        File sinCertificados = new File(Entorno.carpeta(), "vacio.zip");
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(sinCertificados.toPath()))) {
            z.putNextEntry(new ZipEntry("leeme.txt"));
            z.write("sin certificados".getBytes());
        }
        assertThrows(Exception.class, () -> g.cargaCertificadosLista(sinCertificados.getPath()));
    }

    /** Ejecuta el trabajador; si falla, devuelve el mensaje del diálogo de error. */
    static String actualiza(String url, String rutaZip) throws Exception {
        // The URL goes into the shared configuration before the worker is built. carga afterwards
        // reloads the configuration and drops the change.
        ConfigVisor.get().put("urlDescargaConfianzasZip2", url);
        SWActuConfianzasEU w = new SWActuConfianzasEU(null, new JPanel(), new JLabel(), new JLabel(), rutaZip);
        w.execute();
        String error = null;
        // Polls until the worker finishes, accepting any error dialog it opens and keeping that
        // dialog's message. If no dialog appears, the result is null.
        while (!w.isDone()) {
            if (Entorno.dialogoAbierto() != null) {
                error = Entorno.acepta(Entorno.dialogoAbierto());
            }
            Thread.sleep(100);
        }
        ConfigVisor.get().carga();
        return error;
    }

    @Test
    void trabajadorDescargaRechazaYGeneraDesdeListaUE() throws Exception {
        File cache = new File(Entorno.carpeta(), "cache/certs_ue.zip");
        assertEquals(null, actualiza(ServidorPruebas.URL + "/confianzas.zip", cache.getPath()));
        assertArrayEquals(Files.readAllBytes(new File(Entorno.PKI, "confianzas.zip").toPath()), Files.readAllBytes(cache.toPath()));
        // A successful download leaves no .tmp file beside the cache.
        assertFalse(new File(cache.getPath() + ".tmp").exists());

        // A modification time of 0 is a marker: it is still 0 after the rejected download, which
        // shows the cache file was not replaced.
        cache.setLastModified(0);
        String error = actualiza(ServidorPruebas.URL + "/ca.crl", cache.getPath());
        assertTrue(error.contains("Error validando Zip descargado"), error);
        assertEquals(0, cache.lastModified());

        assertEquals(null, actualiza("", cache.getPath()));
        assertArrayEquals(ca, leeCertificado(cache.getPath()));
    }
}
