package com.zenvizo.dss.utilfirma;

import com.zenvizo.dss.xades.util.UtilFirma;

import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.service.crl.OnlineCRLSource;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.spi.x509.CommonTrustedCertificateSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

/**
 * Lo que comparten los objetos de firma y verificación: la URL de la TSA, los certificados de
 * confianza, el verificador de certificados de DSS y los almacenes de certificados.
 */
public class GlobalFirma {

    /** Almacenes en el orden de ConfigVisor.getAlmacenes(). */
    public static final String[] ALMACENES = {"Windows", "Mozilla", "Apple", "Pkcs11Accv"};
    /** Lista de listas de confianza de la UE (ETSI TS 119 612); la propiedad permite cambiarla. */
    public static final String URL_LISTA_UE = System.getProperty("zenvizo.urlListaUE", "https://ec.europa.eu/tools/lotl/eu-lotl.xml");
    private static final String NS_TSL = "http://uri.etsi.org/02231/v2#";
    // SunPKCS11 sólo admite configurar NSS una vez por JVM: los proveedores se conservan
    private static final Map<String, Provider> PROVEEDORES = new HashMap<String, Provider>();

    private final String urlTsa;
    private final CommonTrustedCertificateSource confianzas = new CommonTrustedCertificateSource();
    private final CommonCertificateVerifier verificador = new CommonCertificateVerifier();

    public GlobalFirma(String urlTsa) {
        this.urlTsa = urlTsa;
        verificador.setTrustedCertSources(confianzas);
        // Sin fuente de CRL el nivel LT no obtiene los datos de revocación
        verificador.setCrlSource(new OnlineCRLSource());
    }

    public String getUrlTsa() {
        return urlTsa;
    }

    public CommonCertificateVerifier getVerificador() {
        return verificador;
    }

    /** Anclas de confianza por defecto de la JVM (cacerts). */
    public void cargaCertificadosDefecto() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for (X509Certificate c : ((X509TrustManager) tmf.getTrustManagers()[0]).getAcceptedIssuers()) {
            confianzas.addCertificate(new CertificateToken(c));
        }
    }

    /** Añade como confianza cada certificado (DER o PEM) del zip; falla si no hay ninguno. */
    public void cargaCertificadosLista(String rutaZip) throws Exception {
        int n = 0;
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        try (ZipFile zip = new ZipFile(rutaZip)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                try (InputStream in = zip.getInputStream(e)) {
                    for (Certificate c : cf.generateCertificates(in)) {
                        confianzas.addCertificate(new CertificateToken((X509Certificate) c));
                        n++;
                    }
                } catch (CertificateException ex) {
                    System.out.println("No es un certificado: " + e.getName());
                }
            }
        }
        if (n == 0) {
            throw new Exception("El zip no contiene certificados: " + rutaZip);
        }
    }

    /** Genera el zip con los certificados de servicio de cada lista de confianza de la UE. */
    public void generaCertificadosListaUE(String rutaZip) throws Exception {
        List<byte[]> certs = new ArrayList<byte[]>();
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        NodeList listas = dbf.newDocumentBuilder().parse(new URL(URL_LISTA_UE).openStream()).getElementsByTagNameNS(NS_TSL, "TSLLocation");
        for (int i = 0; i < listas.getLength(); i++) {
            String url = listas.item(i).getTextContent().trim();
            try (InputStream in = new URL(url).openStream()) {
                NodeList x = dbf.newDocumentBuilder().parse(in).getElementsByTagNameNS(NS_TSL, "X509Certificate");
                for (int j = 0; j < x.getLength(); j++) {
                    certs.add(Base64.getMimeDecoder().decode(x.item(j).getTextContent().trim()));
                }
            } catch (Exception e) {
                // Las listas en PDF o inaccesibles se saltan
                System.out.println("Lista no leída: " + url + ". " + e.getMessage());
            }
        }
        if (certs.isEmpty()) {
            throw new Exception("No se han obtenido certificados de " + URL_LISTA_UE);
        }
        new File(rutaZip).getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(rutaZip))) {
            for (int i = 0; i < certs.size(); i++) {
                zip.putNextEntry(new ZipEntry("cert" + i + ".cer"));
                zip.write(certs.get(i));
            }
        }
    }

    public static String hashCertificado(X509Certificate cert) throws Exception {
        return UtilFirma.hashSHA256(cert.getEncoded());
    }

    /** Los almacenes PKCS#11 (Mozilla y la tarjeta) piden clave o PIN. */
    public static boolean necesitaClave(String almacen) {
        return "Mozilla".equals(almacen) || "Pkcs11Accv".equals(almacen);
    }

    /** Abre el almacén por su nombre; falla si esta plataforma no lo tiene. */
    public KeyStore abrirAlmacen(String almacen, char[] clave) throws Exception {
        KeyStore ks;
        if ("Windows".equals(almacen)) {
            ks = KeyStore.getInstance("Windows-MY");
        } else if ("Apple".equals(almacen)) {
            ks = KeyStore.getInstance("KeychainStore");
        } else if ("Mozilla".equals(almacen)) {
            ks = KeyStore.getInstance("PKCS11", proveedorPkcs11("NSS", "nssLibraryDirectory = /usr/lib/"
                    + ("aarch64".equals(System.getProperty("os.arch")) ? "aarch64" : "x86_64") + "-linux-gnu\n"
                    + "nssSecmodDirectory = \"sql:" + perfilMozilla() + "\"\nnssDbMode = readOnly\nnssModule = keystore"));
        } else if ("Pkcs11Accv".equals(almacen)) {
            String modulo = System.getProperty("zenvizo.pkcs11Accv");
            if (modulo == null) {
                throw new Exception("Módulo PKCS#11 no configurado (propiedad zenvizo.pkcs11Accv)");
            }
            ks = KeyStore.getInstance("PKCS11", proveedorPkcs11("Accv", "library = " + modulo));
        } else {
            throw new Exception("Almacén desconocido: " + almacen);
        }
        ks.load(null, necesitaClave(almacen) ? clave : null);
        return ks;
    }

    private static String perfilMozilla() throws Exception {
        File[] perfiles = new File(UtilFirma.obDirectorioUsuario(), ".mozilla/firefox").listFiles(f -> new File(f, "cert9.db").exists());
        if (perfiles == null || perfiles.length == 0) {
            throw new Exception("No se encuentra un perfil de Firefox con cert9.db");
        }
        return perfiles[0].getAbsolutePath();
    }

    private static synchronized Provider proveedorPkcs11(String nombre, String config) {
        Provider p = PROVEEDORES.get(nombre);
        if (p == null) {
            p = Security.getProvider("SunPKCS11").configure("--name = " + nombre + "\n" + config + "\n");
            PROVEEDORES.put(nombre, p);
        }
        return p;
    }
}
