/*
 * Signs one PDF into a .zsig with the role Alcalde once for the whole class. The tests then verify
 * that shared signature in several ways. Each verification extracts files, so each one gets a
 * fresh folder from Entorno.carpeta. The cases cover multi-signing, validation with and without
 * the trust list, tampered data, repacking as an ASiC container, PAdES PDFs, merging reports, the
 * simplified report and a .zsig that is not a zip.
 */
package com.zenvizo.dss.xades;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvizo.Entorno;
import com.zenvizo.dss.pades.FirmaZenvizoPades;
import com.zenvizo.dss.utilfirma.GlobalFirma;
import com.zenvizo.dss.xades.util.NodoInformeValidacion;
import com.zenvizo.dss.xades.util.UtilInforme;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pruebas.ServidorPruebas;

class VerificacionTest {

    /**
     * Static and set once in prepara; tests only read these files and write their outputs to new
     * folders.
     */
    static File dir, pdf, zsig;

    @BeforeAll
    static void prepara() throws Exception {
        Entorno.prepara();
        dir = Entorno.carpeta();
        pdf = Entorno.creaPdf(new File(dir, "doc.pdf"));
        zsig = Entorno.firmaZsig(pdf, "Alcalde");
    }

    /**
     * Only direct children with id ID_FIRMA are collected, in report order. Other children, such
     * as messages, are ignored.
     */
    static List<NodoInformeValidacion> firmas(NodoInformeValidacion niv) {
        List<NodoInformeValidacion> l = new ArrayList<NodoInformeValidacion>();
        for (int i = 0; i < niv.hijosSize(); i++) {
            if (NodoInformeValidacion.ID_FIRMA.equals(niv.hijosGet(i).id)) {
                l.add(niv.hijosGet(i));
            }
        }
        return l;
    }

    /**
     * Fails the test unless the report holds exactly one signature node.
     */
    static NodoInformeValidacion unica(NodoInformeValidacion niv) {
        assertEquals(1, firmas(niv).size());
        return firmas(niv).get(0);
    }

    /**
     * Entries are written in the given order, and contents are matched to names by index.
     * putNextEntry closes the previous entry, and closing the stream finishes the archive.
     */
    static void zip(File destino, String[] nombres, byte[]... contenidos) throws Exception {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(destino))) {
            for (int i = 0; i < nombres.length; i++) {
                z.putNextEntry(new ZipEntry(nombres[i]));
                z.write(contenidos[i]);
            }
        }
    }

    @Test
    void firmaYMultifirmaDanDosFirmasValidas() throws Exception {
        GlobalFirma g = Entorno.globalFirma(true);
        String ext = Entorno.carpeta().getPath();
        // The first verification only extracts doc.pdf and firma.xml into ext so they can be fed
        // to the multi-signature.
        Entorno.verificaZsig(zsig, g, ext);
        File multi = new File(Entorno.carpeta(), "doc.pdf.zsig");
        try (OutputStream out = new FileOutputStream(multi); InputStream firma = new FileInputStream(new File(ext, "firma.xml"))) {
            // The extracted firma.xml is passed as the existing signature, so the new output holds
            // both the Alcalde and Secretario signatures.
            new FirmaZenvizoXadesValide("es", "ES", g, false, false).multiFirmarLTZsig(0, Entorno.hashFirmante(g), "Mozilla",
                    ServidorPruebas.CLAVE, ext + "/doc.pdf", null, new String[]{"Secretario"}, out, firma);
        }
        List<NodoInformeValidacion> f = firmas(Entorno.verificaZsig(multi, g, Entorno.carpeta().getPath()));
        // The original signature is reported first and the added one second.
        assertEquals(2, f.size());
        assertEquals("Roles: Alcalde", f.get(0).hijoId("roles").texto);
        assertEquals("Roles: Secretario", f.get(1).hijoId("roles").texto);
        for (NodoInformeValidacion n : f) {
            assertEquals(NodoInformeValidacion.VALIDO, n.estado, n.hijoId("resultado").texto);
            assertEquals("Formato: XAdES-BASELINE-LT", n.hijoId("formato").texto);
            assertNotNull(n.hijoId("sello"));
        }
    }

    @Test
    void zsigValidoSinConfianzaYAlterado() throws Exception {
        NodoInformeValidacion firma = unica(Entorno.verificaZsig(zsig, Entorno.globalFirma(true), Entorno.carpeta().getPath()));
        assertEquals(NodoInformeValidacion.VALIDO, firma.estado);
        assertEquals("Firmante: Firmante Pruebas", firma.hijoId("firmante").texto);
        assertEquals("Emisor: CA Pruebas Visor", firma.hijoId("emisor").texto);
        assertTrue(firma.hijoId("resultado").texto.contains("TOTAL_PASSED"));
        assertNotNull(firma.hijoId("fecha"));
        assertTrue(firma.objeto instanceof X509Certificate);

        // The same file verified without the trust list gives INDETERMINADO instead of VALIDO.
        firma = unica(Entorno.verificaZsig(zsig, Entorno.globalFirma(false), Entorno.carpeta().getPath()));
        assertEquals(NodoInformeValidacion.INDETERMINADO, firma.estado);

        File alterado = new File(Entorno.carpeta(), "doc.pdf.zsig");
        String ext = Entorno.carpeta().getPath();
        Entorno.verificaZsig(zsig, Entorno.globalFirma(true), ext);
        // The zip keeps the original signature but replaces the signed data under the same name
        // doc.pdf. The digest then no longer matches, so the result is INVALIDO with HASH_FAILURE.
        zip(alterado, new String[]{"doc.pdf", "firma.xml"}, "otros datos".getBytes(), Files.readAllBytes(new File(ext, "firma.xml").toPath()));
        firma = unica(Entorno.verificaZsig(alterado, Entorno.globalFirma(true), Entorno.carpeta().getPath()));
        assertEquals(NodoInformeValidacion.INVALIDO, firma.estado);
        assertTrue(firma.hijoId("resultado").texto.contains("HASH_FAILURE"));
    }

    @Test
    void esigSeVerificaComoContenedorAsic() throws Exception {
        String ext = Entorno.carpeta().getPath();
        Entorno.verificaZsig(zsig, Entorno.globalFirma(true), ext);
        File esig = new File(Entorno.carpeta(), "doc.esig");
        // mimetype is written as the first entry, as ASiC expects. The XAdES signature extracted
        // from the .zsig is reused as META-INF/signatures001.xml, next to the original PDF and a
        // minimal manifest.
        zip(esig, new String[]{"mimetype", "doc.pdf", "META-INF/manifest.xml", "META-INF/signatures001.xml"}, "application/vnd.etsi.asic-e+zip".getBytes(),
                Files.readAllBytes(pdf.toPath()), "<manifest/>".getBytes(), Files.readAllBytes(new File(ext, "firma.xml").toPath()));
        FirmaZenvizoXadesEsig f = new FirmaZenvizoXadesEsig("es", "ES", Entorno.globalFirma(true));
        String dirEsig = Entorno.carpeta().getPath();
        String datos;
        try (InputStream in = new FileInputStream(esig)) {
            datos = f.verificarESIGParte1(in, dirEsig);
        }
        // Part 1 returns the name of the data entry and writes the signature into dirEsig as
        // firma.xml. Part 2 validates from these.
        assertEquals("doc.pdf", datos);
        assertTrue(new File(dirEsig, "firma.xml").exists());
        assertEquals(NodoInformeValidacion.VALIDO, unica(f.informeVerificarESIGParte2(datos, dirEsig)).estado);
    }

    @Test
    void pdfFirmadoYPdfSinFirmas() throws Exception {
        FirmaZenvizoVerificaComun verifica = new FirmaZenvizoVerificaComun(new FirmaZenvizoPades("es", "ES", Entorno.globalFirma(true), false, false));
        NodoInformeValidacion firma = unica(verifica.informeVerificar(Entorno.firmaPades(pdf, new File(dir, "pades.pdf")).getPath(), null));
        assertEquals(NodoInformeValidacion.VALIDO, firma.estado);
        assertTrue(firma.hijoId("formato").texto.contains("PAdES"));

        // An unsigned PDF yields a report with no signature nodes, and its first child carries the
        // "no signatures" message.
        NodoInformeValidacion sinFirmas = verifica.informeVerificar(pdf.getPath(), null);
        assertEquals(0, firmas(sinFirmas).size());
        assertEquals("El documento no contiene firmas.", sinFirmas.hijosGet(0).texto);
    }

    @Test
    void firmasDelPdfDentroDelZsigSeFusionan() throws Exception {
        // The PAdES-signed PDF is itself wrapped in a .zsig, so the document carries two
        // signatures of different kinds.
        File pades = Entorno.firmaPades(pdf, new File(Entorno.carpeta(), "pades.pdf"));
        String ext = Entorno.carpeta().getPath();
        NodoInformeValidacion niv = Entorno.verificaZsig(Entorno.firmaZsig(pades), Entorno.globalFirma(true), ext);
        FirmaZenvizoVerificaComun verifica = new FirmaZenvizoVerificaComun(new FirmaZenvizoPades("es", "ES", Entorno.globalFirma(true), false, false));
        // fusionaInformesValidacion adds into niv itself: the XAdES signature stays first, and the
        // PDF's own PAdES signature follows.
        verifica.fusionaInformesValidacion(niv, verifica.informeVerificar(ext + "/pades.pdf", null));
        List<NodoInformeValidacion> f = firmas(niv);
        assertEquals(2, f.size());
        assertTrue(f.get(0).hijoId("formato").texto.contains("XAdES"));
        assertTrue(f.get(1).hijoId("formato").texto.contains("PAdES"));
    }

    @Test
    void informeSimplificado() throws Exception {
        NodoInformeValidacion niv = Entorno.verificaZsig(zsig, Entorno.globalFirma(true), Entorno.carpeta().getPath());
        // After the hash node is added, the simplified extract has two children: a summary of the
        // single signature, whose only child is its date, and the hash text unchanged.
        UtilInforme.incluirHashInforme(niv, "<html>Id. documento: ABCD</html>");
        NodoInformeValidacion simple = UtilInforme.obInformeExtractoSimplificado(niv);
        assertEquals(2, simple.hijosSize());
        NodoInformeValidacion firma = simple.hijosGet(0);
        assertEquals("Firmante Pruebas (Válida)", firma.texto);
        assertTrue(firma.objeto instanceof X509Certificate);
        assertEquals(1, firma.hijosSize());
        assertEquals("fecha", firma.hijosGet(0).id);
        assertEquals("<html>Id. documento: ABCD</html>", simple.hijosGet(1).texto);
    }

    @Test
    void zsigQueNoEsZipFalla() throws Exception {
        File falso = new File(Entorno.carpeta(), "falso.zsig");
        Files.writeString(falso.toPath(), "no es un zip");
        // A plain-text file named .zsig must make verification throw rather than return a report.
        assertThrows(Exception.class, () -> Entorno.verificaZsig(falso, Entorno.globalFirma(true), Entorno.carpeta().getPath()));
    }
}
