/*
 * End-to-end tests that start the viewer through its real main method and drive the main window
 * the way a user would: menus, buttons, dialogs, the signature tree and the file chooser. The view
 * is fetched once and kept in a static field, so every test shares one running application, its
 * configuration file and the local test server. Order 1 checks the untouched start page, and the
 * tests without an order run after it and may see each other's effects. Modal dialogs are opened
 * with invokeLater, and an empty invokeAndWait is used to wait until the event thread has handled
 * what the dialog left queued.
 */
package com.zenvizo.xades.verificador;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvizo.Entorno;
import com.zenvizo.dss.utilfirma.DInfoCertificados;
import com.zenvizo.dss.utilfirma.DSeleccionCertificadoList;
import com.zenvizo.dss.utilfirma.UtilVisor;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import pruebas.ServidorPruebas;

/** La aplicación arrancada por su main y sus trabajos a través de la ventana principal. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VistaTest {

    /**
     * Set once in arranca and shared by every test; any change a test makes to the view stays for
     * the later ones.
     */
    static VerificadorVisorAyuntamientoValenciaView vista;

    @BeforeAll
    static void arranca() throws Exception {
        Entorno.prepara();
        Thread t = new Thread(() -> VerificadorVisorAyuntamientoValenciaApp.main(new String[0]));
        // A daemon thread, so it cannot keep the JVM alive after the tests end.
        t.setDaemon(true);
        t.start();
        // Espera el marco de la vista (el que tiene menús) y lee la vista en el hilo de eventos, tras startup
        for (int i = 0; i < 600 && Entorno.ventana(JFrame.class).getJMenuBar() == null; i++) {
            Thread.sleep(100);
        }
        // Run on the event thread, after the startup events already queued; the cast requires the
        // main view to be this class.
        SwingUtilities.invokeAndWait(() -> vista = (VerificadorVisorAyuntamientoValenciaView) ((SingleFrameApplication) Application.getInstance()).getMainView());
    }

    /**
     * Returns the texts of the visible menu items in menu order; separators are not JMenuItem and
     * are skipped, and hidden items are left out.
     */
    static List<String> opciones(JMenu menu) {
        List<String> l = new ArrayList<String>();
        for (Component c : menu.getMenuComponents()) {
            if (c instanceof JMenuItem && c.isVisible()) {
                l.add(((JMenuItem) c).getText());
            }
        }
        return l;
    }

    /**
     * Order 1 makes this run before any test loads a document, while the window still shows the
     * initial PDF.
     */
    @Test
    @Order(1)
    void arranqueMuestraLaPaginaInicial() throws Exception {
        JFrame marco = vista.getFrame();
        assertEquals("Visor de firmas", marco.getTitle());
        assertEquals(List.of("Verificar", "Generar copia", "Salir"), opciones(marco.getJMenuBar().getMenu(0)));
        assertEquals(List.of("Configuración", "Acerca de"), opciones(marco.getJMenuBar().getMenu(1)));
        assertTrue(Entorno.componente(marco, JButton.class, "Verificar").isEnabled());
        assertFalse(Entorno.componente(marco, JButton.class, "Generar copia").isEnabled());
        File inicial = new File(UtilVisor.obDirectorioConfig(), "PDFInicial.pdf");
        assertTrue(inicial.exists());
        assertEquals("Documento abierto: " + inicial.getPath(), Entorno.componente(vista.getStatusBar(), JLabel.class, null).getText());
    }

    /** Firma un .txt con "datos" y verifica su .zsig en la vista; devuelve el .txt. */
    static File verificaTxt(String nombre) throws Exception {
        File txt = new File(Entorno.carpeta(), nombre);
        Files.writeString(txt.toPath(), "datos");
        File zsig = Entorno.firmaZsig(txt);
        // invokeAndWait returns only once the call has run on the event thread.
        SwingUtilities.invokeAndWait(() -> vista.verificarArchivoFirma(zsig.getPath()));
        return txt;
    }

    /**
     * Opens the configuration dialog, clicks the "Verificar PDF dentro de ZSIG" option once,
     * closes the dialog with the given button and returns the saved value of
     * verificarPDFdentroZSIGSN.
     */
    static String editaPdfDentroZsig(String boton) throws Exception {
        // invokeLater, because the dialog is modal and invokeAndWait would block until it closed.
        SwingUtilities.invokeLater(vista::AcEditarConfig);
        DEditarConfig d = Entorno.ventana(DEditarConfig.class);
        Entorno.pulsa(d, "Verificar PDF dentro de ZSIG");
        Entorno.pulsa(d, boton);
        // Waits for the event thread to handle the close before the file is read.
        SwingUtilities.invokeAndWait(() -> { });
        Properties p = new Properties();
        // The file is the configuration directory path plus ".properties", so it sits beside the
        // directory, not inside it.
        try (FileInputStream in = new FileInputStream(UtilVisor.obDirectorioConfig() + ".properties")) {
            p.load(in);
        }
        return p.getProperty("verificarPDFdentroZSIGSN");
    }

    @Test
    void configuracionSeGuardaConAceptarYNoConCancelar() throws Exception {
        assertEquals("N", editaPdfDentroZsig("Aceptar"));
        assertFalse(ConfigVisor.get().isVerificarPDFdentroZSIGSN());
        assertEquals("N", editaPdfDentroZsig("Cancelar"));
        assertFalse(ConfigVisor.get().isVerificarPDFdentroZSIGSN());
        assertEquals("S", editaPdfDentroZsig("Aceptar"));
    }

    @Test
    void copiaDeDatosQueNoSonPdfDaError() throws Exception {
        verificaTxt("datos.txt");
        // The window title follows the name of the verified signature file.
        assertEquals("datos.txt.zsig - Visor de firmas", vista.getFrame().getTitle());
        // invokeLater, because the action ends in a modal error dialog whose text acepta reads.
        SwingUtilities.invokeLater(vista::AcJustificante);
        String error = Entorno.acepta(Entorno.dialogo());
        assertTrue(error.startsWith("Error generando copia.") && error.endsWith("El archivo de datos no es un PDF"), error);
    }

    @Test
    void multifirmaFallidaRestauraElZsigAnterior() throws Exception {
        File zsig = Entorno.firmaZsig(Entorno.creaPdf(new File(Entorno.carpeta(), "doc.pdf")));
        // Bytes of the signature before the failed multisignature, compared at the end.
        byte[] antes = Files.readAllBytes(zsig.toPath());
        SwingUtilities.invokeAndWait(() -> vista.verificarArchivoFirma(zsig.getPath()));
        // With the local server stopped, the time-stamp request made while signing cannot succeed.
        ServidorPruebas.detener();
        try {
            SwingUtilities.invokeLater(vista::AcMultifirmar);
            Entorno.acepta(Entorno.dialogo());
            Entorno.pulsa(Entorno.ventana(DEditarRolesSimple.class), "Aceptar");
            Entorno.introduceClave();
            DSeleccionCertificadoList lista = Entorno.ventana(DSeleccionCertificadoList.class);
            // Selects the first certificate on the event thread before Aceptar is pressed.
            SwingUtilities.invokeAndWait(() -> Entorno.componente(lista, JList.class, null).setSelectedIndex(0));
            Entorno.pulsa(lista, "Aceptar");
            assertTrue(Entorno.acepta(Entorno.dialogo()).startsWith("Error firmando: "));
            // Lets any restore still queued on the event thread finish before the bytes are
            // compared.
            SwingUtilities.invokeAndWait(() -> { });
        } finally {
            // In finally, so the server comes back for the later tests even if an assertion fails;
            // detener cleared it, so iniciar starts it again.
            ServidorPruebas.iniciar(Entorno.PKI);
        }
        // The failed attempt must leave the .zsig byte for byte as it was.
        assertArrayEquals(antes, Files.readAllBytes(zsig.toPath()));
    }

    @Test
    void dobleClicEnLaFirmaMuestraElCertificado() throws Exception {
        verificaTxt("cert.txt");
        JTree arbol = Entorno.componente(vista.getFrame(), JTree.class, "jArbolF");
        SwingUtilities.invokeAndWait(() -> {
            TreeNode raiz = (TreeNode) arbol.getModel().getRoot();
            // Selects the first child of the root, so the double click acts on the signature.
            arbol.setSelectionPath(new TreePath(new Object[]{raiz, raiz.getChildAt(0)}));
        });
        // A click count of 2 at (5, 5) makes this a double click; it is sent with invokeLater
        // because it opens a modal dialog.
        SwingUtilities.invokeLater(() -> arbol.dispatchEvent(new MouseEvent(arbol, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false)));
        DInfoCertificados d = Entorno.ventana(DInfoCertificados.class);
        assertEquals("Información del certificado", d.getTitle());
        String info = Entorno.componente(d, JTextArea.class, null).getText();
        assertTrue(info.startsWith("Sujeto: CN=Firmante Pruebas,O=Pruebas,C=ES\n"), info);
        // The SHA-256 fingerprint shown must match the signer's certificate.
        assertTrue(info.contains("\nHuella SHA-256: " + Entorno.hashFirmante(Entorno.globalFirma(false))), info);
        Entorno.pulsa(d, "Cerrar");
    }

    @Test
    void acercaDeMuestraTituloYVersion() throws Exception {
        // The item is looked up in the popup of the second menu, which holds the "Acerca de"
        // entry.
        JMenuItem acerca = Entorno.componente(vista.getFrame().getJMenuBar().getMenu(1).getPopupMenu(), JMenuItem.class, "Acerca de");
        SwingUtilities.invokeLater(acerca::doClick);
        VerificadorVisorAyuntamientoValenciaAboutBox caja = Entorno.ventana(VerificadorVisorAyuntamientoValenciaAboutBox.class);
        assertEquals("Acerca de Visor de firmas", caja.getTitle());
        Container datos = Entorno.componente(caja, JLabel.class, null).getParent();
        // Every child of the container holding the first label is cast to JLabel, so another
        // component type there would make the test fail.
        List<String> textos = Arrays.stream(datos.getComponents()).map(c -> ((JLabel) c).getText()).toList();
        assertEquals("Visor de firmas", textos.get(0));
        assertTrue(textos.contains("Versión: 1.0"), textos.toString());
        Entorno.pulsa(caja, "Cerrar");
        // Checked on the event thread, after the Cerrar click has been handled.
        SwingUtilities.invokeAndWait(() -> assertFalse(caja.isShowing()));
    }

    @Test
    void abrirCargaUnaCopiaYReiniciaLosArboles() throws Exception {
        File txt = verificaTxt("abrir.txt");
        assertTrue(Entorno.componente(vista.getFrame(), JButton.class, "Generar copia").isEnabled());
        // The action is taken from the application context's action map and fired with
        // invokeLater, because the file chooser it opens is modal.
        SwingUtilities.invokeLater(() -> vista.getContext().getActionMap(VerificadorVisorAyuntamientoValenciaView.class, vista).get("AcAbrir")
                .actionPerformed(new ActionEvent(vista.getFrame(), ActionEvent.ACTION_PERFORMED, "AcAbrir")));
        JFileChooser fc = Entorno.componente(Entorno.ventana(JDialog.class), JFileChooser.class, null);
        SwingUtilities.invokeAndWait(() -> {
            fc.setSelectedFile(txt);
            // approveSelection confirms the chosen file just as the dialog's open button would.
            fc.approveSelection();
        });
        // Waits until the event thread has loaded the chosen file.
        SwingUtilities.invokeAndWait(() -> { });
        String estado = Entorno.componente(vista.getStatusBar(), JLabel.class, null).getText();
        String prefijo = "Documento abierto: " + UtilVisor.obDirectorioTemporal() + File.separator;
        // The opened document is a copy inside a subfolder of the temporary directory that keeps
        // the original file name.
        assertTrue(estado.startsWith(prefijo) && estado.endsWith(File.separator + "abrir.txt"), estado);
        File copia = new File(estado.substring("Documento abierto: ".length()));
        // The copy must not sit in the folder of the original .txt.
        assertFalse(copia.getParentFile().equals(txt.getParentFile()));
        assertEquals("datos", Files.readString(copia.toPath()));
        // Opening a plain file leaves both trees with an empty root.
        for (String nombre : List.of("jArbolF", "jArbolSimple")) {
            assertEquals(0, ((TreeNode) Entorno.componente(vista.getFrame(), JTree.class, nombre).getModel().getRoot()).getChildCount());
        }
        // With no signature loaded, Generar copia is disabled again.
        assertFalse(Entorno.componente(vista.getFrame(), JButton.class, "Generar copia").isEnabled());
    }
}
