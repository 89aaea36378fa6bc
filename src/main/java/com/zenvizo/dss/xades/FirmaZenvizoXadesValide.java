package com.zenvizo.dss.xades;

import com.zenvizo.dss.pades.FirmaZenvizoPades;
import com.zenvizo.dss.utilfirma.GlobalFirma;
import com.zenvizo.dss.xades.util.NodoInformeValidacion;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.enumerations.SignaturePackaging;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.InMemoryDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.service.tsp.OnlineTSPSource;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Formato .zsig: un ZIP con el archivo de datos firmado (con su nombre) y firma.xml, una firma
 * XAdES separada (una o varias firmas paralelas bajo asic:XAdESSignatures) sobre ese archivo.
 */
public class FirmaZenvizoXadesValide {

    public static final String FIRMA_XML = "firma.xml";
    private static final String RAIZ_VACIA = "<asic:XAdESSignatures xmlns:asic=\"http://uri.etsi.org/02918/v1.2.1#\"/>";

    private final GlobalFirma globalFirma;
    private final FirmaZenvizoVerificaComun verificaComun;

    /** Los dos indicadores finales se aceptan por los llamadores, que pasan false; no cambian nada. */
    public FirmaZenvizoXadesValide(String idioma, String pais, GlobalFirma globalFirma, boolean reservado1, boolean reservado2) {
        this.globalFirma = globalFirma;
        this.verificaComun = new FirmaZenvizoVerificaComun(new FirmaZenvizoPades(idioma, pais, globalFirma, reservado1, reservado2));
    }

    /** Extrae el archivo de datos y firma.xml a dir; devuelve el nombre del archivo de datos. */
    public String verificarZSIGParte1(InputStream zsig, String dir) throws Exception {
        return extraerContenedor(zsig, dir);
    }

    /** Valida dir/firma.xml contra dir/datos. */
    public NodoInformeValidacion informeVerificarZSIGParte2(String datos, String dir) throws Exception {
        return verificaComun.informeVerificar(dir + File.separator + FIRMA_XML, List.of(new FileDocument(dir + File.separator + datos)));
    }

    /**
     * Extrae un contenedor ZIP: la firma (firma.xml, o META-INF/signatures*.xml de un .esig) queda
     * como dir/firma.xml, el archivo de datos con su nombre; el resto de META-INF y mimetype se
     * omiten.
     */
    static String extraerContenedor(InputStream in, String dir) throws Exception {
        String datos = null;
        boolean conFirma = false;
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
            String nombre = e.getName();
            String destino;
            if (nombre.equals(FIRMA_XML) || nombre.matches("META-INF/signatures.*\\.xml")) {
                destino = FIRMA_XML;
                conFirma = true;
            } else if (e.isDirectory() || nombre.equals("mimetype") || nombre.startsWith("META-INF/")) {
                continue;
            } else {
                destino = datos = new File(nombre).getName();
            }
            Files.copy(zip, Paths.get(dir, destino), StandardCopyOption.REPLACE_EXISTING);
        }
        if (datos == null || !conFirma) {
            throw new Exception("El archivo no contiene un archivo de datos y su firma.");
        }
        return datos;
    }

    /**
     * Firma rutaDatos con XAdES baseline LT y escribe el .zsig en zsig. El certificado se busca
     * en el almacén por su hash; alias (posición en la lista de selección) y reservado (null en
     * los llamadores) no se usan.
     */
    public void firmarLTZsig(int alias, String hashCert, String almacen, char[] clave, String rutaDatos, String reservado,
            String[] roles, OutputStream zsig) throws Exception {
        firmar(hashCert, almacen, clave, rutaDatos, roles, zsig, new InMemoryDocument(RAIZ_VACIA.getBytes(StandardCharsets.UTF_8)));
    }

    /** Añade una firma paralela a la firma actual (firma.xml) y escribe el nuevo .zsig. */
    public void multiFirmarLTZsig(int alias, String hashCert, String almacen, char[] clave, String rutaDatos, String reservado,
            String[] roles, OutputStream zsig, InputStream firmaActual) throws Exception {
        firmar(hashCert, almacen, clave, rutaDatos, roles, zsig, new InMemoryDocument(firmaActual.readAllBytes()));
    }

    private void firmar(String hashCert, String almacen, char[] clave, String rutaDatos, String[] roles, OutputStream zsig,
            DSSDocument raiz) throws Exception {
        KeyStore ks = globalFirma.abrirAlmacen(almacen, clave);
        String aliasCert = null;
        for (String a : Collections.list(ks.aliases())) {
            Certificate c = ks.getCertificate(a);
            if (c instanceof X509Certificate && hashCert.equals(GlobalFirma.hashCertificado((X509Certificate) c))) {
                aliasCert = a;
            }
        }
        if (aliasCert == null) {
            throw new Exception("Certificado no encontrado en el almacén " + almacen);
        }
        List<CertificateToken> cadena = new ArrayList<CertificateToken>();
        for (Certificate c : ks.getCertificateChain(aliasCert)) {
            cadena.add(new CertificateToken((X509Certificate) c));
        }
        XAdESSignatureParameters p = new XAdESSignatureParameters();
        p.setSignatureLevel(SignatureLevel.XAdES_BASELINE_LT);
        p.setSignaturePackaging(SignaturePackaging.DETACHED);
        p.setDigestAlgorithm(DigestAlgorithm.SHA256);
        p.setSigningCertificate(cadena.get(0));
        p.setCertificateChain(cadena);
        if (roles.length > 0) {
            p.bLevel().setClaimedSignerRoles(Arrays.asList(roles));
        }
        // Las firmas paralelas se añaden como hermanas bajo la raíz asic:XAdESSignatures
        p.setRootDocument(raiz);

        XAdESService servicio = new XAdESService(globalFirma.getVerificador());
        servicio.setTspSource(new OnlineTSPSource(globalFirma.getUrlTsa()));
        DSSDocument datos = new FileDocument(rutaDatos);
        ToBeSigned tbs = servicio.getDataToSign(datos, p);
        // La clave no sale del token: se firma con el proveedor del almacén
        Signature s = Signature.getInstance(p.getSignatureAlgorithm().getJCEId(), ks.getProvider());
        s.initSign((PrivateKey) ks.getKey(aliasCert, clave));
        s.update(tbs.getBytes());
        DSSDocument firmado = servicio.signDocument(datos, p, new SignatureValue(p.getSignatureAlgorithm(), s.sign()));

        ZipOutputStream zip = new ZipOutputStream(zsig);
        zip.putNextEntry(new ZipEntry(datos.getName()));
        Files.copy(Paths.get(rutaDatos), zip);
        zip.putNextEntry(new ZipEntry(FIRMA_XML));
        firmado.writeTo(zip);
        zip.finish();
    }
}
