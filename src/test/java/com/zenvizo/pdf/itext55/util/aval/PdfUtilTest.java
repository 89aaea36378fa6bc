/*
 * Builds an informative copy of a PDF that adds a signature table and an id line, then reads each
 * page's text back to check what was printed. The table comes from a validation report and holds
 * one row per signer; the third column is the issuer. Six signers overflow the first page: that
 * page carries the warning text and an extra page is added that lists all of them.
 */
package com.zenvizo.pdf.itext55.util.aval;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.zenvizo.Entorno;
import com.zenvizo.dss.xades.util.NodoInformeValidacion;
import com.zenvizo.dss.xades.util.UtilFirma;
import com.zenvizo.dss.xades.util.UtilInforme;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PdfUtilTest {

    /**
     * Catalan warning text, expected only when the table does not fit on the first page.
     */
    static final String ATENCIO = "ATENCIÓ, la taula de firmes no se visualitza completa.";
    static UtilFirma utilFirma = new UtilFirma("es", "ES");

    @BeforeAll
    static void prepara() throws Exception {
        Entorno.prepara();
    }

    static String[] textos(String origen, String[][] tabla, String id) throws Exception {
        String destino = origen + ".copia.pdf";
        // A static flag, so it stays set for every later use of PdfUtil in the same JVM.
        PdfUtil.lecturaPromiscua = true;
        // The copy is written next to the source with ".copia.pdf" appended. The test with six
        // signers shows the 5 as the first-page row limit: rows 0 to 4 appear there, and row 5
        // does not.
        new PdfUtil("ca", "ES").crearJustificanteAjVal(origen, destino, tabla, 5, 0.9f, id, "0123ABCD", "CÒPIA INFORMATIVA",
                ATENCIO, "Signat electrònicament per:", 7, true);
        PdfReader r = new PdfReader(destino);
        String[] paginas = new String[r.getNumberOfPages()];
        for (int i = 0; i < paginas.length; i++) {
            // PdfReader numbers pages from 1, hence i + 1.
            paginas[i] = new PdfTextExtractor(r).getTextFromPage(i + 1);
        }
        return paginas;
    }

    @Test
    void copiaDeUnArchivoConUnaFirma() throws Exception {
        File pdf = Entorno.creaPdf(new File(Entorno.carpeta(), "doc.pdf"));
        File zsig = Entorno.firmaZsig(pdf);
        NodoInformeValidacion niv = Entorno.verificaZsig(zsig, Entorno.globalFirma(true), Entorno.carpeta().getPath());
        String[][] tabla = new UtilInforme(utilFirma).generaInfoJustificanteArbol3y5(niv);
        assertEquals(1, tabla.length);
        assertEquals("CA Pruebas Visor", tabla[0][2]);
        // The id is the hash of the .zsig file split into groups of 4 characters, so "ABCDEFGHIJ"
        // becomes "ABCD EFGH IJ".
        String id = "Id. document: " + PdfUtil.formatearCadenaEspacios(utilFirma.calculaHashVisorArchivo(zsig.getPath()), 4);
        String[] paginas = textos(pdf.getPath(), tabla, id);
        assertEquals(1, paginas.length);
        assertTrue(paginas[0].contains("Documento de pruebas"));
        assertTrue(paginas[0].contains("Firmante Pruebas"));
        assertTrue(paginas[0].contains(id));
        // A single signature fits on the page, so the copy has no extra page and no warning.
        assertFalse(paginas[0].contains("ATENCIÓ"));
    }

    @Test
    void paginaExtraConMasDeCincoFirmas() throws Exception {
        String[][] tabla = new String[6][];
        for (int i = 0; i < tabla.length; i++) {
            tabla[i] = new String[]{"Firmante " + i, "01/01/2026 10:00:00", "Emisor"};
        }
        String[] paginas = textos(Entorno.creaPdf(new File(Entorno.carpeta(), "doc.pdf")).getPath(), tabla, "Id. document: 0123 ABCD");
        assertEquals(2, paginas.length);
        assertTrue(paginas[0].contains("Firmante 4") && !paginas[0].contains("Firmante 5"));
        // Whitespace is collapsed because text extraction can split the warning across lines.
        assertTrue(paginas[0].replaceAll("\\s+", " ").contains(ATENCIO));
        assertTrue(paginas[1].contains("Firmante 0") && paginas[1].contains("Firmante 5"));
    }

    @Test
    void reglasDeLaTablaYDelId() throws Exception {
        // A root node with no signature children gives an empty table, while a null report makes
        // the method throw.
        assertEquals(0, new UtilInforme(utilFirma).generaInfoJustificanteArbol3y5(new NodoInformeValidacion(NodoInformeValidacion.INFORMACION, "raiz", "Firmas")).length);
        assertThrows(Exception.class, () -> new UtilInforme(utilFirma).generaInfoJustificanteArbol3y5(null));
        assertEquals("ABCD EFGH IJ", PdfUtil.formatearCadenaEspacios("ABCDEFGHIJ", 4));
    }
}
