/*
 * Runs a desktop viewer window that opens signed files (.zsig, .pdf, .esig), shows the data
 * document in an embedded native shell explorer and shows the validation report in two trees, one
 * full and one simplified. Menu and toolbar entries reach the @Action methods through the
 * application framework's action map. A successful verification stores the report in
 * ultimoInformeValidacion and three paths, and enables the co-sign and copy actions; those actions
 * read that state, so they only work after a verification has succeeded. Signing writes a new
 * .zsig beside the chosen file and then offers to verify it. The ConfigVisor singleton is reloaded
 * before and saved after each file chooser so the last folders are remembered.
 */
package com.zenvizo.xades.verificador;

import chrriis.dj.nativeswing.NSOption;
import chrriis.dj.nativeswing.swtimpl.components.win32.JWShellExplorer;
import chrriis.dj.nativeswing.swtimpl.components.win32.ShellExplorerDocumentCompleteEvent;
import chrriis.dj.nativeswing.swtimpl.components.win32.ShellExplorerListener;

import com.zenvizo.dss.pades.FirmaZenvizoPades;
import com.zenvizo.dss.utilfirma.DInfoCertificados;
import com.zenvizo.dss.utilfirma.DSeleccionCertificadoList;
import com.zenvizo.dss.utilfirma.GlobalFirma;
import com.zenvizo.dss.utilfirma.UtilVisor;
import com.zenvizo.dss.xades.FirmaZenvizoVerificaComun;
import com.zenvizo.dss.xades.FirmaZenvizoXadesEsig;
import com.zenvizo.dss.xades.FirmaZenvizoXadesValide;
import com.zenvizo.dss.xades.util.NodoInformeValidacion;
import com.zenvizo.dss.xades.util.UtilFirma;
import com.zenvizo.dss.xades.util.UtilInforme;
import com.zenvizo.pdf.itext55.util.aval.PdfUtil;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.FrameView;
import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.SingleFrameApplication;
import org.jdesktop.application.TaskMonitor;

/**
 * As a FrameView it gets its frame, menu bar and status bar from the framework; initComponents
 * installs them through setComponent, setMenuBar and setStatusBar.
 */
public class VerificadorVisorAyuntamientoValenciaView extends FrameView {

    /**
     * Language and country codes, fixed to es and ES in the constructor and passed to every
     * signing and verifying helper built here.
     */
    private String iIdioma = null;
    private String iPais = null;
    /**
     * Shared helper for error dialogs and for the document hash; the constructor creates it before
     * any other step so that later failures can already report through it.
     */
    private UtilFirma utilFirma = null;

    /**
     * The order of the steps matters: initComponents must create the trees before iniciaArbol sets
     * their models, and the shell explorer listener must be registered before the first document
     * loads so that documentComplete sees fArchivoFirma. With a null rutaZsig the bundled start
     * PDF is shown; otherwise that path is verified at once.
     */
    public VerificadorVisorAyuntamientoValenciaView(SingleFrameApplication app, String rutaZsig) {
        super(app);
        iIdioma = "es";
        iPais = "ES";
        utilFirma = new UtilFirma(iIdioma, iPais);
        // Cached so that the documentComplete listener can set the window title without looking up
        // the frame again.
        jFrame = getFrame();
        initComponents();
        iniciaArbol();


        try {
            // A missing icon resource or a failure loading it only prints a message; the window
            // then keeps its default icon and construction goes on.
            URL url = ClassLoader.getSystemResource("com/zenvizo/xades/verificador/resources/logovisorfirma16v4.png");
            Toolkit kit = Toolkit.getDefaultToolkit();
            Image img = kit.createImage(url);
            getFrame().setIconImage(img);
        } catch (Throwable e) {
            System.out.print("Icono no encontrado.");
        }


        // status bar initialization - message timeout, idle icon and busy animation, etc
        ResourceMap resourceMap = getResourceMap();
        // A Swing Timer delay is in milliseconds, so the StatusBar.messageTimeout resource is read
        // as milliseconds before the status text is cleared.
        int messageTimeout = resourceMap.getInteger("StatusBar.messageTimeout");
        messageTimer = new Timer(messageTimeout, new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                statusMessageLabel.setText("");
            }
        });
        // One-shot timer: it clears the status text once after each message. The "message"
        // handler below restarts it, so a new message gets the full timeout.
        messageTimer.setRepeats(false);
        int busyAnimationRate = resourceMap.getInteger("StatusBar.busyAnimationRate");
        // busyIcons has 15 slots, so this reads the keys StatusBar.busyIcons[0] through
        // StatusBar.busyIcons[14].
        for (int i = 0; i < busyIcons.length; i++) {
            busyIcons[i] = resourceMap.getIcon("StatusBar.busyIcons[" + i + "]");
        }
        busyIconTimer = new Timer(busyAnimationRate, new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Steps through the frames and wraps around: with 15 icons, index 14 is followed
                // by (14 + 1) % 15 = 0.
                busyIconIndex = (busyIconIndex + 1) % busyIcons.length;
                statusAnimationLabel.setIcon(busyIcons[busyIconIndex]);
            }
        });
        idleIcon = resourceMap.getIcon("StatusBar.idleIcon");
        statusAnimationLabel.setIcon(idleIcon);
        progressBar.setVisible(false);

        // connecting action tasks to status bar via TaskMonitor
        TaskMonitor taskMonitor = new TaskMonitor(getApplication().getContext());
        // Translates task lifecycle events into status bar changes: started shows an indeterminate
        // bar, progress switches it to determinate with the given value, message sets the text and
        // restarts its timeout, and done hides and resets the bar.
        taskMonitor.addPropertyChangeListener(new java.beans.PropertyChangeListener() {

            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                String propertyName = evt.getPropertyName();
                if ("started".equals(propertyName)) {
                    // The busy animation is restarted at frame 0 only when it is not already
                    // running, so a second task that starts while one is running does not make the
                    // animation jump.
                    if (!busyIconTimer.isRunning()) {
                        statusAnimationLabel.setIcon(busyIcons[0]);
                        busyIconIndex = 0;
                        busyIconTimer.start();
                    }
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(true);
                } else if ("done".equals(propertyName)) {
                    busyIconTimer.stop();
                    statusAnimationLabel.setIcon(idleIcon);
                    progressBar.setVisible(false);
                    progressBar.setValue(0);
                } else if ("message".equals(propertyName)) {
                    String text = (String) (evt.getNewValue());
                    statusMessageLabel.setText((text == null) ? "" : text);
                    messageTimer.restart();
                } else if ("progress".equals(propertyName)) {
                    // The new value is unboxed from an Integer, so a progress event with a null
                    // value would throw here.
                    int value = (Integer) (evt.getNewValue());
                    progressBar.setVisible(true);
                    progressBar.setIndeterminate(false);
                    progressBar.setValue(value);
                }
            }
        });

        // Embedded shell explorer that shows the opened document
        jPanelShell.add(shellExplorer, BorderLayout.CENTER);

        shellExplorer.addShellExplorerListener(new ShellExplorerListener() {

            // When a signature file was just opened, the title shows that file's name instead of
            // the extracted copy that the explorer actually loaded. Resetting fArchivoFirma to
            // null afterwards makes later page loads, such as navigation inside the explorer, show
            // only their location.
            public void documentComplete(ShellExplorerDocumentCompleteEvent e) {
                if (fArchivoFirma != null) {
                    statusMessageLabel.setText("Documento abierto: " + fArchivoFirma);
                    String titApp = Application.getInstance(VerificadorVisorAyuntamientoValenciaApp.class).getContext().getResourceMap().getString("Application.title", "");
                    jFrame.setTitle(UtilVisor.getNombreFile(fArchivoFirma) + " - " + titApp);
                    fArchivoFirma = null;
                } else {
                    statusMessageLabel.setText("Documento abierto: " + e.getLocation());
                }
            }
        });

        // Keeps co-signing and copy generation disabled until a verification succeeds; this must
        // run before any file is opened.
        deshabilitaMultifirma();
        try {
            // This may show a modal update dialog before the main window appears, because it runs
            // inside the constructor.
            verificarCargarListaUE();
            if (rutaZsig == null) {
                try {
                    UtilVisor uv = new UtilVisor();
                    // The bundled start PDF is copied into the user directory and then loaded by
                    // its absolute path, since the shell explorer loads a path on disk.
                    String rutaDisco = uv.copiarRecursoDirUsuario("PDFInicial.pdf");
                    abrirArchivoAbsoluto(rutaDisco);
                } catch (Throwable e) {
                    statusMessageLabel.setText("Error cargando página inicial: " + e.getMessage());
                }
            } else {
                // A path passed in at startup goes through the same verification as the Verify
                // action, so on failure the user sees the error dialog and the trees stay empty.
                verificarArchivoFirma(rutaZsig);
            }
        } catch (Throwable e) {
            // Any failure in the startup load only puts a message in the status bar and does not
            // stop the window from opening.
            statusMessageLabel.setText("Error abriendo URL: " + e.getMessage());
        }



        // Hides every visible entry point for signing: jMenuItem1 (AcFirmar), jMenuItem3
        // (AcFirmarBES), jMenuItem4 (AcMultifirmar), the jMenu3 submenu with the PDF signing
        // items, and the jBFirmar button. Verify, the copy action, configuration, about and quit
        // stay visible, and the hidden actions stay in the action map.
        jMenu3.setVisible(false);
        jSeparator1.setVisible(false);
        jSeparator4.setVisible(false);
        jMenuItem4.setVisible(false);
        jMenuItem3.setVisible(false);
        jMenuItem1.setVisible(false);
        jBFirmar.setVisible(false);


    }

    /**
     * Releases the native component behind the shell explorer; nothing in this class calls it, so
     * whoever owns the view must call it when closing.
     */
    public void finalizar() {
        shellExplorer.disposeNativePeer();
    }

    /**
     * Maximizes the window and puts the split divider at one fifth of the screen width, for
     * example 1920 / 5 = 384 pixels, then selects the first tab, which holds the simplified tree.
     */
    public void ajustaArbol() {
        getFrame().setExtendedState(JFrame.MAXIMIZED_BOTH);
        jSplitPane1.setDividerLocation(Toolkit.getDefaultToolkit().getScreenSize().width / 5);
        jTabbedPane1.setSelectedIndex(0);
    }

    /**
     * The about box is built once on first use and the same dialog is reused on later calls.
     */
    @Action
    public void showAboutBox() {
        if (aboutBox == null) {
            JFrame mainFrame = VerificadorVisorAyuntamientoValenciaApp.getApplication().getMainFrame();
            aboutBox = new VerificadorVisorAyuntamientoValenciaAboutBox(mainFrame);
            aboutBox.setLocationRelativeTo(mainFrame);
        }
        VerificadorVisorAyuntamientoValenciaApp.getApplication().show(aboutBox);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        mainPanel = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        jToolBar1 = new javax.swing.JToolBar();
        jBFirmar = new javax.swing.JButton();
        jBVerificar = new javax.swing.JButton();
        jBMultifirma = new javax.swing.JButton();
        jSplitPane1 = new javax.swing.JSplitPane();
        jPanelShell = new javax.swing.JPanel();
        jTabbedPane1 = new javax.swing.JTabbedPane();
        jScrollPane1 = new javax.swing.JScrollPane();
        jArbolSimple = new javax.swing.JTree();
        jScrollPane2 = new javax.swing.JScrollPane();
        jArbolF = new javax.swing.JTree();
        menuBar = new javax.swing.JMenuBar();
        javax.swing.JMenu fileMenu = new javax.swing.JMenu();
        jMenuItem1 = new javax.swing.JMenuItem();
        jMenuItem3 = new javax.swing.JMenuItem();
        jMenuItem2 = new javax.swing.JMenuItem();
        jMenuItem5 = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JSeparator();
        jMenuItem4 = new javax.swing.JMenuItem();
        jSeparator4 = new javax.swing.JSeparator();
        jMenu3 = new javax.swing.JMenu();
        jMenuItem7 = new javax.swing.JMenuItem();
        jMenuItem8 = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JSeparator();
        javax.swing.JMenuItem exitMenuItem = new javax.swing.JMenuItem();
        javax.swing.JMenu helpMenu = new javax.swing.JMenu();
        jMenuItem6 = new javax.swing.JMenuItem();
        jSeparator3 = new javax.swing.JSeparator();
        javax.swing.JMenuItem aboutMenuItem = new javax.swing.JMenuItem();
        statusPanel = new javax.swing.JPanel();
        javax.swing.JSeparator statusPanelSeparator = new javax.swing.JSeparator();
        statusMessageLabel = new javax.swing.JLabel();
        statusAnimationLabel = new javax.swing.JLabel();
        progressBar = new javax.swing.JProgressBar();
        jMenuBar1 = new javax.swing.JMenuBar();
        jMenu1 = new javax.swing.JMenu();
        jMenu2 = new javax.swing.JMenu();

        mainPanel.setName("mainPanel"); // NOI18N
        mainPanel.setLayout(new java.awt.BorderLayout());

        jPanel1.setName("jPanel1"); // NOI18N
        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        jToolBar1.setRollover(true);
        jToolBar1.setName("jToolBar1"); // NOI18N

        // Each @Action method in this class is found in this map by its method name, so renaming
        // AcFirmar, AcVerificar or the others breaks the menu and toolbar bindings set up below.
        javax.swing.ActionMap actionMap = org.jdesktop.application.Application.getInstance(com.zenvizo.xades.verificador.VerificadorVisorAyuntamientoValenciaApp.class).getContext().getActionMap(VerificadorVisorAyuntamientoValenciaView.class, this);
        jBFirmar.setAction(actionMap.get("AcFirmar")); // NOI18N
        org.jdesktop.application.ResourceMap resourceMap = org.jdesktop.application.Application.getInstance(com.zenvizo.xades.verificador.VerificadorVisorAyuntamientoValenciaApp.class).getContext().getResourceMap(VerificadorVisorAyuntamientoValenciaView.class);
        jBFirmar.setText(resourceMap.getString("jBFirmar.text")); // NOI18N
        jBFirmar.setFocusable(false);
        jBFirmar.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jBFirmar.setName("jBFirmar"); // NOI18N
        jBFirmar.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(jBFirmar);

        jBVerificar.setAction(actionMap.get("AcVerificar")); // NOI18N
        jBVerificar.setText(resourceMap.getString("jBVerificar.text")); // NOI18N
        jBVerificar.setFocusable(false);
        jBVerificar.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jBVerificar.setName("jBVerificar"); // NOI18N
        jBVerificar.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(jBVerificar);

        // Although this button is named for co-signing, it is bound to AcJustificante, the
        // copy-generation action, and it stays visible.
        jBMultifirma.setAction(actionMap.get("AcJustificante")); // NOI18N
        jBMultifirma.setFocusable(false);
        jBMultifirma.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jBMultifirma.setName("jBMultifirma"); // NOI18N
        jBMultifirma.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar1.add(jBMultifirma);

        jPanel1.add(jToolBar1);

        mainPanel.add(jPanel1, java.awt.BorderLayout.PAGE_START);

        jSplitPane1.setName("jSplitPane1"); // NOI18N

        jPanelShell.setName("jPanelShell"); // NOI18N
        jPanelShell.setLayout(new java.awt.BorderLayout());
        jSplitPane1.setRightComponent(jPanelShell);

        jTabbedPane1.setName("jTabbedPane1"); // NOI18N

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        jArbolSimple.setName("jArbolSimple"); // NOI18N
        jArbolSimple.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jArbolSimpleMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jArbolSimple);

        jTabbedPane1.addTab(resourceMap.getString("jScrollPane1.TabConstraints.tabTitle"), jScrollPane1); // NOI18N

        jScrollPane2.setName("jScrollPane2"); // NOI18N

        // This sample model is replaced as soon as the constructor calls iniciaArbol.
        javax.swing.tree.DefaultMutableTreeNode treeNode1 = new javax.swing.tree.DefaultMutableTreeNode("JTree");
        javax.swing.tree.DefaultMutableTreeNode treeNode2 = new javax.swing.tree.DefaultMutableTreeNode("food");
        javax.swing.tree.DefaultMutableTreeNode treeNode3 = new javax.swing.tree.DefaultMutableTreeNode("hot dogs");
        treeNode2.add(treeNode3);
        treeNode1.add(treeNode2);
        jArbolF.setModel(new javax.swing.tree.DefaultTreeModel(treeNode1));
        jArbolF.setName("jArbolF"); // NOI18N
        jArbolF.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jArbolFMouseClicked(evt);
            }
        });
        jScrollPane2.setViewportView(jArbolF);

        jTabbedPane1.addTab(resourceMap.getString("jScrollPane2.TabConstraints.tabTitle"), jScrollPane2); // NOI18N

        jSplitPane1.setLeftComponent(jTabbedPane1);

        mainPanel.add(jSplitPane1, java.awt.BorderLayout.CENTER);

        menuBar.setName("menuBar"); // NOI18N

        fileMenu.setText(resourceMap.getString("fileMenu.text")); // NOI18N
        fileMenu.setName("fileMenu"); // NOI18N

        jMenuItem1.setAction(actionMap.get("AcFirmar")); // NOI18N
        jMenuItem1.setText(resourceMap.getString("jMenuItem1.text")); // NOI18N
        jMenuItem1.setName("jMenuItem1"); // NOI18N
        fileMenu.add(jMenuItem1);

        jMenuItem3.setAction(actionMap.get("AcFirmarBES")); // NOI18N
        jMenuItem3.setName("jMenuItem3"); // NOI18N
        fileMenu.add(jMenuItem3);

        jMenuItem2.setAction(actionMap.get("AcVerificar")); // NOI18N
        jMenuItem2.setName("jMenuItem2"); // NOI18N
        fileMenu.add(jMenuItem2);

        jMenuItem5.setAction(actionMap.get("AcJustificante")); // NOI18N
        jMenuItem5.setName("jMenuItem5"); // NOI18N
        fileMenu.add(jMenuItem5);

        jSeparator2.setName("jSeparator2"); // NOI18N
        fileMenu.add(jSeparator2);

        jMenuItem4.setAction(actionMap.get("AcMultifirmar")); // NOI18N
        jMenuItem4.setName("jMenuItem4"); // NOI18N
        fileMenu.add(jMenuItem4);

        jSeparator4.setName("jSeparator4"); // NOI18N
        fileMenu.add(jSeparator4);

        jMenu3.setText(resourceMap.getString("jMenu3.text")); // NOI18N
        jMenu3.setToolTipText(resourceMap.getString("jMenu3.toolTipText")); // NOI18N
        jMenu3.setName("jMenu3"); // NOI18N

        jMenuItem7.setAction(actionMap.get("AcFirmarPDF")); // NOI18N
        jMenuItem7.setName("jMenuItem7"); // NOI18N
        jMenu3.add(jMenuItem7);

        jMenuItem8.setAction(actionMap.get("AcFirmarPDFCert")); // NOI18N
        jMenuItem8.setName("jMenuItem8"); // NOI18N
        jMenu3.add(jMenuItem8);

        fileMenu.add(jMenu3);

        jSeparator1.setName("jSeparator1"); // NOI18N
        fileMenu.add(jSeparator1);

        exitMenuItem.setAction(actionMap.get("quit")); // NOI18N
        exitMenuItem.setName("exitMenuItem"); // NOI18N
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        helpMenu.setText(resourceMap.getString("helpMenu.text")); // NOI18N
        helpMenu.setName("helpMenu"); // NOI18N

        jMenuItem6.setAction(actionMap.get("AcEditarConfig")); // NOI18N
        jMenuItem6.setName("jMenuItem6"); // NOI18N
        helpMenu.add(jMenuItem6);

        jSeparator3.setName("jSeparator3"); // NOI18N
        helpMenu.add(jSeparator3);

        aboutMenuItem.setAction(actionMap.get("showAboutBox")); // NOI18N
        aboutMenuItem.setName("aboutMenuItem"); // NOI18N
        helpMenu.add(aboutMenuItem);

        menuBar.add(helpMenu);

        statusPanel.setName("statusPanel"); // NOI18N

        statusPanelSeparator.setName("statusPanelSeparator"); // NOI18N

        statusMessageLabel.setText(resourceMap.getString("statusMessageLabel.text")); // NOI18N
        statusMessageLabel.setName("statusMessageLabel"); // NOI18N

        statusAnimationLabel.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);
        statusAnimationLabel.setName("statusAnimationLabel"); // NOI18N

        progressBar.setName("progressBar"); // NOI18N

        javax.swing.GroupLayout statusPanelLayout = new javax.swing.GroupLayout(statusPanel);
        statusPanel.setLayout(statusPanelLayout);
        statusPanelLayout.setHorizontalGroup(
            statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(statusPanelSeparator, javax.swing.GroupLayout.DEFAULT_SIZE, 729, Short.MAX_VALUE)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(statusMessageLabel)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 462, Short.MAX_VALUE)
                .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(statusAnimationLabel)
                .addContainerGap())
        );
        statusPanelLayout.setVerticalGroup(
            statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(statusPanelLayout.createSequentialGroup()
                .addComponent(statusPanelSeparator, javax.swing.GroupLayout.PREFERRED_SIZE, 2, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(statusPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(statusMessageLabel)
                    .addComponent(statusAnimationLabel)
                    .addComponent(progressBar, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(3, 3, 3))
        );

        jMenuBar1.setName("jMenuBar1"); // NOI18N

        jMenu1.setText(resourceMap.getString("jMenu1.text")); // NOI18N
        jMenu1.setName("jMenu1"); // NOI18N
        jMenuBar1.add(jMenu1);

        jMenu2.setText(resourceMap.getString("jMenu2.text")); // NOI18N
        jMenu2.setName("jMenu2"); // NOI18N
        jMenuBar1.add(jMenu2);

        setComponent(mainPanel);
        setMenuBar(menuBar);
        setStatusBar(statusPanel);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Only the first element below the root of the selected path is examined, so a double click
     * anywhere in a branch (root, then signer, then detail) opens the certificate held by the
     * signer-level node. Nothing happens when that node's objeto is not an X509Certificate, and
     * any exception is shown as an error dialog.
     */
    private void abrirInfoCertificadoArbol(TreePath tph) {
        try {
            if (tph == null) {
                return;
            }

            Object[] objs = tph.getPath();
            if (objs.length >= 2) {
                Object value = objs[1];
                if (value instanceof DefaultMutableTreeNode) {
                    DefaultMutableTreeNode nm = (DefaultMutableTreeNode) value;
                    if (nm.getUserObject() instanceof NodoInformeValidacion) {
                        NodoInformeValidacion n = (NodoInformeValidacion) nm.getUserObject();

                        Object obj = n.objeto;
                        if (obj instanceof X509Certificate) {
                            DInfoCertificados.abrirCert(getFrame(), (X509Certificate) obj);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            utilFirma.dialogoError(getFrame(), "Error obteniendo información del certificado: " + e.getMessage());
        }
    }

    private void jArbolFMouseClicked(MouseEvent evt) {
        // Uses the current selection rather than the clicked point; the first click of a double
        // click has already selected the row.
        if (evt.getClickCount() == 2) {
            TreePath tph = jArbolF.getSelectionPath();
            abrirInfoCertificadoArbol(tph);
        }
    }

    private void jArbolSimpleMouseClicked(MouseEvent evt) {
        if (evt.getClickCount() == 2) {
            TreePath tph = jArbolSimple.getSelectionPath();
            abrirInfoCertificadoArbol(tph);
        }
    }

    /**
     * Reloads the configuration each time so that changes saved elsewhere are seen. When
     * remembering is off or no folder is stored, dir stays null and JFileChooser falls back to the
     * user's default directory.
     */
    private void preFileChooser(javax.swing.JFileChooser fc) {
        File dir = null;
        ConfigVisor.get().carga();
        if (ConfigVisor.get().isDirectorio()) {
            String sDir = ConfigVisor.get().get("ultimoDirectorio");
            if (sDir != null && !sDir.equals("")) {
                try {
                    dir = new File(sDir);
                } catch (Exception ex) {
                }
            }
        }
        fc.setCurrentDirectory(dir);
    }

    /**
     * Same as preFileChooser, but it uses the separate copy-folder setting and the
     * ultimoDirectorioCopia key, so generated copies remember their own folder.
     */
    private void preFileChooserCopia(javax.swing.JFileChooser fc) {
        File dir = null;
        ConfigVisor.get().carga();
        if (ConfigVisor.get().isDirectorioCopia()) {
            String sDir = ConfigVisor.get().get("ultimoDirectorioCopia");
            if (sDir != null && !sDir.equals("")) {
                try {
                    dir = new File(sDir);
                } catch (Exception ex) {
                }
            }
        }
        fc.setCurrentDirectory(dir);
    }

    /**
     * Stores the chosen file's full path, not its folder. This still works because
     * JFileChooser.setCurrentDirectory opens the parent when given a file, so choosing
     * C:\docs\a.zsig makes the next chooser open in C:\docs.
     */
    private void postFileChooser(javax.swing.JFileChooser fc) {
        File dir = fc.getSelectedFile();
        if (dir != null) {
            if (ConfigVisor.get().isDirectorio()) {
                ConfigVisor.get().put("ultimoDirectorio", dir.getAbsolutePath());
                ConfigVisor.get().guarda();
            }
        }
    }

    /**
     * The copy-folder counterpart of postFileChooser; it only stores the path when the copy-folder
     * setting is enabled.
     */
    private void postFileChooserCopia(javax.swing.JFileChooser fc) {
        File dir = fc.getSelectedFile();
        if (dir != null) {
            if (ConfigVisor.get().isDirectorioCopia()) {
                ConfigVisor.get().put("ultimoDirectorioCopia", dir.getAbsolutePath());
                ConfigVisor.get().guarda();
            }
        }
    }

    /**
     * Builds a fresh signing context for each operation, with a fixed time-stamp service, the
     * default trusted certificates and, when configured, the certificate list from the cached zip.
     * A failure loading that list only shows an advisory dialog, and the context is returned with
     * the defaults alone.
     */
    private GlobalFirma getGlobalFirma() throws Exception {
        // cargo certificados de la firma
        GlobalFirma gFirma = new GlobalFirma("http://tss.accv.es:8318/tsa");
        gFirma.cargaCertificadosDefecto();
        ConfigVisor cv = ConfigVisor.get();
        if (cv.isConsultarListaUECerts()) {
            try {
                gFirma.cargaCertificadosLista(cv.rutaCacheZip);
            } catch (Exception ex) {
                UtilApp.dialogoInfo(getFrame(),
                        "Error cargando certificados de confianza de la UE. Se recomienda refrescar la lista en 'Ayuda->Configuración'.");
                System.out.println("Error: " + ex.getMessage());
            }
        }
        return gFirma;
    }

    /**
     * Flow: choose a file, then choose roles, then choose a certificate, then write the data path
     * plus .zsig, then offer to verify it. Choosing a file whose name ends in zsig, in any case,
     * skips signing and goes to verification followed by co-signing instead. Cancelling the
     * chooser or the roles dialog returns silently, while cancelling the certificate dialog shows
     * an error.
     */
    @Action
    public void AcFirmar() {
        // Despliega un cuadro de diálogo que permita elegir los archivos a firmar
        int alias = -1;
        String hashCert = "";
        String almacen = "";
        char claveAlmacen[] = "".toCharArray();
        String rutaArchivoDatos = "", rutaArchivoFirma = "";

        try {
            GlobalFirma gFirma = getGlobalFirma();

            // archivo a firmar
            JFileChooser fileChooser = new JFileChooser();
            preFileChooser(fileChooser);
            if (fileChooser.showDialog(getComponent(), "Seleccionar archivo a firmar") == JFileChooser.APPROVE_OPTION) {
                rutaArchivoDatos = fileChooser.getSelectedFile().getAbsolutePath();
            } else {
                return;
            }

            // The last folder is saved only after the user has approved a file; a cancelled
            // chooser changes nothing.
            postFileChooser(fileChooser);

            if (rutaArchivoDatos.toLowerCase().endsWith("zsig")) {
                verificarArchivoFirma(rutaArchivoDatos);
                // arCargadoRutaZsig is non-null only when verificarArchivoFirma reached
                // habilitaMultifirma; a failed verification nulls it, so co-signing is offered
                // only for a file that verified.
                if (arCargadoRutaZsig != null) {
                    AcMultifirmar();
                }
                return;
            }
            // Lista de roles

            String roles[] = {""};
            DEditarRolesSimple rolesDialog = new DEditarRolesSimple(getFrame(), true, roles);
            rolesDialog.setVisible(true);
            int status = rolesDialog.getReturnStatus();
            if (status != DEditarRolesSimple.RET_OK) {
                return;
            }

            roles = rolesDialog.getRoles();

            // The store flags and the validity filter come from configuration, and the issuer and
            // subject filters each hold a single empty string.
            boolean[] almacenes = ConfigVisor.get().getAlmacenes();
            String[] filtrosEmisor = {""};
            String[] filtrosSujeto = {""};
            DSeleccionCertificadoList selCertDialog = new DSeleccionCertificadoList(getFrame(), true, gFirma, almacenes, true, ConfigVisor.get().getAlmacenFiltraVal(), true, filtrosEmisor, filtrosSujeto, true);
            selCertDialog.setVisible(true);
            status = selCertDialog.getReturnStatus();

            if (status == DSeleccionCertificadoList.RET_OK) {
                alias = selCertDialog.getAliasCertificado();
                hashCert = selCertDialog.getHashCertificado();
                almacen = selCertDialog.getAlmacenCertificado();
                claveAlmacen = selCertDialog.getClaveAlmacen();
            } else {
                throw new Exception("Debe seleccionar un certificado.");
            }
            if ("".equals(alias)) {
                throw new Exception("Seleccione un certificado para firmar.");
            }

            // Ruta y nombre de la firma a generar
            FileOutputStream fosFirma = null;
            // For example, C:\docs\a.pdf produces C:\docs\a.pdf.zsig. FileOutputStream empties any
            // existing file with that name before signing starts, and the finally block closes the
            // stream even when signing throws.
            rutaArchivoFirma = rutaArchivoDatos + ".zsig";
            try {
                // Genera zsig
                fosFirma = new FileOutputStream(rutaArchivoFirma);
                FirmaZenvizoXadesValide firmaZenvizoXades = new FirmaZenvizoXadesValide(iIdioma, iPais, gFirma, false, false);
                firmaZenvizoXades.firmarLTZsig(alias, hashCert, almacen, claveAlmacen, rutaArchivoDatos, null, roles, fosFirma);
            } finally {
                if (fosFirma != null) {
                    fosFirma.close();
                }
            }

        } catch (Throwable e) {
            utilFirma.dialogoError(getFrame(), "Error firmando: " + e.getMessage());
            return;
        }

        // Reached only when signing succeeded, because every failure above returns from the catch
        // block.
        if (UtilFirma.dialogoAceptarCancelar(getFrame(), "¿Desea verificar la firma generada en: " + rutaArchivoFirma + "?", "Archivo firmado") == JOptionPane.OK_OPTION) {
            verificarArchivoFirma(rutaArchivoFirma);
        }

    }

    /**
     * Asks to refresh the trusted-list cache when the zip is missing or older than seven days,
     * that is 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, which still fits in an int. If the user
     * declines, the stale or missing cache stays, and getGlobalFirma may later report that it
     * failed to load.
     */
    public void verificarCargarListaUE() {
        try {
            ConfigVisor cv = ConfigVisor.get();
            if (cv.isConsultarListaUECerts()) {
                boolean preguntaCargaLista = true;
                File fCacheZip = new File(cv.rutaCacheZip);
                if (fCacheZip.exists() && (System.currentTimeMillis() < (fCacheZip.lastModified() + (1000 * 60 * 60 * 24 * 7)))) {
                    preguntaCargaLista = false;
                }
                if (preguntaCargaLista) {
                    int result = UtilApp.dialogoAceptarCancelar(getFrame(), "La lista de certificados de confianza de VisorFirma necesita actualizarse.\nPulse 'Aceptar' para iniciar ya la actualización (tiempo aproximado: 1 min)", "Actualizar lista de certificados de confianza");
                    if (result == JOptionPane.OK_OPTION) {
                        DActuConfianzasUE dialog = new DActuConfianzasUE(getFrame(), true);
                        dialog.setVisible(true);
                    }
                }
            }
        } catch (Exception ex) {
            UtilApp.dialogoError(getFrame(), "Error comprobando listas de confianza: " + ex.getMessage());
        }

    }

    /**
     * Dispatches on the lowercased extension. For .zsig and .esig, part 1 extracts the container
     * into a new unique folder and returns the data file name, the extracted data is shown, and
     * part 2 builds the report. A .pdf is shown as it is and verified directly. Then the file hash
     * is added to the report, the three paths are stored for co-signing and copying, and the trees
     * are drawn. Any failure shows a dialog and disables both actions.
     */
    public void verificarArchivoFirma(String rutaArchivoFirma) {
        try {
            // Clearing the trees first means a failed verification leaves empty trees and no
            // report, rather than the previous file's result.
            iniciaArbol();
            arbolModel.reload();
            arbolModelSimple.reload();
            GlobalFirma gFirma = getGlobalFirma();
            String sDatos = "";
            String sArchivoZsig = rutaArchivoFirma;
            NodoInformeValidacion niv = null;
            FileInputStream fisZsig = null;
            String directorio_unico = UtilVisor.crearDirectorioUnico();
            // These checks include the dot, unlike the suffix test in AcVerificar, so a name such
            // as datoszsig reaches the final else and fails as an unsupported type.
            if (rutaArchivoFirma.toLowerCase().endsWith(".zsig")) {
                FirmaZenvizoXadesValide firmaZenvizoXades = new FirmaZenvizoXadesValide(iIdioma, iPais, gFirma, false, false);

                // extraigo archivos de zsig
                try {
                    fisZsig = new FileInputStream(sArchivoZsig);
                    sDatos = firmaZenvizoXades.verificarZSIGParte1(fisZsig, directorio_unico);
                } finally {
                    if (fisZsig != null) {
                        fisZsig.close();
                    }
                }

                // Set before loading so that the documentComplete listener titles the window with
                // the signature file and not with the temporary copy.
                fArchivoFirma = rutaArchivoFirma;
                abrirArchivoUnico(directorio_unico + File.separator + sDatos);
                // The report is built after abrirArchivoUnico has run, because that call resets
                // the trees and ultimoInformeValidacion through iniciaArbol.
                niv = firmaZenvizoXades.informeVerificarZSIGParte2(sDatos, directorio_unico);

                // Only when the configuration asks for it and the extracted data is a PDF. A
                // failure while merging the PDF's own signatures shows a dialog, but the container
                // report is still drawn.
                if (ConfigVisor.get().isVerificarPDFdentroZSIGSN() && sDatos.toLowerCase().endsWith(".pdf")) {
                    // Verifica las firmas del PDF y las añade en el informe principal.
                    FirmaZenvizoPades firmaZenvizoPades = new FirmaZenvizoPades(iIdioma, iPais, gFirma, false, false);
                    FirmaZenvizoVerificaComun verifica = new FirmaZenvizoVerificaComun(firmaZenvizoPades);
                    try {
                        NodoInformeValidacion nivPDF = verifica.informeVerificar(directorio_unico + File.separator + sDatos, null);
                        verifica.fusionaInformesValidacion(niv, nivPDF);
                    } catch (Exception ex) {
                        UtilApp.dialogoError(getFrame(), "Error añadiendo las firmas del PDF dentro del ZSIG al informe principal de firmas: " + ex.getMessage());
                    }
                }

            } else if (rutaArchivoFirma.toLowerCase().endsWith(".pdf")) {
                FirmaZenvizoPades firmaZenvizoPades = new FirmaZenvizoPades(iIdioma, iPais, gFirma, false, false);
                FirmaZenvizoVerificaComun verifica = new FirmaZenvizoVerificaComun(firmaZenvizoPades);
                fArchivoFirma = rutaArchivoFirma;
                abrirArchivoAbsoluto(rutaArchivoFirma);
                niv = verifica.informeVerificar(rutaArchivoFirma, null);

            } else if (rutaArchivoFirma.toLowerCase().endsWith(".esig")) {
                FirmaZenvizoXadesEsig firmaZenvizoXadesEsig = new FirmaZenvizoXadesEsig(iIdioma, iPais, gFirma);
                // extraigo archivos de esig
                try {
                    fisZsig = new FileInputStream(sArchivoZsig);
                    sDatos = firmaZenvizoXadesEsig.verificarESIGParte1(fisZsig, directorio_unico);
                } finally {
                    if (fisZsig != null) {
                        fisZsig.close();
                    }
                }
                fArchivoFirma = rutaArchivoFirma;
                abrirArchivoUnico(directorio_unico + File.separator + sDatos);
                niv = firmaZenvizoXadesEsig.informeVerificarESIGParte2(sDatos, directorio_unico);
            } else {
                throw new Exception("Tipo de archivo no soportado.");
            }
            // The hash is taken over the signature file itself, then split into groups of 4 for
            // display and wrapped in an HTML label that is added to the report.
            String sHash = utilFirma.calculaHashVisorArchivo(rutaArchivoFirma);
            sHash = PdfUtil.formatearCadenaEspacios(sHash, 4);
            String hashHTML = "<html>Id. documento: <font face=\"Verdana,Monospaced\"><b>" + sHash + "</b></font></html>";
            UtilInforme.incluirHashInforme(niv, hashHTML);
            // For .zsig and .esig the three paths are the container, the extracted firma.xml and
            // the extracted data; for a PDF all three are the same PDF path. AcMultifirmar and
            // AcJustificante read these paths later.
            if (rutaArchivoFirma.toLowerCase().endsWith(".zsig")) {
                habilitaMultifirma(rutaArchivoFirma, directorio_unico + File.separator + "firma.xml", directorio_unico + File.separator + sDatos);
            } else if (rutaArchivoFirma.toLowerCase().endsWith(".pdf")) {
                habilitaMultifirma(rutaArchivoFirma, rutaArchivoFirma, rutaArchivoFirma);
            } else if (rutaArchivoFirma.toLowerCase().endsWith(".esig")) {
                habilitaMultifirma(rutaArchivoFirma, directorio_unico + File.separator + "firma.xml", directorio_unico + File.separator + sDatos);
            }

            // The trees are drawn last, so a failure in any earlier step leaves them empty.
            dibujaArbolInforme(niv);
            arbolModel.reload();
            arbolModelSimple.reload();

        } catch (Throwable e) {
            utilFirma.dialogoError(getFrame(), "Error verificando archivo: " + rutaArchivoFirma + " " + e.getMessage());
            deshabilitaMultifirma();
        }
    }

    @Action
    public void AcVerificar() {

        // The filter is added as an extra choice, so the chooser can still select other files;
        // those files are only displayed, with no report and with co-signing and copying disabled.
        String rutaArchivoFirma = "";
        JFileChooser fileopen = new JFileChooser();
        preFileChooser(fileopen);
        FileFilter filter1 = new ExtensionFileFilter("Archivos: *.zsig, *.pdf, *.esig", new String[]{"zsig", "pdf", "esig"});
        fileopen.addChoosableFileFilter(filter1);
        int ret = fileopen.showDialog(getComponent(), "Seleccionar archivo a verificar");
        if (ret == JFileChooser.APPROVE_OPTION) {
            rutaArchivoFirma = fileopen.getSelectedFile().getAbsolutePath();
            postFileChooser(fileopen);
            // This test has no dot, while verificarArchivoFirma checks with the dot.
            if (rutaArchivoFirma.toLowerCase().endsWith("zsig") || rutaArchivoFirma.toLowerCase().endsWith("pdf") || rutaArchivoFirma.toLowerCase().endsWith("esig")) {
                verificarArchivoFirma(rutaArchivoFirma);
            } else {
                try {
                    deshabilitaMultifirma();
                    abrirArchivoUnico(rutaArchivoFirma);
                } catch (Throwable e) {
                    utilFirma.dialogoError(getFrame(), "Error abriendo documento: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Returns a new, empty root labelled Firmas, used for blank trees and as the fallback for the
     * simplified report.
     */
    private NodoInformeValidacion obNivRaiz() {
        return new NodoInformeValidacion(NodoInformeValidacion.INFORMACION, "raiz", "Firmas");

    }

    /**
     * Both models start with the same root node instance, which is safe only because nothing is
     * added to it; dibujaArbolInforme later replaces both models with separate roots. Clearing
     * ultimoInformeValidacion here is what makes AcJustificante and the simplified tree see no
     * report after a reset.
     */
    public void iniciaArbol() {
        jArbolF.setCellRenderer(new InformeVerificacionTreeCellRenderer());
        jArbolSimple.setCellRenderer(new InformeVerificacionTreeCellRenderer());
        DefaultMutableTreeNode nRaiz = new DefaultMutableTreeNode(obNivRaiz());
        arbolModel = new DefaultTreeModel(nRaiz);
        jArbolF.setModel(arbolModel);

        arbolModelSimple = new DefaultTreeModel(nRaiz);
        jArbolSimple.setModel(arbolModelSimple);

        ultimoInformeValidacion = null;
    }

    /**
     * Expansion is queued on the event thread so that it runs after the setModel call that
     * preceded it has been handled.
     */
    private void expandTree(final JTree tree) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                TreeNode root = (TreeNode) tree.getModel().getRoot();
                expandAll(tree, new TreePath(root));
            }
        });
    }

    /**
     * Depth first: all descendants are visited before expandPath is called on the parent, so every
     * branch ends up open. JTree ignores expandPath on leaves, so visiting leaves has no effect.
     */
    private void expandAll(JTree tree, TreePath parent) {
        TreeNode node = (TreeNode) parent.getLastPathComponent();
        if (node.getChildCount() >= 0) {
            for (Enumeration e = node.children(); e.hasMoreElements();) {
                TreeNode n = (TreeNode) e.nextElement();
                TreePath path = parent.pathByAddingChild(n);
                expandAll(tree, path);
            }
        }
        tree.expandPath(parent);
    }

    /**
     * The report must be stored in ultimoInformeValidacion before generaInfoArbolSimplificado
     * runs, because that method reads the field and not the argument. Only the simplified tree is
     * expanded; the full tree opens collapsed.
     */
    public void dibujaArbolInforme(NodoInformeValidacion niv) {

        ultimoInformeValidacion = niv;
        DefaultMutableTreeNode raiz = new DefaultMutableTreeNode(niv);
        //paso 2 dibujar recursivamente el arbol
        dibujaArbolInformeRec(niv, raiz, 0);
        //paso 3 cargar el arbol en jTree
        arbolModel = new DefaultTreeModel(raiz);
        jArbolF.setModel(arbolModel);

        //paso 1 obtener el arbol simplificado
        NodoInformeValidacion nivSimple = generaInfoArbolSimplificado();
        //paso 2 dibujar recursivamente el arbol
        DefaultMutableTreeNode raizSimple = new DefaultMutableTreeNode(nivSimple);
        dibujaArbolInformeRec(nivSimple, raizSimple, 0);
        //paso 3 cargar el arbol en jTree
        arbolModelSimple = new DefaultTreeModel(raizSimple);
        jArbolSimple.setModel(arbolModelSimple);
        //paso 4 expandir el arbol
        expandTree(jArbolSimple);

    }

    /**
     * Mirrors the report's children into Swing tree nodes, so the tree has the same shape and
     * depth as the report; each tree node carries the report node as its user object, and the
     * renderer and certificate lookup read that object.
     */
    public void dibujaArbolInformeRec(NodoInformeValidacion niv, DefaultMutableTreeNode dmt, int nivel) {
        for (int i = 0; i < niv.hijosSize(); i++) {
            DefaultMutableTreeNode hijo = new DefaultMutableTreeNode(niv.hijosGet(i));
            dmt.add(hijo);
            dibujaArbolInformeRec(niv.hijosGet(i), hijo, nivel + 1);
        }
    }

    /**
     * Copies the file to a new unique path and shows the copy, so the original is not held open by
     * the explorer. The load runs synchronously on the calling thread, and it also resets the
     * trees and the stored report.
     */
    public void abrirArchivoUnico(String rutaArchivo) throws Exception {
        iniciaArbol();
        String nuevaRutaArchivo = UtilVisor.copiarArchivoARutaUnica(rutaArchivo);
        fArchivo = nuevaRutaArchivo;
        loadPlayerFileRunnable.run();
    }

    /**
     * Shows the file at its own path without copying it; like abrirArchivoUnico, it resets the
     * trees and the stored report.
     */
    public void abrirArchivoAbsoluto(String rutaArchivo) throws Exception {
        iniciaArbol();
        fArchivo = rutaArchivo;
        loadPlayerFileRunnable.run();
    }

    /**
     * Opens any file for display only: co-signing is disabled and no report is drawn.
     */
    @Action
    public void AcAbrir() {
        try {
            JFileChooser fileChooser = new JFileChooser();
            preFileChooser(fileChooser);
            if (fileChooser.showDialog(getComponent(), "Seleccionar archivo") == JFileChooser.APPROVE_OPTION) {
                postFileChooser(fileChooser);
                deshabilitaMultifirma();
                abrirArchivoUnico(fileChooser.getSelectedFile().getAbsolutePath());
            }
        } catch (Throwable e) {
            utilFirma.dialogoError(getFrame(), "Error abriendo documento: " + e.getMessage());
        }
    }

    /**
     * Public entry point for showing a path without verifying it; errors are reported through a
     * dialog instead of being thrown.
     */
    public void abrirRuta(String ruta) {
        try {
            deshabilitaMultifirma();
            abrirArchivoAbsoluto(ruta);
        } catch (Throwable e) {
            utilFirma.dialogoError(getFrame(), "Error abriendo documento: " + e.getMessage());
        }
    }

    /**
     * Together with habilitaMultifirma this keeps a rule: the three paths are non-null exactly
     * when AcMultifirmar and AcJustificante are enabled through this class's own calls.
     */
    public void deshabilitaMultifirma() {
        arCargadoRutaZsig = null;
        arCargadoRutaFirma = null;
        arCargadoRutaDatos = null;
        ActionMap actionMap = Application.getInstance(VerificadorVisorAyuntamientoValenciaApp.class).getContext().getActionMap(VerificadorVisorAyuntamientoValenciaView.class, this);
        actionMap.get("AcMultifirmar").setEnabled(false);
        actionMap.get("AcJustificante").setEnabled(false);
    }

    /**
     * The arguments are, in order, the container to rewrite, the signature file to read and the
     * signed data file.
     */
    public void habilitaMultifirma(String z, String f, String d) {
        arCargadoRutaZsig = z;
        arCargadoRutaFirma = f;
        arCargadoRutaDatos = d;

        ActionMap actionMap = Application.getInstance(VerificadorVisorAyuntamientoValenciaApp.class).getContext().getActionMap(VerificadorVisorAyuntamientoValenciaView.class, this);
        actionMap.get("AcMultifirmar").setEnabled(true);
        actionMap.get("AcJustificante").setEnabled(true);

    }

    /**
     * Adds a signature to the file from the last successful verification. After confirmation it
     * asks for roles and a certificate, backs up the container, rewrites it from the stored
     * signature and data paths, and offers to verify the result. If the user declines the first
     * question, nothing happens.
     */
    @Action
    public void AcMultifirmar() {
        if (UtilFirma.dialogoAceptarCancelar(getFrame(), "¿Desea añadir una firma al documento actual: " + arCargadoRutaZsig + "?", "Multifirma documento") == JOptionPane.OK_OPTION) {
            int alias = -1;
            String hashCert = "";
            String almacen = "";
            char claveAlmacen[] = "".toCharArray();
            String rutaArchivoDatos = "", rutaArchivoZsig = "", rutaArchivoFirma = "", rutaArchivoZsigCopia = "";

            try {
                GlobalFirma gFirma = getGlobalFirma();

                // Lista de roles

                String roles[] = {""};
                DEditarRolesSimple rolesDialog = new DEditarRolesSimple(getFrame(), true, roles);
                rolesDialog.setVisible(true);
                int status = rolesDialog.getReturnStatus();
                // Cancelling the roles dialog returns before any file is touched, so no backup is
                // made and nothing is restored.
                if (status != DEditarRolesSimple.RET_OK) {
                    return;
                }

                roles = rolesDialog.getRoles();

                boolean[] almacenes = ConfigVisor.get().getAlmacenes();
                String[] filtrosEmisor = {""};
                String[] filtrosSujeto = {""};
                DSeleccionCertificadoList selCertDialog = new DSeleccionCertificadoList(getFrame(), true, gFirma, almacenes, true, ConfigVisor.get().getAlmacenFiltraVal(), true, filtrosEmisor, filtrosSujeto, true);
                selCertDialog.setVisible(true);
                status = selCertDialog.getReturnStatus();
                if (status == DSeleccionCertificadoList.RET_OK) {
                    alias = selCertDialog.getAliasCertificado();
                    hashCert = selCertDialog.getHashCertificado();
                    almacen = selCertDialog.getAlmacenCertificado();
                    claveAlmacen = selCertDialog.getClaveAlmacen();
                } else {
                    throw new Exception("Debe seleccionar un certificado.");
                }

                if ("".equals(alias)) {
                    throw new Exception("Seleccione un certificado para firmar.");
                }

                FileOutputStream fosZsig = null;
                FileInputStream fisFirma = null;
                try {
                    rutaArchivoDatos = arCargadoRutaDatos;
                    rutaArchivoZsig = arCargadoRutaZsig;
                    rutaArchivoFirma = arCargadoRutaFirma;
                    // Backs up the current signature file before the FileOutputStream below opens it
                    // for writing, because that FileOutputStream empties the file at once. If signing fails,
                    // the catch block copies this backup back over rutaArchivoZsig.
                    rutaArchivoZsigCopia = UtilVisor.copiarArchivoARutaUnica(rutaArchivoZsig);

                    // Genera zsig
                    FirmaZenvizoXadesValide firmaZenvizoXades = new FirmaZenvizoXadesValide(iIdioma, iPais, gFirma, false, false);
                    // The container is opened for writing before the stored signature file is
                    // opened for reading; both streams are closed in the finally block, even when
                    // signing throws.
                    fosZsig = new FileOutputStream(rutaArchivoZsig);
                    fisFirma = new FileInputStream(rutaArchivoFirma);

                    firmaZenvizoXades.multiFirmarLTZsig(alias, hashCert, almacen, claveAlmacen, rutaArchivoDatos, null, roles, fosZsig, fisFirma);

                } finally {
                    if (fosZsig != null) {
                        fosZsig.close();
                    }
                    if (fisFirma != null) {
                        fisFirma.close();
                    }
                }

            } catch (Throwable e) {
                utilFirma.dialogoError(getFrame(), "Error firmando: " + e.getMessage());
                try {
                    // An empty backup path means the failure came before the backup was made. The
                    // original file was never opened for writing, so there is nothing to restore.
                    if (!"".equals(rutaArchivoZsigCopia)) {
                        UtilFirma.copiarArchivo(rutaArchivoZsigCopia, rutaArchivoZsig);
                    }
                } catch (Throwable e2) {
                    utilFirma.dialogoError(getFrame(), "Error restaurando archivo de firma anterior: " + e2.getMessage());
                }
                return;
            }

            // Reached only after a successful co-sign, because the catch block above returns.
            if (UtilFirma.dialogoAceptarCancelar(getFrame(), "¿Desea verificar la multifirma generada en: " + rutaArchivoZsig + "?", "Archivo firmado") == JOptionPane.OK_OPTION) {
                verificarArchivoFirma(rutaArchivoZsig);
            }

        }
    }

    /**
     * When the issuer CN contains the lowercase marker tested here, in any case, the subject CN is
     * cut before " - NIF:", so NOMBRE APELLIDO - NIF:X becomes NOMBRE APELLIDO; otherwise the
     * subject is returned unchanged. cnEmisor and cnAsunto must not be null.
     */
    public String filtraNifAccvCN(String cnEmisor, String cnAsunto) {
        String ret = cnAsunto;
        if (cnEmisor.toLowerCase().contains("accv")) {
            int i = cnAsunto.indexOf(" - NIF:");
            if (i > -1) {
                ret = cnAsunto.substring(0, i);
            }
        }
        return ret;
    }

    /**
     * Needs a stored report. When there is none, or the extract comes back null, it shows an error
     * dialog and returns an empty Firmas root, so the simplified tab shows only the root.
     */
    public NodoInformeValidacion generaInfoArbolSimplificado() {
        NodoInformeValidacion ret = null;
        try {
            if (ultimoInformeValidacion == null) {
                throw new Exception("No hay informe de validación activo.");
            }
            ret = UtilInforme.obInformeExtractoSimplificado(ultimoInformeValidacion);
            if (ret == null) {
                throw new Exception("No hay datos para informe simplificado.");
            }

        } catch (Throwable e) {
            utilFirma.dialogoError(getFrame(), "Error obteniendo informe simplificado: " + e.getMessage());
            if (ret != null) {
                return ret;
            }
            return obNivRaiz();
        }

        return ret;
    }

    /**
     * Builds an informative PDF copy with a table of signers taken from the last report. The
     * stored data file must be a PDF. The output path defaults to the container path plus .pdf and
     * is either chosen in a save dialog or placed in a new unique folder, depending on
     * configuration. The result is then opened in the desktop's default application.
     */
    @Action
    public void AcJustificante() {
        String rutaArchivoDatos = "", rutaArchivoZsig = "", rutaArchivoJustif = "";
        String cadenas[][] = null;
        try {
            cadenas = new UtilInforme(utilFirma).generaInfoJustificanteArbol3y5(ultimoInformeValidacion);
            if (cadenas == null) {
                throw new Exception("No se ha generado información de tabla de firmas.");
            }
        } catch (Exception e) {
            utilFirma.dialogoError(getFrame(), "Error generando copia. Error: " + e.getMessage());
            return;
        }
        try {
            rutaArchivoDatos = arCargadoRutaDatos;
            rutaArchivoZsig = arCargadoRutaZsig;
            // For example, C:\docs\a.pdf.zsig gives the default name C:\docs\a.pdf.zsig.pdf before
            // any folder change.
            rutaArchivoJustif = arCargadoRutaZsig + ".pdf";

            if (!rutaArchivoDatos.toLowerCase().endsWith(".pdf")) {
                throw new Exception("El archivo de datos no es un PDF");
            }

            if (ConfigVisor.get().isPreguntaDirectorioCopia()) {
                JFileChooser fileChooser = new JFileChooser();
                preFileChooserCopia(fileChooser);
                // Removes the default accept-all filter, so the save dialog lists only PDF files.
                fileChooser.removeChoosableFileFilter(fileChooser.getFileFilter());
                FileFilter filter1 = new ExtensionFileFilter("Archivos *.pdf", new String[]{"pdf"});
                fileChooser.setFileFilter(filter1);
                // Presets the name field by combining the chooser's current folder with the
                // default copy path.
                fileChooser.setSelectedFile(new File(UtilVisor.cambiaNombreArchivoRuta(
                        fileChooser.getCurrentDirectory().getAbsolutePath(), rutaArchivoJustif)));
                fileChooser.setApproveButtonText("Guardar");
                fileChooser.setDialogTitle("Introduzca el nombre del archivo a generar");
                if (fileChooser.showSaveDialog(getComponent()) == JFileChooser.APPROVE_OPTION) {
                    rutaArchivoJustif = fileChooser.getSelectedFile().getAbsolutePath();
                    // Adds the extension when the user typed a name without it, for example copia
                    // becomes copia.pdf, before checking whether that file already exists.
                    if (!rutaArchivoJustif.toLowerCase().endsWith(".pdf")) {
                        rutaArchivoJustif = rutaArchivoJustif + ".pdf";
                    }
                    // The overwrite question is asked only after the extension has been added, so
                    // it checks the name that will actually be written.
                    if ((new File(rutaArchivoJustif).exists())) {
                        if (UtilFirma.dialogoAceptarCancelar(getComponent(), "El archivo ya existe. ¿Desea sobrerescribirlo?",
                                "Confirmar sobreescritura") != JOptionPane.OK_OPTION) {
                            return;
                        }
                    }
                } else {
                    return;
                }
                // The copy folder is saved only once a name has been accepted and any overwrite
                // confirmed.
                postFileChooserCopia(fileChooser);
            } else {
                // Without the save dialog, each copy goes into a new unique folder, so earlier
                // copies are never overwritten.
                String directorio_unico = UtilVisor.crearDirectorioUnico();
                rutaArchivoJustif = UtilVisor.cambiaNombreArchivoRuta(directorio_unico, rutaArchivoJustif);
            }

            // preparo generación de PDF
            String sHash = utilFirma.calculaHashVisorArchivo(rutaArchivoZsig);
            String idFormat = PdfUtil.formatearCadenaEspacios(sHash, 4);
            String urlBidi = sHash;
            String id = "Id. document: " + idFormat;
            String comprovar = "CÒPIA INFORMATIVA (NO VERIFICABLE EN SEU ELECTRÒNICA)";
            String atencio = "ATENCIÓ, la taula de firmes no se visualitza completa. Es mostra completa en pàgina addicional al final del document. ";
            String firmat = "Signat electrònicament per:";

            // An empty table swaps the heading for a text saying that the document has no
            // signatures; generation still goes ahead.
            if (cadenas.length == 0) {
                firmat = "Este document no té cap signatura electrònica.";
            }

            // justifico
            PdfUtil pdfUtil = new PdfUtil("ca", "ES");
            // lecturaPromiscua is a static field, so setting it here also affects every later
            // PdfUtil use in the same JVM.
            PdfUtil.lecturaPromiscua = true;
            pdfUtil.crearJustificanteAjVal(rutaArchivoDatos, rutaArchivoJustif, cadenas, 5, 0.9f, id, urlBidi, comprovar, atencio, firmat, 7, true);

        } catch (Exception e) {
            utilFirma.dialogoError(getFrame(), "Error generando copia. Compruebe que los datos firmados sea un archivo PDF que no esté encriptado. Error: " + e.getMessage());
            return;
        } catch (OutOfMemoryError oe) {
            utilFirma.dialogoError(getFrame(), "Error generando copia. Poca memoria asignada a JVM. Error: " + oe.getMessage());
            return;
        } catch (Throwable e) {
            utilFirma.dialogoError(getFrame(), "Error grave generando copia. Error: " + e.getMessage());
            return;
        }

        // Reached only when the copy was generated, because every failure above returns.
        AbrirArchivoAparte(rutaArchivoJustif);
    }

    /**
     * Opens the file with the operating system's default application. Where the desktop API is
     * unsupported an info dialog explains this, and any failure to open is shown with the file
     * path.
     */
    public void AbrirArchivoAparte(String archivo) {
        try {
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(new File(archivo));
            } else {
                utilFirma.dialogoInfo(getFrame(), "La versión de Java no soporta la apertura de archivos.");
            }
        } catch (Throwable e) {
            utilFirma.dialogoError(getFrame(), "Error abriendo archivo: " + archivo + ". " + e.getMessage());
        }

    }

    /**
     * Edits the shared ConfigVisor instance in a modal dialog and saves only on OK; guarda reports
     * failure through its boolean result, which is shown as an error dialog.
     */
    @Action
    public void AcEditarConfig() {
        try {
            DEditarConfig eConf = new DEditarConfig(getFrame(), true, ConfigVisor.get());
            eConf.setVisible(true);
            int status = eConf.getReturnStatus();
            if (status == DEditarConfig.RET_OK) {
                if (!eConf.getConfig().guarda()) {
                    utilFirma.dialogoError(getFrame(), "Error guardando la configuración.");
                }
            }

        } catch (Throwable e) {
            utilFirma.dialogoError(getFrame(), "Error editando configuración: " + e.getMessage());
        }
    }

    @Action
    public void AcFirmarPDF() {
    }

    @Action
    public void AcFirmarPDFCert() {
        if (UtilFirma.dialogoAceptarCancelar(getFrame(), "Si certifica el PDF ya no podrá añadir mas firmas", "Información") == JOptionPane.OK_OPTION) {
        }
    }

    /**
     * Runs the same steps as AcFirmar and makes the same firmarLTZsig call; it is bound to
     * jMenuItem3, which the constructor hides.
     */
    @Action
    public void AcFirmarBES() {
        // Despliega un cuadro de diálogo que permita elegir los archivos a firmar
        int alias = -1;
        String hashCert = "";
        String almacen = "";
        char claveAlmacen[] = "".toCharArray();
        String rutaArchivoDatos = "", rutaArchivoFirma = "";

        try {
            GlobalFirma gFirma = getGlobalFirma();

            // archivo a firmar
            JFileChooser fileChooser = new JFileChooser();
            preFileChooser(fileChooser);
            if (fileChooser.showDialog(getComponent(), "Seleccionar archivo a firmar") == JFileChooser.APPROVE_OPTION) {
                rutaArchivoDatos = fileChooser.getSelectedFile().getAbsolutePath();
            } else {
                return;
            }

            postFileChooser(fileChooser);

            // As in AcFirmar, a chosen file ending in zsig is verified and, if that succeeds,
            // co-signed instead of being signed anew.
            if (rutaArchivoDatos.toLowerCase().endsWith("zsig")) {
                verificarArchivoFirma(rutaArchivoDatos);
                if (arCargadoRutaZsig != null) {
                    AcMultifirmar();
                }
                return;
            }
            // Lista de roles

            String roles[] = {""};
            DEditarRolesSimple rolesDialog = new DEditarRolesSimple(getFrame(), true, roles);
            rolesDialog.setVisible(true);
            int status = rolesDialog.getReturnStatus();
            if (status != DEditarRolesSimple.RET_OK) {
                return;
            }

            roles = rolesDialog.getRoles();

            boolean[] almacenes = ConfigVisor.get().getAlmacenes();
            String[] filtrosEmisor = {""};
            String[] filtrosSujeto = {""};
            DSeleccionCertificadoList selCertDialog = new DSeleccionCertificadoList(getFrame(), true, gFirma, almacenes, true, ConfigVisor.get().getAlmacenFiltraVal(), true, filtrosEmisor, filtrosSujeto, true);
            selCertDialog.setVisible(true);
            status = selCertDialog.getReturnStatus();

            if (status == DSeleccionCertificadoList.RET_OK) {
                alias = selCertDialog.getAliasCertificado();
                hashCert = selCertDialog.getHashCertificado();
                almacen = selCertDialog.getAlmacenCertificado();
                claveAlmacen = selCertDialog.getClaveAlmacen();
            } else {
                throw new Exception("Debe seleccionar un certificado.");
            }
            if ("".equals(alias)) {
                throw new Exception("Seleccione un certificado para firmar.");
            }

            // Ruta y nombre de la firma a generar
            FileOutputStream fosFirma = null;
            // The output is the data path plus .zsig, and FileOutputStream empties any existing
            // file with that name.
            rutaArchivoFirma = rutaArchivoDatos + ".zsig";
            try {
                // Genera zsig
                fosFirma = new FileOutputStream(rutaArchivoFirma);
                FirmaZenvizoXadesValide firmaZenvizoXades = new FirmaZenvizoXadesValide(iIdioma, iPais, gFirma, false, false);
                firmaZenvizoXades.firmarLTZsig(alias, hashCert, almacen, claveAlmacen, rutaArchivoDatos, null, roles, fosFirma);
            } finally {
                if (fosFirma != null) {
                    fosFirma.close();
                }
            }

        } catch (Throwable e) {
            utilFirma.dialogoError(getFrame(), "Error firmando: " + e.getMessage());
            return;
        }

        if (UtilFirma.dialogoAceptarCancelar(getFrame(), "¿Desea verificar la firma generada en: " + rutaArchivoFirma + "?", "Archivo firmado") == JOptionPane.OK_OPTION) {
            verificarArchivoFirma(rutaArchivoFirma);
        }

    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTree jArbolF;
    private javax.swing.JTree jArbolSimple;
    private javax.swing.JButton jBFirmar;
    private javax.swing.JButton jBMultifirma;
    private javax.swing.JButton jBVerificar;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JMenu jMenu2;
    private javax.swing.JMenu jMenu3;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JMenuItem jMenuItem1;
    private javax.swing.JMenuItem jMenuItem2;
    private javax.swing.JMenuItem jMenuItem3;
    private javax.swing.JMenuItem jMenuItem4;
    private javax.swing.JMenuItem jMenuItem5;
    private javax.swing.JMenuItem jMenuItem6;
    private javax.swing.JMenuItem jMenuItem7;
    private javax.swing.JMenuItem jMenuItem8;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanelShell;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JSeparator jSeparator3;
    private javax.swing.JSeparator jSeparator4;
    private javax.swing.JSplitPane jSplitPane1;
    private javax.swing.JTabbedPane jTabbedPane1;
    private javax.swing.JToolBar jToolBar1;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JMenuBar menuBar;
    private javax.swing.JProgressBar progressBar;
    private javax.swing.JLabel statusAnimationLabel;
    private javax.swing.JLabel statusMessageLabel;
    private javax.swing.JPanel statusPanel;
    // End of variables declaration//GEN-END:variables
    private final Timer messageTimer;
    /**
     * Advances the busy animation while a task runs; the TaskMonitor listener starts and stops it.
     */
    private final Timer busyIconTimer;
    private final Icon idleIcon;
    /**
     * Fifteen animation frames, loaded from StatusBar.busyIcons[0] to StatusBar.busyIcons[14] in
     * the constructor.
     */
    private final Icon[] busyIcons = new Icon[15];
    private int busyIconIndex = 0;
    /**
     * Created in the field initializer, which runs before the constructor body, so it already
     * exists when the constructor adds it to jPanelShell and registers the listener.
     */
    private final JWShellExplorer shellExplorer = new JWShellExplorer(new NSOption[0]);
    private JDialog aboutBox;
    /**
     * fArchivo is the path the next load shows; fArchivoFirma, when non-null, tells
     * documentComplete to title the window with that signature file, and the listener then clears
     * it.
     */
    private String fArchivo = null, fArchivoFirma = null;
    // Loads the current file into the shell explorer
    final Runnable loadPlayerFileRunnable = new Runnable() {

        // Reads fArchivo when it runs, so callers must assign fArchivo before calling run.
        public void run() {
            shellExplorer.load(fArchivo);
        }
    };
    /**
     * Replaced with new models by iniciaArbol and by dibujaArbolInforme; the reload calls in
     * verificarArchivoFirma act on whichever models are current at that moment.
     */
    private DefaultTreeModel arbolModel = null;
    private DefaultTreeModel arbolModelSimple = null;
    /**
     * The three paths written only by habilitaMultifirma and cleared only by
     * deshabilitaMultifirma; they are read by AcMultifirmar and AcJustificante.
     */
    private String arCargadoRutaZsig = null;
    private String arCargadoRutaFirma = null;
    private String arCargadoRutaDatos = null;
    private JFrame jFrame = null;
    /**
     * Set by dibujaArbolInforme and cleared by iniciaArbol; it feeds the simplified tree and the
     * signer table of the PDF copy.
     */
    private NodoInformeValidacion ultimoInformeValidacion;
}
