/*
 * Opens the certificate selection dialog on the EDT, answers the Mozilla password prompt from the
 * test thread, reads how many certificates the list shows and the text of the warning label, then
 * cancels. Run with two subject filters, it checks that only the matching signer is listed and
 * that the warning names the Windows store.
 */
package com.zenvizo.dss.utilfirma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvizo.Entorno;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class DSeleccionCertificadoListTest {

    /** Abre la lista con los almacenes Windows y Mozilla; devuelve el número de certificados y el aviso. */
    static String[] abre(String filtroSujeto) throws Exception {
        GlobalFirma g = Entorno.globalFirma(false);
        // invokeLater keeps the test thread free: setVisible may block, and the test thread still
        // has to answer the password prompt that appears during loading.
        SwingUtilities.invokeLater(() -> new DSeleccionCertificadoList(null, true, g, new boolean[]{true, true, false, false}, true, true, true,
                new String[]{""}, new String[]{filtroSujeto}, true).setVisible(true));
        Entorno.introduceClave();
        DSeleccionCertificadoList d = Entorno.ventana(DSeleccionCertificadoList.class);
        // The warning label is found by climbing two containers up from the Cancelar button and
        // taking the first JLabel inside.
        String[] r = {"" + Entorno.componente(d, JList.class, null).getModel().getSize(), Entorno.componente(Entorno.componente(d, JButton.class, "Cancelar").getParent().getParent(), JLabel.class, null).getText()};
        Entorno.pulsa(d, "Cancelar");
        // Cancelling leaves the dialog's return status at 0.
        assertEquals(0, d.getReturnStatus());
        return r;
    }

    @Test
    void filtraPorSujetoYAvisaDelAlmacenQueFalta() throws Exception {
        Entorno.prepara();
        String[] r = abre("Firmante Pruebas");
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("Windows"), r[1]);
        // A subject that matches no certificate in the stores leaves the list empty.
        assertEquals("0", abre("Otro firmante")[0]);
    }
}
