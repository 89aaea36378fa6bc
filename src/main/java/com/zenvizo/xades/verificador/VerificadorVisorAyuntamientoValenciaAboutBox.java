/*
 * Builds a modal About dialog whose labels are read from the application's resource map: title,
 * description, version, vendor and home page. Its Cerrar button is bound to the closeAboutBox
 * action through the framework's action map. It is also the default button, so Enter closes the
 * dialog too.
 */
package com.zenvizo.xades.verificador;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Ventana "Acerca de": título, versión, fabricante y página web de la aplicación.
 */
public class VerificadorVisorAyuntamientoValenciaAboutBox extends javax.swing.JDialog {

    public VerificadorVisorAyuntamientoValenciaAboutBox(java.awt.Frame parent) {
        super(parent);
        initComponents();
        // Must follow initComponents, which creates closeButton.
        getRootPane().setDefaultButton(closeButton);
    }

    /**
     * Annotated so the framework exposes it in the action map under the method name, which
     * initComponents looks up.
     */
    @Action
    public void closeAboutBox() {
        dispose();
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        javax.swing.JPanel datosPanel = new javax.swing.JPanel();
        appTitleLabel = new javax.swing.JLabel();
        appDescLabel = new javax.swing.JLabel();
        versionLabel = new javax.swing.JLabel();
        vendorLabel = new javax.swing.JLabel();
        homepageLabel = new javax.swing.JLabel();
        javax.swing.JPanel botonesPanel = new javax.swing.JPanel();
        closeButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Resources are looked up for this dialog class within the running
        // VerificadorVisorAyuntamientoValenciaApp instance; the title reuses Application.title.
        ResourceMap resourceMap = Application.getInstance(VerificadorVisorAyuntamientoValenciaApp.class).getContext().getResourceMap(VerificadorVisorAyuntamientoValenciaAboutBox.class);
        setTitle("Acerca de " + resourceMap.getString("Application.title"));
        setModal(true);
        setName("aboutBox"); // NOI18N
        setResizable(false);

        datosPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(12, 12, 12, 12));
        // A single column with 6 pixels between rows, one label per row in the order added.
        datosPanel.setLayout(new java.awt.GridLayout(0, 1, 0, 6));

        // Keeps the label's current style, adds bold and enlarges the font by four points, for
        // example from 12 to 16.
        appTitleLabel.setFont(appTitleLabel.getFont().deriveFont(appTitleLabel.getFont().getStyle() | java.awt.Font.BOLD, appTitleLabel.getFont().getSize() + 4));
        appTitleLabel.setText(resourceMap.getString("Application.title")); // NOI18N
        datosPanel.add(appTitleLabel);

        appDescLabel.setText(resourceMap.getString("Application.description")); // NOI18N
        datosPanel.add(appDescLabel);

        versionLabel.setText("Versión: " + resourceMap.getString("Application.version")); // NOI18N
        datosPanel.add(versionLabel);

        vendorLabel.setText("Fabricante: " + resourceMap.getString("Application.vendor")); // NOI18N
        datosPanel.add(vendorLabel);

        homepageLabel.setText("Página web: " + resourceMap.getString("Application.homepage")); // NOI18N
        datosPanel.add(homepageLabel);

        getContentPane().add(datosPanel, java.awt.BorderLayout.CENTER);

        javax.swing.ActionMap actionMap = Application.getInstance(VerificadorVisorAyuntamientoValenciaApp.class).getContext().getActionMap(VerificadorVisorAyuntamientoValenciaAboutBox.class, this);
        // setAction also sets the button's text from the action, so the Cerrar text must be set
        // afterwards to take effect.
        closeButton.setAction(actionMap.get("closeAboutBox")); // NOI18N
        closeButton.setText("Cerrar");
        botonesPanel.add(closeButton);

        getContentPane().add(botonesPanel, java.awt.BorderLayout.SOUTH);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel appDescLabel;
    private javax.swing.JLabel appTitleLabel;
    private javax.swing.JButton closeButton;
    private javax.swing.JLabel homepageLabel;
    private javax.swing.JLabel vendorLabel;
    private javax.swing.JLabel versionLabel;
    // End of variables declaration//GEN-END:variables
}
