/*
 * Validates one file with DSS, optionally against detached data, and turns the simple report and
 * diagnostic data into a NodoInformeValidacion tree. The tree has a root with one node per
 * signature. Each signature node holds detail nodes for result, time, signer, issuer, roles,
 * format, timestamps, errors and warnings. The certificate verifier comes from the GlobalFirma
 * held by the FirmaZenvizoPades passed in. Dates are formatted by a UtilFirma built from its
 * language and country. fusionaInformesValidacion merges the signature nodes of one tree into
 * another.
 */
package com.zenvizo.dss.xades;

import com.zenvizo.dss.pades.FirmaZenvizoPades;
import com.zenvizo.dss.xades.util.NodoInformeValidacion;
import com.zenvizo.dss.xades.util.UtilFirma;

import eu.europa.esig.dss.diagnostic.CertificateWrapper;
import eu.europa.esig.dss.diagnostic.SignatureWrapper;
import eu.europa.esig.dss.diagnostic.TimestampWrapper;
import eu.europa.esig.dss.enumerations.Indication;
import eu.europa.esig.dss.enumerations.TokenExtractionStrategy;
import eu.europa.esig.dss.jaxb.object.Message;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.simplereport.SimpleReport;
import eu.europa.esig.dss.spi.DSSUtils;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.Reports;

import java.util.Date;
import java.util.List;

/**
 * Único punto donde el resultado de una validación de DSS se convierte en el árbol del informe.
 */
public class FirmaZenvizoVerificaComun {

    private final FirmaZenvizoPades firmaPades;
    private final UtilFirma utilFirma;

    public FirmaZenvizoVerificaComun(FirmaZenvizoPades firmaPades) {
        this.firmaPades = firmaPades;
        this.utilFirma = new UtilFirma(firmaPades.getIdioma(), firmaPades.getPais());
    }

    /** Informe de cada firma del archivo; detachados son los datos de una firma separada, o null. */
    public NodoInformeValidacion informeVerificar(String ruta, List<DSSDocument> detachados) throws Exception {
        SignedDocumentValidator validador = SignedDocumentValidator.fromDocument(new FileDocument(ruta));
        if (detachados != null) {
            validador.setDetachedContents(detachados);
        }
        // The shared verifier supplies the trust anchors and the online CRL source that
        // GlobalFirma configures.
        validador.setCertificateVerifier(firmaPades.getGlobalFirma().getVerificador());
        // Makes the diagnostic data carry certificate binaries, which the signing-certificate step
        // below needs in order to attach the X509Certificate to the signature node.
        validador.setTokenExtractionStrategy(TokenExtractionStrategy.EXTRACT_CERTIFICATES_ONLY);
        Reports reports = validador.validateDocument();
        SimpleReport sr = reports.getSimpleReport();

        NodoInformeValidacion raiz = new NodoInformeValidacion(NodoInformeValidacion.INFORMACION, "raiz", "Firmas");
        // A file with no signatures still returns a root, holding one information node instead of
        // signature nodes.
        if (sr.getSignatureIdList().isEmpty()) {
            raiz.hijosAdd(new NodoInformeValidacion(NodoInformeValidacion.INFORMACION, "info", "El documento no contiene firmas."));
        }
        for (String id : sr.getSignatureIdList()) {
            SignatureWrapper sw = reports.getDiagnosticData().getSignatureById(id);
            Indication ind = sr.getIndication(id);
            // PASSED and TOTAL_PASSED map to valid, FAILED and TOTAL_FAILED to invalid. Any other
            // indication, such as INDETERMINATE, stays indeterminate.
            int estado = NodoInformeValidacion.INDETERMINADO;
            if (ind == Indication.TOTAL_PASSED || ind == Indication.PASSED) {
                estado = NodoInformeValidacion.VALIDO;
            } else if (ind == Indication.TOTAL_FAILED || ind == Indication.FAILED) {
                estado = NodoInformeValidacion.INVALIDO;
            }
            String firmante = sr.getSignedBy(id);
            // The state constant also indexes TEXTO_ESTADO for the heading text. The ID_FIRMA id
            // is what fusionaInformesValidacion selects on.
            NodoInformeValidacion nf = raiz.hijosAdd(new NodoInformeValidacion(estado, NodoInformeValidacion.ID_FIRMA,
                    "Firma de " + firmante + ": " + NodoInformeValidacion.TEXTO_ESTADO[estado]));
            CertificateWrapper cw = sw.getSigningCertificate();
            String emisor = "";
            // Without binaries, the signature node keeps no certificate object and the issuer
            // detail shows an empty name.
            if (cw != null && cw.getBinaries() != null) {
                nf.objeto = DSSUtils.loadCertificate(cw.getBinaries()).getCertificate();
                emisor = UtilFirma.nombreComun(cw.getCertificateIssuerDN());
            }
            // Gives, for example, "Resultado: INDETERMINATE / NO_CERTIFICATE_CHAIN_FOUND" when a
            // subindication exists, and only the indication otherwise.
            detalle(nf, estado, "resultado", "Resultado: " + ind + (sr.getSubIndication(id) != null ? " / " + sr.getSubIndication(id) : ""), ind);
            Date fecha = sr.getSigningTime(id);
            if (fecha != null) {
                detalle(nf, NodoInformeValidacion.INFORMACION, "fecha", "Fecha de firma: " + utilFirma.formateaFecha(fecha), fecha);
            }
            detalle(nf, NodoInformeValidacion.INFORMACION, "firmante", "Firmante: " + firmante, firmante);
            detalle(nf, NodoInformeValidacion.INFORMACION, "emisor", "Emisor: " + emisor, emisor);
            List<String> roles = sw.getSignerRoleDetails(sw.getClaimedRoles());
            if (!roles.isEmpty()) {
                detalle(nf, NodoInformeValidacion.INFORMACION, "roles", "Roles: " + String.join(", ", roles), roles);
            }
            detalle(nf, NodoInformeValidacion.INFORMACION, "formato", "Formato: " + sr.getSignatureFormat(id), sr.getSignatureFormat(id));
            // Adds one information node per timestamp on the signature, labelled with its type and
            // carrying its production time as the object.
            for (TimestampWrapper ts : sw.getTimestampList()) {
                detalle(nf, NodoInformeValidacion.INFORMACION, "sello", "Sello de tiempo (" + ts.getType() + "): " + utilFirma.formateaFecha(ts.getProductionTime()), ts.getProductionTime());
            }
            // Errors get the invalid state and warnings the indeterminate state, and each node
            // keeps the message key as its object.
            for (Message m : sr.getAdESValidationErrors(id)) {
                detalle(nf, NodoInformeValidacion.INVALIDO, "error", "Error: " + m.getValue(), m.getKey());
            }
            for (Message m : sr.getAdESValidationWarnings(id)) {
                detalle(nf, NodoInformeValidacion.INDETERMINADO, "aviso", "Aviso: " + m.getValue(), m.getKey());
            }
        }
        return raiz;
    }

    /** Añade a niv los nodos de firma del otro informe. */
    public void fusionaInformesValidacion(NodoInformeValidacion niv, NodoInformeValidacion nivOtro) {
        // Only children with id ID_FIRMA are carried over, so the other tree's "no signatures"
        // information node is never added to niv.
        for (int i = 0; i < nivOtro.hijosSize(); i++) {
            if (NodoInformeValidacion.ID_FIRMA.equals(nivOtro.hijosGet(i).id)) {
                niv.hijosAdd(nivOtro.hijosGet(i));
            }
        }
    }

    private static void detalle(NodoInformeValidacion padre, int estado, String id, String texto, Object valor) {
        // Attaches valor to the node that hijosAdd returns, so the tree keeps the raw value next
        // to the display text.
        padre.hijosAdd(new NodoInformeValidacion(estado, id, texto)).objeto = valor;
    }
}
