package com.zenvizo.dss.xades.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Nodo del árbol del informe de validación. Los hijos de la raíz son las firmas (id ID_FIRMA, con
 * el certificado del firmante en objeto) y otros nodos informativos; cada firma tiene sus detalles
 * como hijos.
 */
public class NodoInformeValidacion {

    public static final int VALIDO = 0;
    public static final int INVALIDO = 1;
    public static final int INDETERMINADO = 2;
    public static final int INFORMACION = 3;

    public static final String[] TEXTO_ESTADO = {"Válida", "No válida", "Indeterminada", "Información"};
    public static final String ID_FIRMA = "firma";

    public int estado;
    public String id;
    public String texto;
    /** Dato asociado: el X509Certificate en una firma, el valor sin formato en un detalle. */
    public Object objeto = null;
    private final List<NodoInformeValidacion> hijos = new ArrayList<NodoInformeValidacion>();

    public NodoInformeValidacion(int estado, String id, String texto) {
        this.estado = estado;
        this.id = id;
        this.texto = texto;
    }

    public NodoInformeValidacion hijosAdd(NodoInformeValidacion hijo) {
        hijos.add(hijo);
        return hijo;
    }

    public int hijosSize() {
        return hijos.size();
    }

    public NodoInformeValidacion hijosGet(int i) {
        return hijos.get(i);
    }

    /** Primer hijo con el id dado, o null. */
    public NodoInformeValidacion hijoId(String idHijo) {
        for (NodoInformeValidacion h : hijos) {
            if (h.id.equals(idHijo)) {
                return h;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return texto;
    }
}
