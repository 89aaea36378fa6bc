/*
 * STAND-IN (sustituto) para pruebas: la PKI de pruebas y un servidor local (127.0.0.1:8318) que
 * hace de autoridad de sellos de tiempo (POST /tsa, RFC 3161) y de servidor de descargas (GET
 * /<nombre> sirve los archivos de la carpeta de la PKI: CRL, zip de confianzas y listas UE).
 * La primera vez genera la PKI (CA, firmante, TSA, CRL, zip de confianzas, lista de listas UE y
 * lista de confianza) y mete el PKCS#12 del firmante en una base NSS de un perfil de Firefox bajo
 * user.home (certutil y pk12util de libnss3-tools; clave "1234").
 * Uso: java -cp target/verificador-visor.jar pruebas.ServidorPruebas [carpetaPki]
 */
package pruebas;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class ServidorPruebas {

    public static final String URL = "http://127.0.0.1:8318";
    public static final char[] CLAVE = "1234".toCharArray();
    private static final long DIA = 24L * 60 * 60 * 1000;
    private static HttpServer servidor = null;

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "target/pki");
        iniciar(dir);
        System.out.println("Servidor de pruebas en " + URL + " con la PKI de " + dir.getAbsolutePath());
    }

    /** Genera la PKI si falta, renueva la CRL y arranca el servidor (una vez por JVM). */
    public static synchronized void iniciar(File dir) throws Exception {
        if (servidor != null) {
            return;
        }
        File p12 = new File(dir, "pki.p12");
        if (!p12.exists()) {
            generaPki(dir, p12);
        }
        // Almacén Mozilla: base NSS de un perfil de Firefox con el firmante
        File perfil = new File(System.getProperty("user.home"), ".mozilla/firefox/pruebas.default");
        if (!new File(perfil, "cert9.db").exists()) {
            perfil.mkdirs();
            File claveNss = new File(dir, "clave.txt");
            Files.writeString(claveNss.toPath(), new String(CLAVE));
            ejecuta("certutil", "-N", "-d", "sql:" + perfil, "-f", claveNss.getPath());
            ejecuta("pk12util", "-i", new File(dir, "firmante.p12").getPath(), "-d", "sql:" + perfil, "-k", claveNss.getPath(), "-W", new String(CLAVE));
        }
        KeyStore pki = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12)) {
            pki.load(in, CLAVE);
        }
        PrivateKey claveCa = (PrivateKey) pki.getKey("ca", CLAVE);
        X509Certificate ca = (X509Certificate) pki.getCertificate("ca");
        // The CRL is built with no revoked entries, so every certificate of this PKI checks as not
        // revoked; it is rewritten on each start with thisUpdate one minute back and nextUpdate
        // seven days ahead.
        X509v2CRLBuilder crl = new X509v2CRLBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()), new Date(System.currentTimeMillis() - 60000));
        crl.setNextUpdate(new Date(System.currentTimeMillis() + 7 * DIA));
        Files.write(new File(dir, "ca.crl").toPath(), crl.build(new JcaContentSignerBuilder("SHA256withRSA").build(claveCa)).getEncoded());

        PrivateKey claveTsa = (PrivateKey) pki.getKey("tsa", CLAVE);
        X509Certificate tsa = (X509Certificate) pki.getCertificate("tsa");
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 8318), 0);
        servidor.setExecutor(Executors.newCachedThreadPool());
        // Any request body that parses gets a granted token signed by the test TSA; if the body
        // cannot be parsed, the handler throws IOException and the exchange ends without the
        // status-carrying error reply RFC 3161 defines.
        servidor.createContext("/tsa", ex -> {
            byte[] r;
            try {
                TimeStampTokenGenerator gen = new TimeStampTokenGenerator(
                        new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", claveTsa, tsa),
                        new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                        new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
                gen.addCertificates(new JcaCertStore(List.of(tsa, ca)));
                r = new TimeStampResponseGenerator(gen, TSPAlgorithms.ALLOWED)
                        .generate(new TimeStampRequest(ex.getRequestBody().readAllBytes()), BigInteger.valueOf(System.nanoTime()), new Date()).getEncoded();
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
            ex.getResponseHeaders().add("Content-Type", "application/timestamp-reply");
            responde(ex, 200, r);
        });
        // Only the last segment of the request path is used, so any folder part is ignored; a
        // missing file gets 404 with an empty body.
        servidor.createContext("/", ex -> {
            File f = new File(dir, new File(ex.getRequestURI().getPath()).getName());
            if (f.isFile()) {
                responde(ex, 200, Files.readAllBytes(f.toPath()));
            } else {
                responde(ex, 404, new byte[0]);
            }
        });
        servidor.start();
    }

    /** Para el servidor (pruebas de la TSA caída); iniciar lo vuelve a arrancar. */
    public static synchronized void detener() {
        servidor.stop(0);
        servidor = null;
    }

    private static void responde(com.sun.net.httpserver.HttpExchange ex, int codigo, byte[] cuerpo) throws java.io.IOException {
        ex.sendResponseHeaders(codigo, cuerpo.length == 0 ? -1 : cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(cuerpo);
        }
    }

    private static void generaPki(File dir, File p12) throws Exception {
        dir.mkdirs();
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair ca = kpg.generateKeyPair(), firmante = kpg.generateKeyPair(), tsa = kpg.generateKeyPair();
        X500Name nombreCa = new X500Name("C=ES,O=Pruebas,CN=CA Pruebas Visor");
        X509Certificate certCa = certificado(nombreCa, ca.getPublic(), nombreCa, ca.getPrivate(), KeyUsage.keyCertSign | KeyUsage.cRLSign, null, 1);
        X509Certificate certFirmante = certificado(new X500Name("C=ES,O=Pruebas,CN=Firmante Pruebas"), firmante.getPublic(), nombreCa, ca.getPrivate(),
                KeyUsage.digitalSignature | KeyUsage.nonRepudiation, null, 2);
        X509Certificate certTsa = certificado(new X500Name("C=ES,O=Pruebas,CN=TSA Pruebas"), tsa.getPublic(), nombreCa, ca.getPrivate(),
                KeyUsage.digitalSignature, KeyPurposeId.id_kp_timeStamping, 3);

        KeyStore pki = KeyStore.getInstance("PKCS12");
        pki.load(null, null);
        pki.setKeyEntry("ca", ca.getPrivate(), CLAVE, new Certificate[]{certCa});
        pki.setKeyEntry("tsa", tsa.getPrivate(), CLAVE, new Certificate[]{certTsa, certCa});
        guarda(pki, p12);
        KeyStore ksFirmante = KeyStore.getInstance("PKCS12");
        ksFirmante.load(null, null);
        ksFirmante.setKeyEntry("firmante", firmante.getPrivate(), CLAVE, new Certificate[]{certFirmante, certCa});
        guarda(ksFirmante, new File(dir, "firmante.p12"));

        Files.write(new File(dir, "ca.cer").toPath(), certCa.getEncoded());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "confianzas.zip")))) {
            zip.putNextEntry(new ZipEntry("ca.cer"));
            zip.write(certCa.getEncoded());
        }
        // These trust lists are minimal and carry no XML signature, unlike the published EU lists,
        // which are signed; tl.xml holds just one service, whose identity is the test CA
        // certificate in Base64 DER.
        String tsl = "<tsl:TrustServiceStatusList xmlns:tsl=\"http://uri.etsi.org/02231/v2#\">";
        Files.writeString(new File(dir, "lotl.xml").toPath(), tsl + "<tsl:SchemeInformation><tsl:PointersToOtherTSL>"
                + "<tsl:OtherTSLPointer><tsl:TSLLocation>" + URL + "/lotl.pdf</tsl:TSLLocation></tsl:OtherTSLPointer>"
                + "<tsl:OtherTSLPointer><tsl:TSLLocation>" + URL + "/tl.xml</tsl:TSLLocation></tsl:OtherTSLPointer>"
                + "</tsl:PointersToOtherTSL></tsl:SchemeInformation></tsl:TrustServiceStatusList>");
        Files.writeString(new File(dir, "tl.xml").toPath(), tsl + "<tsl:TrustServiceProviderList><tsl:TrustServiceProvider><tsl:TSPServices>"
                + "<tsl:TSPService><tsl:ServiceInformation><tsl:ServiceDigitalIdentity><tsl:DigitalId><tsl:X509Certificate>"
                + Base64.getEncoder().encodeToString(certCa.getEncoded())
                + "</tsl:X509Certificate></tsl:DigitalId></tsl:ServiceDigitalIdentity></tsl:ServiceInformation></tsl:TSPService>"
                + "</tsl:TSPServices></tsl:TrustServiceProvider></tsl:TrustServiceProviderList></tsl:TrustServiceStatusList>");

    }

    private static X509Certificate certificado(X500Name sujeto, PublicKey clave, X500Name emisor, PrivateKey claveEmisor, int usos,
            KeyPurposeId uso, int serie) throws Exception {
        long ahora = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(emisor, BigInteger.valueOf(ahora * 10 + serie),
                new Date(ahora - DIA), new Date(ahora + 3650 * DIA), sujeto, clave);
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(sujeto.equals(emisor)));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(usos));
        if (!sujeto.equals(emisor)) {
            b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[]{new DistributionPoint(
                    new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, URL + "/ca.crl"))), null, null)}));
        }
        if (uso != null) {
            b.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(uso));
        }
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(claveEmisor)));
    }

    private static void guarda(KeyStore ks, File f) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            ks.store(out, CLAVE);
        }
    }

    private static void ejecuta(String... orden) throws Exception {
        Process p = new ProcessBuilder(orden).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new Exception("Falló: " + String.join(" ", orden));
        }
    }
}
