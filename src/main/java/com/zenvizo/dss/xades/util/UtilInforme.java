package com.zenvizo.dss.xades.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Operaciones sobre el árbol del informe de validación.
 */
public class UtilInforme {

    private final UtilFirma utilFirma;

    public UtilInforme(UtilFirma utilFirma) {
        this.utilFirma = utilFirma;
    }

    /** Añade al informe el nodo "Id. documento" (texto HTML). */
    public static void incluirHashInforme(NodoInformeValidacion niv, String html) {
        niv.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.INFORMACION, "hash", html));
    }

    /**
     * Árbol nuevo y más corto: por firma un nodo (firmante y estado, con el certificado) con su
     * fecha de firma; los demás nodos de primer nivel se conservan.
     */
    public static NodoInformeValidacion obInformeExtractoSimplificado(NodoInformeValidacion niv) {
        NodoInformeValidacion ret = new NodoInformeValidacion(niv.estado, niv.id, niv.texto);
        for (int i = 0; i < niv.hijosSize(); i++) {
            NodoInformeValidacion h = niv.hijosGet(i);
            if (!NodoInformeValidacion.ID_FIRMA.equals(h.id)) {
                ret.hijosAdd(h);
                continue;
            }
            NodoInformeValidacion firma = ret.hijosAdd(new NodoInformeValidacion(h.estado, h.id,
                    valor(h, "firmante") + " (" + NodoInformeValidacion.TEXTO_ESTADO[h.estado] + ")"));
            firma.objeto = h.objeto;
            if (h.hijoId("fecha") != null) {
                firma.hijosAdd(h.hijoId("fecha"));
            }
        }
        return ret;
    }

    /** Una fila por firma: firmante, fecha de firma y emisor. */
    public String[][] generaInfoJustificanteArbol3y5(NodoInformeValidacion niv) throws Exception {
        if (niv == null) {
            throw new Exception("No hay informe de validación.");
        }
        List<String[]> filas = new ArrayList<String[]>();
        for (int i = 0; i < niv.hijosSize(); i++) {
            NodoInformeValidacion h = niv.hijosGet(i);
            if (NodoInformeValidacion.ID_FIRMA.equals(h.id)) {
                NodoInformeValidacion fecha = h.hijoId("fecha");
                filas.add(new String[]{valor(h, "firmante"), fecha == null ? "" : utilFirma.formateaFecha((Date) fecha.objeto), valor(h, "emisor")});
            }
        }
        return filas.toArray(new String[0][]);
    }

    private static String valor(NodoInformeValidacion firma, String id) {
        NodoInformeValidacion d = firma.hijoId(id);
        return d == null ? "" : String.valueOf(d.objeto);
    }
}
