package com.zenvizo.dss.xades;

import com.zenvizo.dss.utilfirma.GlobalFirma;
import com.zenvizo.dss.xades.util.NodoInformeValidacion;

import java.io.InputStream;

/**
 * Formato .esig: un ZIP al estilo ASiC-E (mimetype, el archivo de datos y
 * META-INF/signatures*.xml con una firma XAdES separada sobre él).
 */
public class FirmaZenvizoXadesEsig {

    private final FirmaZenvizoXadesValide firmaXades;

    public FirmaZenvizoXadesEsig(String idioma, String pais, GlobalFirma globalFirma) {
        this.firmaXades = new FirmaZenvizoXadesValide(idioma, pais, globalFirma, false, false);
    }

    /** Extrae el archivo de datos y deja la firma como dir/firma.xml; devuelve el nombre de los datos. */
    public String verificarESIGParte1(InputStream esig, String dir) throws Exception {
        return FirmaZenvizoXadesValide.extraerContenedor(esig, dir);
    }

    public NodoInformeValidacion informeVerificarESIGParte2(String datos, String dir) throws Exception {
        return firmaXades.informeVerificarZSIGParte2(datos, dir);
    }
}
