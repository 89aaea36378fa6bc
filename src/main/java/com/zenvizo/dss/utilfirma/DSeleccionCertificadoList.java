/*
 * Fills a single-selection list with the certificates of each enabled store. Where a store needs
 * one, it first asks for a PIN. It filters by key usage, validity, private key and issuer/subject
 * substrings. Four parallel collections (display text, certificate, store name and store password)
 * grow in lockstep, so one list index reads all four. A store that fails to open, or whose PIN
 * prompt is cancelled, adds a line to the warning label instead of stopping the scan. After the
 * modal dialog closes, callers check getReturnStatus and read the chosen entry through the
 * index-based getters only on RET_OK.
 */
package com.zenvizo.dss.utilfirma;

import com.zenvizo.dss.xades.util.UtilFirma;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Lista los certificados de los almacenes activos (en el orden de ConfigVisor.getAlmacenes())
 * para elegir con cuál firmar. Un almacén que falla se indica en el aviso y no impide el resto.
 */
public class DSeleccionCertificadoList extends javax.swing.JDialog {

    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;

    /**
     * Stays RET_CANCEL unless Aceptar closes the dialog with a row selected, so closing the window
     * or pressing Cancelar both report cancel.
     */
    private int returnStatus = RET_CANCEL;
    private final DefaultListModel<String> modelo = new DefaultListModel<String>();
    private final List<X509Certificate> certificados = new ArrayList<X509Certificate>();
    private final List<String> almacenesCert = new ArrayList<String>();
    /**
     * Holds the same array for every certificate of one store, so the password typed once is
     * handed back with whichever of that store's certificates is chosen.
     */
    private final List<char[]> clavesCert = new ArrayList<char[]>();

    /**
     * soloFirma: sólo certificados cuyo uso de clave permite firmar; conClavePrivada: sólo
     * entradas con clave privada; pedirClave: pide la clave o PIN de los almacenes que la usan.
     */
    public DSeleccionCertificadoList(java.awt.Frame parent, boolean modal, GlobalFirma gFirma, boolean[] almacenes, boolean soloFirma,
            boolean filtraValidos, boolean conClavePrivada, String[] filtrosEmisor, String[] filtrosSujeto, boolean pedirClave) {
        super(parent, modal);
        initComponents();
        StringBuilder avisos = new StringBuilder();
        // almacenes is indexed in parallel with GlobalFirma.ALMACENES: position i enables store i,
        // so the array must be no longer than ALMACENES.
        for (int i = 0; i < almacenes.length; i++) {
            if (!almacenes[i]) {
                continue;
            }
            String almacen = GlobalFirma.ALMACENES[i];
            try {
                // Stores that need no password are opened with an empty array, as is every store
                // when pedirClave is false.
                char[] clave = new char[0];
                if (pedirClave && GlobalFirma.necesitaClave(almacen)) {
                    clave = pideClave(almacen);
                }
                KeyStore ks = gFirma.abrirAlmacen(almacen, clave);
                for (String alias : Collections.list(ks.aliases())) {
                    Certificate c = ks.getCertificate(alias);
                    // When conClavePrivada is false, passing true skips the key-entry check.
                    // Otherwise, entries without a private key are dropped.
                    if (c instanceof X509Certificate && admite((X509Certificate) c, !conClavePrivada || ks.isKeyEntry(alias), soloFirma, filtraValidos, filtrosEmisor, filtrosSujeto)) {
                        X509Certificate x = (X509Certificate) c;
                        certificados.add(x);
                        almacenesCert.add(almacen);
                        clavesCert.add(clave);
                        // The display text joins the names UtilFirma.nombreComun takes from the
                        // subject and issuer, the store name, and the expiry as day/month/year,
                        // separated by " - ".
                        modelo.addElement(UtilFirma.nombreComun(x.getSubjectX500Principal().getName()) + " - "
                                + UtilFirma.nombreComun(x.getIssuerX500Principal().getName()) + " - " + almacen
                                + " - caduca " + new SimpleDateFormat("dd/MM/yyyy").format(x.getNotAfter()));
                    }
                }
            } catch (Exception e) {
                // A failure partway through the aliases keeps the entries already added. A
                // cancelled PIN prompt shows up here as "clave no introducida".
                avisos.append("<br>").append(almacen).append(": ").append(e.getMessage());
            }
        }
        // A single space rather than empty text keeps the label one line high when every store
        // opened.
        jLAvisos.setText(avisos.length() == 0 ? " " : "<html>Almacenes no disponibles:" + avisos + "</html>");
        pack();
        setLocationRelativeTo(parent);
    }

    private static boolean admite(X509Certificate c, boolean conClave, boolean soloFirma, boolean filtraValidos, String[] filtrosEmisor, String[] filtrosSujeto) {
        boolean[] usos = c.getKeyUsage();
        // Bits 0 and 1 are digital signature and non-repudiation, so with soloFirma a certificate
        // needs one of them. A certificate with no KeyUsage extension (null) passes.
        if (!conClave || (soloFirma && usos != null && !usos[0] && !usos[1])) {
            return false;
        }
        // checkValidity compares against the current time, so expired and not-yet-valid
        // certificates are both dropped.
        if (filtraValidos) {
            try {
                c.checkValidity();
            } catch (Exception e) {
                return false;
            }
        }
        // Both filters must match: the issuer DN must contain an entry of filtrosEmisor, and the
        // subject DN an entry of filtrosSujeto. An empty filter array matches nothing.
        return contiene(c.getIssuerX500Principal().getName(), filtrosEmisor) && contiene(c.getSubjectX500Principal().getName(), filtrosSujeto);
    }

    private static boolean contiene(String nombre, String[] filtros) {
        for (String f : filtros) {
            if (nombre.contains(f)) {
                return true;
            }
        }
        return false;
    }

    private char[] pideClave(String almacen) throws Exception {
        JPasswordField campo = new JPasswordField();
        if (JOptionPane.showConfirmDialog(this, new Object[]{"Clave o PIN del almacén " + almacen + ":", campo}, "Clave del almacén",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
            // Throwing makes the constructor record this store as unavailable and skip it, rather
            // than opening it without a PIN.
            throw new Exception("clave no introducida");
        }
        return campo.getPassword();
    }

    public int getReturnStatus() {
        return returnStatus;
    }

    /** Posición en la lista del certificado elegido. */
    public int getAliasCertificado() {
        // Returns -1 when nothing is selected. The getters below index the parallel lists with
        // this value, so they only work after RET_OK.
        return jLCertificados.getSelectedIndex();
    }

    public String getHashCertificado() throws Exception {
        return GlobalFirma.hashCertificado(certificados.get(getAliasCertificado()));
    }

    public String getAlmacenCertificado() {
        return almacenesCert.get(getAliasCertificado());
    }

    public char[] getClaveAlmacen() {
        return clavesCert.get(getAliasCertificado());
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        jLCertificados = new javax.swing.JList<String>();
        jPanel1 = new javax.swing.JPanel();
        jLAvisos = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        jBAceptar = new javax.swing.JButton();
        jBCancelar = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Seleccione el certificado de firma");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                doClose(RET_CANCEL);
            }
        });

        jLCertificados.setModel(modelo);
        jLCertificados.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jLCertificados.setVisibleRowCount(8);
        jScrollPane1.setViewportView(jLCertificados);
        jScrollPane1.setPreferredSize(new java.awt.Dimension(560, 180));

        getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jPanel1.setLayout(new java.awt.BorderLayout());
        jPanel1.add(jLAvisos, java.awt.BorderLayout.CENTER);

        jBAceptar.setText("Aceptar");
        jBAceptar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBAceptarActionPerformed(evt);
            }
        });
        jPanel2.add(jBAceptar);

        jBCancelar.setText("Cancelar");
        jBCancelar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                doClose(RET_CANCEL);
            }
        });
        jPanel2.add(jBCancelar);

        jPanel1.add(jPanel2, java.awt.BorderLayout.SOUTH);

        getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jBAceptarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jBAceptarActionPerformed
        // Aceptar does nothing until a row is selected, which is what guarantees a valid index
        // once RET_OK is reported.
        if (jLCertificados.getSelectedIndex() >= 0) {
            doClose(RET_OK);
        }
    }//GEN-LAST:event_jBAceptarActionPerformed

    private void doClose(int retStatus) {
        // The status is set before hiding, so a caller blocked on the modal setVisible sees it as
        // soon as control returns.
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jBAceptar;
    private javax.swing.JButton jBCancelar;
    private javax.swing.JLabel jLAvisos;
    private javax.swing.JList<String> jLCertificados;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane jScrollPane1;
    // End of variables declaration//GEN-END:variables
}
