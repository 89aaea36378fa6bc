package com.zenvizo.dss.pades;

import com.zenvizo.dss.utilfirma.GlobalFirma;

/**
 * Lado PAdES: guarda lo que FirmaZenvizoVerificaComun necesita para validar PDFs.
 */
public class FirmaZenvizoPades {

    private final String idioma;
    private final String pais;
    private final GlobalFirma globalFirma;

    /** Los dos indicadores finales se aceptan por los llamadores, que pasan false; no cambian nada. */
    public FirmaZenvizoPades(String idioma, String pais, GlobalFirma globalFirma, boolean reservado1, boolean reservado2) {
        this.idioma = idioma;
        this.pais = pais;
        this.globalFirma = globalFirma;
    }

    public String getIdioma() {
        return idioma;
    }

    public String getPais() {
        return pais;
    }

    public GlobalFirma getGlobalFirma() {
        return globalFirma;
    }
}
