package com.zenvizo.xades.verificador;

import chrriis.dj.nativeswing.swtimpl.NativeInterface;

import com.zenvizo.dss.utilfirma.UtilVisor;

import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */

public class VerificadorVisorAyuntamientoValenciaApp extends SingleFrameApplication {

	private VerificadorVisorAyuntamientoValenciaView principal = null;
	private static String[] argumentos = null;
    /**
     * At startup create and show the main frame of the application.
     */
    @Override protected void startup() {
    	String rutaZsig = null;
    	// argumentos is assigned in main before launch. The first argument is optional; without it
    	// rutaZsig stays null.
    	if (argumentos.length>0)
    		rutaZsig = argumentos[0];
    	
   		principal = new VerificadorVisorAyuntamientoValenciaView(this, rutaZsig);
    	show(principal);
    	
    	// Una vez cargada la principal se ajusta el arbol
    	principal.ajustaArbol();
    }

    /**
     * This method is to initialize the specified window by injecting resources.
     * This additional configuration is not needed.
     */
    @Override protected void configureWindow(Window root) {
    	
    }

    @Override protected void shutdown() {
    	
		// Muestra dialogo informativo
		UtilApp.dialogoInfoNoModal(null, "Cerrando aplicación...");
		
		// Borra el directorio temporal
		System.out.println("Borrando temporales...");
		// 24*60*60*1000 = 86,400,000 ms, a 24-hour margin.
		UtilVisor.borrarTodoDirectorioTemporalMargen(24L*60*60*1000);//24h
		System.out.println("Fin");

		// Finaliza la ventana principal
    	principal.finalizar();
    	super.shutdown();
    }
    
    // ****** BASIC APPLICATION **********************************
    
    /**
     * A convenient static getter for the application instance.
     * @return the instance of VerificadorVisorAyuntamientoValenciaApp
     */
    public static VerificadorVisorAyuntamientoValenciaApp getApplication() {
        return Application.getInstance(VerificadorVisorAyuntamientoValenciaApp.class);
    }

    /**
     * Main method launching the application.
     * @param args
     */
    public static void main(String[] args) {
    	argumentos = args;
        // The native interface must be opened before any UI is created.
        NativeInterface.open();
        launch(VerificadorVisorAyuntamientoValenciaApp.class, args);
    	// Blocks the main thread to run the native event loop after the application has launched.
    	NativeInterface.runEventPump();
    }
}
