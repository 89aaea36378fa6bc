/*
 * STAND-IN (sustituto) de JWShellExplorer de DJ Native Swing, el explorador de Windows (control
 * OLE). Fuera de Windows la clase real falla en su constructor (NoClassDefFoundError de
 * org.eclipse.swt.ole.win32.OleFrame); este panel sólo muestra la ruta cargada y avisa de la carga
 * con los tipos de evento y de oyente de la propia biblioteca. Sólo se compila fuera de Windows.
 */
package chrriis.dj.nativeswing.swtimpl.components.win32;

import chrriis.dj.nativeswing.NSOption;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class JWShellExplorer extends JPanel {

    private final JLabel ruta = new JLabel("", SwingConstants.CENTER);
    private final List<ShellExplorerListener> oyentes = new ArrayList<ShellExplorerListener>();

    public JWShellExplorer(NSOption... opciones) {
        super(new BorderLayout());
        add(ruta, BorderLayout.CENTER);
    }

    public void load(String path) {
        ruta.setText(path);
        for (ShellExplorerListener l : oyentes) {
            l.documentComplete(new ShellExplorerDocumentCompleteEvent(this, path));
        }
    }

    public void addShellExplorerListener(ShellExplorerListener listener) {
        oyentes.add(listener);
    }

    public void disposeNativePeer() {
    }
}
