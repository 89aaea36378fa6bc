/*
 * Lets the user edit a list of signer roles in a text area, one per line, prefilled from the array
 * given to the constructor. The caller shows the dialog, checks getReturnStatus for RET_OK, then
 * calls getRoles to get the cleaned list. Cancelar or closing the window leaves the status at
 * RET_CANCEL.
 */
package com.zenvizo.xades.verificador;

import java.util.ArrayList;
import java.util.List;

/**
 * Pide los roles del firmante, uno por línea.
 */
public class DEditarRolesSimple extends javax.swing.JDialog {

    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;

    private int returnStatus = RET_CANCEL;

    /** Creates new form DEditarRolesSimple */
    public DEditarRolesSimple(java.awt.Frame parent, boolean modal, String[] roles) {
        super(parent, modal);
        initComponents();
        // Each role becomes one line; a null array fails here, and an empty array gives an empty
        // text area.
        jTARoles.setText(String.join("\n", roles));
        setLocationRelativeTo(parent);
    }

    public int getReturnStatus() {
        return returnStatus;
    }

    /** Los roles no vacíos escritos, sin espacios a los lados. */
    public String[] getRoles() {
        // Reads the text area whatever the return status. Lines are split on \n, trimmed and kept
        // only if not blank, in order and with duplicates kept: " a \n\n b" gives ["a", "b"], and
        // empty text gives an empty array. Trimming also removes a trailing \r.
        List<String> roles = new ArrayList<String>();
        for (String r : jTARoles.getText().split("\n")) {
            if (!r.trim().isEmpty()) {
                roles.add(r.trim());
            }
        }
        return roles.toArray(new String[0]);
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTARoles = new javax.swing.JTextArea();
        jPanel1 = new javax.swing.JPanel();
        jBAceptar = new javax.swing.JButton();
        jBCancelar = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Roles del firmante");
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                doClose(RET_CANCEL);
            }
        });

        jLabel1.setText("Roles del firmante (uno por línea):");
        getContentPane().add(jLabel1, java.awt.BorderLayout.NORTH);

        jTARoles.setColumns(30);
        jTARoles.setRows(5);
        jScrollPane1.setViewportView(jTARoles);

        getContentPane().add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jBAceptar.setText("Aceptar");
        jBAceptar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Aceptar only records the status; the roles are read later through getRoles.
                doClose(RET_OK);
            }
        });
        jPanel1.add(jBAceptar);

        jBCancelar.setText("Cancelar");
        jBCancelar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                doClose(RET_CANCEL);
            }
        });
        jPanel1.add(jBCancelar);

        getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The status is set before hiding so the modal caller sees it once setVisible(true) returns.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jBAceptar;
    private javax.swing.JButton jBCancelar;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea jTARoles;
    // End of variables declaration//GEN-END:variables
}
