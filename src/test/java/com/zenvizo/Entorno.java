/*
 * Shared fixture for the tests. prepara starts the test server and, once per JVM, writes the
 * viewer configuration and puts the trust-list zip into the cache. The signing helpers build .zsig
 * files through the application's XAdES signer and PAdES PDFs through the DSS library, using the
 * keys under target/pki. verificaZsig runs the same two-step extract-then-validate sequence as the
 * viewer. The Swing helpers poll the open windows from the test thread and change components only
 * through invokeAndWait. Each test class calls prepara before it uses the other helpers.
 */
package com.zenvizo;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;
import com.zenvizo.dss.utilfirma.GlobalFirma;
import com.zenvizo.dss.utilfirma.UtilVisor;
import com.zenvizo.dss.xades.FirmaZenvizoXadesValide;
import com.zenvizo.dss.xades.util.NodoInformeValidacion;
import com.zenvizo.xades.verificador.ConfigVisor;

import eu.europa.esig.dss.enumerations.DigestAlgorithm;
import eu.europa.esig.dss.enumerations.SignatureLevel;
import eu.europa.esig.dss.model.DSSDocument;
import eu.europa.esig.dss.model.FileDocument;
import eu.europa.esig.dss.model.SignatureValue;
import eu.europa.esig.dss.model.ToBeSigned;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.spi.validation.CommonCertificateVerifier;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import pruebas.ServidorPruebas;

/** Entorno común de las pruebas: PKI y servidor de pruebas, firmas de prueba y ayudas de interfaz. */
public class Entorno {

    public static final File PKI = new File("target/pki");
    /**
     * Guarded by the synchronized prepara, so the configuration files are written only once per
     * JVM. ServidorPruebas.iniciar is still called on every call.
     */
    private static boolean preparado = false;

    /** Arranca el servidor de pruebas y deja en user.home la configuración y la lista de confianza. */
    public static synchronized void prepara() throws Exception {
        ServidorPruebas.iniciar(PKI);
        if (!preparado) {
            // The cache subdirectory is created first because Files.copy does not create missing
            // parent directories.
            Files.createDirectories(Paths.get(UtilVisor.obDirectorioConfig(), "cache"));
            // Colons in the server URL are written as \:, the .properties escape for a colon. The
            // store flags disable the Windows store and enable the Mozilla one.
            Files.writeString(Paths.get(UtilVisor.obDirectorioConfig() + ".properties"), "almacenWindows=N\nalmacenMozilla=S\n"
                    + "urlDescargaConfianzasZip2=" + ServidorPruebas.URL.replace(":", "\\:") + "/confianzas.zip\n");
            // REPLACE_EXISTING overwrites a cache zip left behind by an earlier run.
            Files.copy(new File(PKI, "confianzas.zip").toPath(), Paths.get(new ConfigVisor().rutaCacheZip), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            preparado = true;
        }
    }

    /**
     * With confianzaCA false, the test trust list is not loaded. Tests use this to get an
     * indeterminate result, or a certificate list without the test CA trusted.
     */
    public static GlobalFirma globalFirma(boolean confianzaCA) throws Exception {
        GlobalFirma g = new GlobalFirma("http://tss.accv.es:8318/tsa");
        if (confianzaCA) {
            g.cargaCertificadosLista(new File(PKI, "confianzas.zip").getPath());
        }
        return g;
    }

    /**
     * Opens the Mozilla store with the test password and returns the hash of the certificate of
     * the first alias that holds a private key, in the order the store enumerates aliases. It
     * throws if there is no key entry.
     */
    public static String hashFirmante(GlobalFirma g) throws Exception {
        KeyStore ks = g.abrirAlmacen("Mozilla", ServidorPruebas.CLAVE);
        for (String a : Collections.list(ks.aliases())) {
            if (ks.isKeyEntry(a)) {
                return GlobalFirma.hashCertificado((X509Certificate) ks.getCertificate(a));
            }
        }
        throw new Exception("Sin firmante en el almacén Mozilla");
    }

    /** Firma datos con el almacén Mozilla y la TSA de pruebas; devuelve datos.zsig. */
    public static File firmaZsig(File datos, String... roles) throws Exception {
        // The output name is always the input path plus ".zsig" (doc.pdf becomes doc.pdf.zsig),
        // and an existing file of that name is overwritten. The roles are passed through unchanged
        // to the signer.
        GlobalFirma g = globalFirma(true);
        File zsig = new File(datos.getPath() + ".zsig");
        try (OutputStream out = new FileOutputStream(zsig)) {
            new FirmaZenvizoXadesValide("es", "ES", g, false, false).firmarLTZsig(0, hashFirmante(g), "Mozilla", ServidorPruebas.CLAVE, datos.getPath(), null, roles, out);
        }
        return zsig;
    }

    /** Extrae y valida un .zsig como lo hace la vista; dir recibe los archivos extraídos. */
    public static NodoInformeValidacion verificaZsig(File zsig, GlobalFirma g, String dir) throws Exception {
        FirmaZenvizoXadesValide f = new FirmaZenvizoXadesValide("es", "ES", g, false, false);
        try (FileInputStream in = new FileInputStream(zsig)) {
            // Part 1 reads the container and extracts it into dir. Its result and the same dir are
            // then passed to Part 2, which builds the report. The input stream stays open until
            // Part 2 returns.
            return f.informeVerificarZSIGParte2(f.verificarZSIGParte1(in, dir), dir);
        }
    }

    public static File carpeta() throws Exception {
        return new File(UtilVisor.crearDirectorioUnico());
    }

    /**
     * Tests look for the text "Documento de pruebas" in the extracted pages to confirm the
     * original content survives.
     */
    public static File creaPdf(File f) throws Exception {
        Document d = new Document();
        PdfWriter.getInstance(d, new FileOutputStream(f));
        d.open();
        d.add(new Paragraph("Documento de pruebas"));
        d.close();
        return f;
    }

    /** Firma PAdES baseline B con el PKCS#12 del firmante de pruebas. */
    public static File firmaPades(File pdf, File destino) throws Exception {
        // The signing key and chain are loaded from firmante.p12 under the alias "firmante", using
        // the same test password as the Mozilla store.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(PKI, "firmante.p12"))) {
            ks.load(in, ServidorPruebas.CLAVE);
        }
        Certificate[] cadena = ks.getCertificateChain("firmante");
        PAdESSignatureParameters p = new PAdESSignatureParameters();
        p.setSignatureLevel(SignatureLevel.PAdES_BASELINE_B);
        p.setDigestAlgorithm(DigestAlgorithm.SHA256);
        p.setSigningCertificate(new CertificateToken((X509Certificate) cadena[0]));
        // chain[0] is taken as the signer and chain[1] as its issuer, so the keystore entry must
        // hold a chain of at least two certificates.
        p.setCertificateChain(new CertificateToken((X509Certificate) cadena[1]));
        PAdESService servicio = new PAdESService(new CommonCertificateVerifier());
        DSSDocument doc = new FileDocument(pdf);
        // Two-step DSS signing: getDataToSign returns the bytes to sign, they are signed locally
        // with the private key, and signDocument embeds the value. The local algorithm
        // SHA256withRSA has to agree with the SHA256 digest set above and with the signature
        // algorithm the parameters report.
        ToBeSigned tbs = servicio.getDataToSign(doc, p);
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign((PrivateKey) ks.getKey("firmante", ServidorPruebas.CLAVE));
        s.update(tbs.getBytes());
        servicio.signDocument(doc, p, new SignatureValue(p.getSignatureAlgorithm(), s.sign())).save(destino.getPath());
        return destino;
    }

    // *** Ayudas de interfaz: esperan ventanas abiertas por la aplicación y pulsan sus botones ***

    public static <T extends Window> T ventana(Class<T> tipo) throws Exception {
        // Polls 600 times at 100 ms, so it waits about 60 seconds before failing. It returns the
        // first showing window of the requested type.
        for (int i = 0; i < 600; i++) {
            for (Window w : Window.getWindows()) {
                if (tipo.isInstance(w) && w.isShowing()) {
                    return tipo.cast(w);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No aparece la ventana " + tipo.getSimpleName());
    }

    /** Espera un diálogo JOptionPane sin responder. */
    public static JOptionPane dialogo() throws Exception {
        for (int i = 0; i < 600; i++) {
            JOptionPane op = dialogoAbierto();
            if (op != null) {
                return op;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No aparece el diálogo");
    }

    public static JOptionPane dialogoAbierto() {
        for (Window w : Window.getWindows()) {
            JOptionPane op = w.isShowing() ? componente(w, JOptionPane.class, null) : null;
            // A value of UNINITIALIZED_VALUE means the pane has not been answered yet. This skips
            // panes that already have an answer but are still showing while they close.
            if (op != null && op.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
                return op;
            }
        }
        return null;
    }

    /** Responde el diálogo con Aceptar y devuelve su mensaje. */
    public static String acepta(JOptionPane op) throws Exception {
        // Setting the value on the EDT closes a dialog built by JOptionPane. invokeAndWait returns
        // only after the value has been set.
        SwingUtilities.invokeAndWait(() -> op.setValue(JOptionPane.OK_OPTION));
        return String.valueOf(op.getMessage());
    }

    /** Responde la petición de clave del almacén Mozilla con la clave de pruebas. */
    public static void introduceClave() throws Exception {
        JOptionPane op = dialogo();
        // The password goes into the first JPasswordField found inside the pane.
        SwingUtilities.invokeAndWait(() -> componente(op, JPasswordField.class, null).setText(new String(ServidorPruebas.CLAVE)));
        acepta(op);
    }

    /** Primer componente del tipo cuyo nombre, o texto si es un botón, es texto (o cualquiera con null). */
    public static <T extends Component> T componente(Container c, Class<T> tipo, String texto) {
        // Depth-first pre-order search; the first match wins. A match on name works for any
        // component, a match on visible text only for buttons, and a null text matches the first
        // component of the type.
        for (Component h : c.getComponents()) {
            if (tipo.isInstance(h) && (texto == null || texto.equals(h.getName()) || (h instanceof AbstractButton && texto.equals(((AbstractButton) h).getText())))) {
                return tipo.cast(h);
            }
            T t = h instanceof Container ? componente((Container) h, tipo, texto) : null;
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    public static void pulsa(Container c, String texto) throws Exception {
        // If no button matches, componente returns null and the click throws on the EDT.
        // invokeAndWait then rethrows that as an InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> componente(c, AbstractButton.class, texto).doClick());
    }
}
