package com.zenvizo.xades.verificador;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class UtilApp {
	
	//*** Dialogos *******************************//

	public static void dialogoInfo(Component padre, String msg){
    	JOptionPane.showMessageDialog(padre, msg, "Información", JOptionPane.INFORMATION_MESSAGE);
    }

	public static void dialogoInfoNoModal(Frame padre, String msg){
		boolean modal = false;
    	// The message is used as the dialog title. The call returns at once because the dialog is
    	// not modal.
    	JDialog info = new JDialog(padre, msg, modal);
    	info.setVisible(true);
    }
    
	public static void dialogoError(Component padre, String msg){
    	JOptionPane.showMessageDialog(padre, msg, "Error", JOptionPane.ERROR_MESSAGE);
    }
	
	//Muestra una pregunta (la entrada es visible) pide un texto.
    public static String dialogoPreguntaVisible(Component padre, String msg, String titulo){
    	String ret = JOptionPane.showInputDialog(padre,msg,titulo,JOptionPane.QUESTION_MESSAGE);
    	// Cancel or close gives null, which is mapped to "", so callers cannot tell a cancel from
    	// empty input.
    	if (ret==null)
    		return "";
    	else
    		return ret;
    }

    //Muestra una pregunta (la entrada no es visible) pide un texto.
    public static String dialogoPreguntaClave(Component padre, String msg, String titulo){
    	
		JLabel jPassword = new JLabel(msg);
		JTextField password = new JPasswordField();
		
		Object[] ob = {jPassword,password};
		int result = JOptionPane.showConfirmDialog(padre,ob,titulo,JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE);
		if (result == JOptionPane.OK_OPTION){
			return password.getText();
		}
		
		// Cancel or close returns "", the same as an empty password.
		return "";
    }

    // Muestra el dialogo y devuelve el valor seleccionado
    public static int dialogoAceptarCancelar(Component padre, String msg, String titulo){
		// With no custom options, this returns OK_OPTION, CANCEL_OPTION or CLOSED_OPTION (-1).
		return JOptionPane.showOptionDialog(
				padre, msg, titulo, 
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
				null, null, JOptionPane.OK_OPTION);
    }

	
	//*** Compruebas y config. componentes ********//
	
	/** Deshabilita todos los componentes incluidos los que haya dentro contenedoras
     * @param comp
     * @throws java.lang.Exception
     */
    public static void deshabilitaComponentes(Component comp) throws Exception{
    	// The container is disabled first, then each child recursively, to any nesting depth.
    	comp.setEnabled(false);
    	
    	if (comp instanceof Container){
			//Obtiene los componentes
			Container cont = (Container)comp;
			Component[] subComps = cont.getComponents();
			
			// Deshabilita cada componente
			for (int i=0; i<subComps.length; i++){
				deshabilitaComponentes(subComps[i]);
			}
		}
    }
    
    /** Habilita todos los componentes incluidos los que haya dentro contenedoras
     * @param comp
     * @throws java.lang.Exception
     */
	public static void habilitaComponentes(Component comp) throws Exception{
		
		// Every descendant is enabled, including any that were disabled before
		// deshabilitaComponentes ran. Earlier states are not restored.
		comp.setEnabled(true);
    	if (comp instanceof Container){
			//Obtiene los componentes
			Container cont = (Container)comp;
			Component[] subComps = cont.getComponents();
			
			// Habilita cada componente
			for (int i=0; i<subComps.length; i++){
				habilitaComponentes(subComps[i]);
			}
		}
    }

    /**
     * Ajusta el protocolo SSL para validar los certificados con las Autoridades de certificacion de la plataforma.
     * @throws Exception
     */
	public static void ajustaSSL() throws Exception{
		try{			
			/*** Config. ajuste SSL **************************/
			
			SSLContext sc = SSLContext.getInstance("TLS");				
			// Null key and trust managers select the JSSE defaults, so servers are checked against
			// the platform's default trust store.
			sc.init(null, null, new java.security.SecureRandom());
			
			// This changes the default for every later HttpsURLConnection in the process,
			// including the download's URL.openStream.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		}catch (Exception e){
			throw new Exception("Error ajustando SSL: "+e.getMessage(), e);
		}
	}

	
}
