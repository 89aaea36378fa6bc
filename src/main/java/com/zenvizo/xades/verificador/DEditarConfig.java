/*
 * Shows the viewer settings as check boxes and a URL field, filled from the ConfigVisor passed in,
 * and writes them back only when Aceptar is pressed. Cancelar, or closing the window, leaves the
 * configuration untouched and reports RET_CANCEL. The caller shows the dialog, then reads
 * getReturnStatus and, on RET_OK, uses getConfig, which returns the same object it passed. The
 * Actualizar button opens the EU trust list update dialog on its own, independent of how this
 * dialog ends.
 */
package com.zenvizo.xades.verificador;

/**
 * Edición de la configuración del visor: almacenes, carpetas, lista de confianza UE y URL de
 * descarga.
 */
public class DEditarConfig extends javax.swing.JDialog {

    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;

    /**
     * Starts as RET_CANCEL, so every way of closing other than Aceptar reports cancel.
     */
    private int returnStatus = RET_CANCEL;
    private final ConfigVisor config;

    /** Creates new form DEditarConfig */
    public DEditarConfig(java.awt.Frame parent, boolean modal, ConfigVisor config) {
        super(parent, modal);
        this.config = config;
        initComponents();
        // The store flags are read by position: 0 Windows, 1 Mozilla, 2 Apple, 3 PKCS#11. The
        // array needs at least four entries, and jBAceptarActionPerformed writes them back in the
        // same order.
        boolean[] almacenes = config.getAlmacenes();
        jCBWindows.setSelected(almacenes[0]);
        jCBMozilla.setSelected(almacenes[1]);
        jCBApple.setSelected(almacenes[2]);
        jCBPkcs11.setSelected(almacenes[3]);
        jCBFiltraValidos.setSelected(config.getAlmacenFiltraVal());
        jCBUltimoDir.setSelected(config.isDirectorio());
        jCBUltimoDirCopia.setSelected(config.isDirectorioCopia());
        jCBPreguntaCopia.setSelected(config.isPreguntaDirectorioCopia());
        jCBListaUE.setSelected(config.isConsultarListaUECerts());
        jCBPdfZsig.setSelected(config.isVerificarPDFdentroZSIGSN());
        // Shows the stored download URL; on Aceptar it is saved trimmed.
        jTFUrl.setText(config.getUrlDescargaConfianzasZip());
        setLocationRelativeTo(parent);
    }

    /**
     * RET_OK only after Aceptar; RET_CANCEL otherwise, including before the dialog has been shown.
     */
    public int getReturnStatus() {
        return returnStatus;
    }

    /**
     * The same instance given to the constructor, updated in place only when accepted.
     */
    public ConfigVisor getConfig() {
        return config;
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new javax.swing.JPanel();
        jCBWindows = new javax.swing.JCheckBox();
        jCBMozilla = new javax.swing.JCheckBox();
        jCBApple = new javax.swing.JCheckBox();
        jCBPkcs11 = new javax.swing.JCheckBox();
        jCBFiltraValidos = new javax.swing.JCheckBox();
        jCBUltimoDir = new javax.swing.JCheckBox();
        jCBUltimoDirCopia = new javax.swing.JCheckBox();
        jCBPreguntaCopia = new javax.swing.JCheckBox();
        jCBListaUE = new javax.swing.JCheckBox();
        jCBPdfZsig = new javax.swing.JCheckBox();
        jLabel1 = new javax.swing.JLabel();
        jTFUrl = new javax.swing.JTextField();
        jPanel2 = new javax.swing.JPanel();
        jBActualizar = new javax.swing.JButton();
        jBAceptar = new javax.swing.JButton();
        jBCancelar = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Configuración");
        // Closing from the title bar goes through doClose like Cancelar, so the status is set
        // before the dialog is disposed.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                doClose(RET_CANCEL);
            }
        });

        jPanel1.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 8, 8, 8));
        // One column with as many rows as components, so each check box gets a full-width row in
        // the order added.
        jPanel1.setLayout(new java.awt.GridLayout(0, 1));

        jCBWindows.setText("Almacén de certificados de Windows");
        jPanel1.add(jCBWindows);

        jCBMozilla.setText("Almacén de certificados de Mozilla Firefox");
        jPanel1.add(jCBMozilla);

        jCBApple.setText("Almacén de certificados de Apple");
        jPanel1.add(jCBApple);

        jCBPkcs11.setText("Tarjeta criptográfica ACCV (PKCS#11)");
        jPanel1.add(jCBPkcs11);

        jCBFiltraValidos.setText("Mostrar sólo certificados vigentes");
        jPanel1.add(jCBFiltraValidos);

        jCBUltimoDir.setText("Recordar la última carpeta");
        jPanel1.add(jCBUltimoDir);

        jCBUltimoDirCopia.setText("Recordar la carpeta de copia");
        jPanel1.add(jCBUltimoDirCopia);

        jCBPreguntaCopia.setText("Preguntar la carpeta de copia");
        jPanel1.add(jCBPreguntaCopia);

        jCBListaUE.setText("Comprobar la lista de confianza de la UE");
        jPanel1.add(jCBListaUE);

        jCBPdfZsig.setText("Verificar PDF dentro de ZSIG");
        jPanel1.add(jCBPdfZsig);

        jLabel1.setText("URL de descarga de la lista de confianzas:");
        jPanel1.add(jLabel1);

        jTFUrl.setColumns(40);
        jPanel1.add(jTFUrl);

        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        jBActualizar.setText("Actualizar lista confianzas UE");
        jBActualizar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jBActualizarActionPerformed(evt);
            }
        });
        jPanel2.add(jBActualizar);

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

        getContentPane().add(jPanel2, java.awt.BorderLayout.SOUTH);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jBActualizarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jBActualizarActionPerformed
        // The update dialog is modal and owned by this dialog's owner Frame. It changes nothing on
        // this form and runs whether this dialog is later accepted or cancelled.
        DActuConfianzasUE dialog = new DActuConfianzasUE((java.awt.Frame) getOwner(), true);
        dialog.setVisible(true);
    }//GEN-LAST:event_jBActualizarActionPerformed

    private void jBAceptarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jBAceptarActionPerformed
        // Every field is written to config here and nowhere else. The boolean array keeps the
        // order the constructor reads.
        config.putAlmacenes(new boolean[]{jCBWindows.isSelected(), jCBMozilla.isSelected(), jCBApple.isSelected(), jCBPkcs11.isSelected()});
        config.putAlmacenFiltraVal(jCBFiltraValidos.isSelected());
        config.putDirectorio(jCBUltimoDir.isSelected(), null);
        config.putDirectorioCopia(jCBUltimoDirCopia.isSelected(), null);
        config.putPreguntaDirectorioCopia(jCBPreguntaCopia.isSelected());
        config.putConsultarListaUECerts(jCBListaUE.isSelected());
        config.putVerificarPDFdentroZSIGSN(jCBPdfZsig.isSelected());
        // The URL is stored under the key urlDescargaConfianzasZip2 with leading and trailing
        // blanks removed, so a value typed with surrounding spaces is saved without them.
        config.put("urlDescargaConfianzasZip2", jTFUrl.getText().trim());
        doClose(RET_OK);
    }//GEN-LAST:event_jBAceptarActionPerformed

    /**
     * Sets the status before hiding, because hiding a modal dialog returns control to the caller
     * of setVisible(true), which then reads getReturnStatus.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jBAceptar;
    private javax.swing.JButton jBActualizar;
    private javax.swing.JButton jBCancelar;
    private javax.swing.JCheckBox jCBApple;
    private javax.swing.JCheckBox jCBFiltraValidos;
    private javax.swing.JCheckBox jCBListaUE;
    private javax.swing.JCheckBox jCBMozilla;
    private javax.swing.JCheckBox jCBPdfZsig;
    private javax.swing.JCheckBox jCBPkcs11;
    private javax.swing.JCheckBox jCBPreguntaCopia;
    private javax.swing.JCheckBox jCBUltimoDir;
    private javax.swing.JCheckBox jCBUltimoDirCopia;
    private javax.swing.JCheckBox jCBWindows;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JTextField jTFUrl;
    // End of variables declaration//GEN-END:variables
}
