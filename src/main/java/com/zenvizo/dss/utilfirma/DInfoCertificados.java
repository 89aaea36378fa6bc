/*
 * Builds a dialog that shows one X.509 certificate's subject, issuer, serial number, validity
 * period, key usages and two fingerprints as plain text. The constructor lays out the widgets
 * first and only then fills the text area, so initComponents must run before jTAInfo is used.
 * abrirCert is the one-call way to show it modally.
 */
package com.zenvizo.dss.utilfirma;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

/**
 * Muestra los datos de un certificado: sujeto, emisor, número de serie, validez, usos de la clave
 * y huellas.
 */
public class DInfoCertificados extends javax.swing.JDialog {

    /**
     * Labels follow the bit order of the X.509 KeyUsage extension, so index i names bit i of
     * getKeyUsage(). For example, bit 0 is digital signature and bit 1 is non-repudiation.
     */
    private static final String[] USOS = {"firma digital", "no repudio", "cifrado de clave", "cifrado de datos",
        "acuerdo de claves", "firma de certificados", "firma de CRL", "sólo cifrado", "sólo descifrado"};

    public DInfoCertificados(java.awt.Frame parent, boolean modal, X509Certificate cert) throws Exception {
        super(parent, modal);
        initComponents();
        StringBuilder usos = new StringBuilder();
        boolean[] ku = cert.getKeyUsage();
        // The loop stops at the shorter of the two arrays. A certificate without the extension
        // (null) leaves the usage text empty. With bits 0 and 2 set, the text becomes "firma
        // digital, cifrado de clave".
        for (int i = 0; ku != null && i < ku.length && i < USOS.length; i++) {
            if (ku[i]) {
                usos.append(usos.length() > 0 ? ", " : "").append(USOS[i]);
            }
        }
        // The serial prints in uppercase hex, so serial 4660 shows as 1234. The SHA-1 fingerprint
        // is taken over the DER encoding and shown as colon-separated uppercase byte pairs. The
        // SHA-256 text is whatever GlobalFirma.hashCertificado returns.
        jTAInfo.setText("Sujeto: " + cert.getSubjectX500Principal().getName()
                + "\nEmisor: " + cert.getIssuerX500Principal().getName()
                + "\nNúmero de serie: " + cert.getSerialNumber().toString(16).toUpperCase()
                + "\nVálido desde: " + cert.getNotBefore()
                + "\nVálido hasta: " + cert.getNotAfter()
                + "\nUsos de la clave: " + usos
                + "\nHuella SHA-1: " + HexFormat.ofDelimiter(":").withUpperCase().formatHex(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()))
                + "\nHuella SHA-256: " + GlobalFirma.hashCertificado(cert));
        // Moves the caret back to the start so the dialog opens showing the first line rather than
        // wherever setText left it.
        jTAInfo.setCaretPosition(0);
        setLocationRelativeTo(parent);
    }

    public static void abrirCert(java.awt.Frame padre, X509Certificate cert) throws Exception {
        // Because the dialog is modal, setVisible blocks the caller until the Cerrar button or the
        // window close disposes it.
        new DInfoCertificados(padre, true, cert).setVisible(true);
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        jTAInfo = new javax.swing.JTextArea();
        jPanel1 = new javax.swing.JPanel();
        jBCerrar = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Información del certificado");

        jTAInfo.setEditable(false);
        jTAInfo.setColumns(60);
        jTAInfo.setLineWrap(true);
        jTAInfo.setRows(10);
        jScrollPane1.setViewportView(jTAInfo);

        getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jBCerrar.setText("Cerrar");
        jBCerrar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });
        jPanel1.add(jBCerrar);

        getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jBCerrar;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea jTAInfo;
    // End of variables declaration//GEN-END:variables
}
