package com.zenvizo.xades.verificador;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvizo.Entorno;
import com.zenvizo.dss.utilfirma.DSeleccionCertificadoList;
import com.zenvizo.dss.utilfirma.UtilVisor;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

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

    static VerificadorVisorAyuntamientoValenciaView vista;

    @BeforeAll
    static void arranca() throws Exception {
        Entorno.prepara();
        Thread t = new Thread(() -> VerificadorVisorAyuntamientoValenciaApp.main(new String[0]));
        t.setDaemon(true);
        t.start();
        // Espera el marco de la vista (el que tiene menús) y lee la vista en el hilo de eventos, tras startup
        for (int i = 0; i < 600 && Entorno.ventana(JFrame.class).getJMenuBar() == null; i++) {
            Thread.sleep(100);
        }
        SwingUtilities.invokeAndWait(() -> vista = (VerificadorVisorAyuntamientoValenciaView) ((SingleFrameApplication) Application.getInstance()).getMainView());
    }

    static List<String> opciones(JMenu menu) {
        List<String> l = new ArrayList<String>();
        for (Component c : menu.getMenuComponents()) {
            if (c instanceof JMenuItem && c.isVisible()) {
                l.add(((JMenuItem) c).getText());
            }
        }
        return l;
    }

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

    static String editaPdfDentroZsig(String boton) throws Exception {
        SwingUtilities.invokeLater(vista::AcEditarConfig);
        DEditarConfig d = Entorno.ventana(DEditarConfig.class);
        Entorno.pulsa(d, "Verificar PDF dentro de ZSIG");
        Entorno.pulsa(d, boton);
        SwingUtilities.invokeAndWait(() -> { });
        Properties p = new Properties();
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
        File txt = new File(Entorno.carpeta(), "datos.txt");
        Files.writeString(txt.toPath(), "datos");
        File zsig = Entorno.firmaZsig(txt);
        SwingUtilities.invokeAndWait(() -> vista.verificarArchivoFirma(zsig.getPath()));
        assertEquals("datos.txt.zsig - Visor de firmas", vista.getFrame().getTitle());
        SwingUtilities.invokeLater(vista::AcJustificante);
        String error = Entorno.acepta(Entorno.dialogo());
        assertTrue(error.startsWith("Error generando copia.") && error.endsWith("El archivo de datos no es un PDF"), error);
    }

    @Test
    void multifirmaFallidaRestauraElZsigAnterior() throws Exception {
        File zsig = Entorno.firmaZsig(Entorno.creaPdf(new File(Entorno.carpeta(), "doc.pdf")));
        byte[] antes = Files.readAllBytes(zsig.toPath());
        SwingUtilities.invokeAndWait(() -> vista.verificarArchivoFirma(zsig.getPath()));
        ServidorPruebas.detener();
        try {
            SwingUtilities.invokeLater(vista::AcMultifirmar);
            Entorno.acepta(Entorno.dialogo());
            Entorno.pulsa(Entorno.ventana(DEditarRolesSimple.class), "Aceptar");
            Entorno.introduceClave();
            DSeleccionCertificadoList lista = Entorno.ventana(DSeleccionCertificadoList.class);
            SwingUtilities.invokeAndWait(() -> Entorno.componente(lista, JList.class, null).setSelectedIndex(0));
            Entorno.pulsa(lista, "Aceptar");
            assertTrue(Entorno.acepta(Entorno.dialogo()).startsWith("Error firmando: "));
            SwingUtilities.invokeAndWait(() -> { });
        } finally {
            ServidorPruebas.iniciar(Entorno.PKI);
        }
        assertArrayEquals(antes, Files.readAllBytes(zsig.toPath()));
    }
}
