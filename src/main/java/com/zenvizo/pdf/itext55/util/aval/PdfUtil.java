package com.zenvizo.pdf.itext55.util.aval;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BarcodePDF417;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileOutputStream;

/**
 * Copia informativa de un PDF con la tabla de firmas (sobre OpenPDF).
 */
public class PdfUtil {

    /** Si es true se abren los PDF cuya contraseña de propietario impide modificarlos. */
    public static boolean lecturaPromiscua = false;

    /** Los textos de la copia los dan los llamadores ya en su idioma. */
    public PdfUtil(String idioma, String pais) {
    }

    /** s en grupos de n caracteres separados por espacios. */
    public static String formatearCadenaEspacios(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i += n) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(s, i, Math.min(s.length(), i + n));
        }
        return sb.toString();
    }

    /**
     * Escribe en destino una copia de origen con cada página reducida a escala, dejando abajo una
     * banda con firmat, hasta filas filas de la tabla, id, comprovar y un código PDF417 de
     * urlBidi; con más filas, el aviso atencio y una página final con la tabla completa. La banda
     * va en todas las páginas si todasPaginas, si no sólo en la primera.
     */
    public void crearJustificanteAjVal(String origen, String destino, String[][] tabla, int filas, float escala, String id,
            String urlBidi, String comprovar, String atencio, String firmat, int tamFuente, boolean todasPaginas) throws Exception {
        PdfReader reader = new PdfReader(origen);
        reader.setModificationAllowedWithoutOwnerPassword(lecturaPromiscua);
        Font fuente = new Font(Font.HELVETICA, tamFuente);
        BarcodePDF417 codigo = new BarcodePDF417();
        codigo.setText(urlBidi);
        Image imagen = codigo.getImage();
        Document doc = new Document(reader.getPageSize(1));
        try (FileOutputStream fos = new FileOutputStream(destino)) {
            PdfWriter writer = PdfWriter.getInstance(doc, fos);
            doc.open();
            PdfContentByte cb = writer.getDirectContent();
            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                Rectangle r = reader.getPageSize(i);
                doc.setPageSize(r);
                doc.newPage();
                float margen = r.getWidth() * (1 - escala) / 2;
                float banda = r.getHeight() * (1 - escala);
                cb.addTemplate(writer.getImportedPage(reader, i), escala, 0, 0, escala, margen, banda);
                if (i == 1 || todasPaginas) {
                    imagen.scaleToFit(r.getWidth() / 4, banda - 4);
                    imagen.setAbsolutePosition(r.getWidth() - margen - imagen.getScaledWidth(), 2);
                    cb.addImage(imagen);
                    ColumnText ct = new ColumnText(cb);
                    ct.setSimpleColumn(margen, 0, r.getWidth() - margen - imagen.getScaledWidth() - 4, banda);
                    ct.addElement(parrafo(firmat, fuente));
                    ct.addElement(tabla(tabla, Math.min(filas, tabla.length), fuente));
                    if (tabla.length > filas) {
                        ct.addElement(parrafo(atencio, fuente));
                    }
                    ct.addElement(parrafo(id, fuente));
                    ct.addElement(parrafo(comprovar, fuente));
                    ct.go();
                }
            }
            if (tabla.length > filas) {
                doc.setPageSize(PageSize.A4);
                doc.newPage();
                doc.add(parrafo(firmat, fuente));
                doc.add(tabla(tabla, tabla.length, fuente));
                doc.add(parrafo(id, fuente));
                doc.add(parrafo(comprovar, fuente));
            }
            doc.close();
        } finally {
            reader.close();
        }
    }

    private static Paragraph parrafo(String texto, Font fuente) {
        Paragraph p = new Paragraph(texto, fuente);
        p.setLeading(fuente.getSize() + 1);
        return p;
    }

    private static PdfPTable tabla(String[][] tabla, int filas, Font fuente) {
        PdfPTable t = new PdfPTable(new float[]{4, 2, 4});
        t.setWidthPercentage(100);
        for (int i = 0; i < filas; i++) {
            for (String celda : tabla[i]) {
                PdfPCell c = new PdfPCell(new Phrase(fuente.getSize() + 1, celda, fuente));
                c.setPadding(1);
                t.addCell(c);
            }
        }
        return t;
    }
}
