/*
 * Updates the cached EU trust list zip in the background. doInBackground disables the panel, then
 * either has GlobalFirma generate the list into the cache path or downloads the zip to a ".tmp"
 * sibling, loads it as a check and moves it over the cache. Failures show an error dialog and set
 * errorDescarga and sErrorDescarga. done() reads those fields to set the label, hide the icon,
 * re-enable the panel and close or inform the parent dialog.
 */
package com.zenvizo.xades.verificador;

import com.zenvizo.dss.utilfirma.GlobalFirma;
import com.zenvizo.dss.xades.util.UtilFirma;

import java.awt.Component;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

public class SWActuConfianzasEU extends SwingWorker<String, Object>   {
	
	final Component fPadre;
	final JPanel pHabilitado; final JLabel lTexto; final JLabel lIcono;
	final String rutaCacheZip;
	/**
	 * Set only in doInBackground's catch block; done() uses it to choose the final label text and
	 * what to do with the parent dialog.
	 */
	private boolean errorDescarga;
	private String sErrorDescarga;
		
	public SWActuConfianzasEU(Component padre, JPanel habi, JLabel text, JLabel icon, String rutaZip){
		
		fPadre = padre;
		pHabilitado = habi; lTexto = text; lIcono = icon; 
		rutaCacheZip = rutaZip;
		errorDescarga = false; sErrorDescarga ="";
	
	}
	   	
    @Override
    public String doInBackground() {
    	// Avisa de inicio
		lTexto.setText("Actualizando...");
    	try{
    		UtilApp.deshabilitaComponentes(pHabilitado);
    		ConfigVisor config = ConfigVisor.get();
    		
    		String urlDescargaZip = config.getUrlDescargaConfianzasZip();
    		//Ajusta SSL comunicaciones    	
    		UtilApp.ajustaSSL();
    		
    		
    		// An empty configured URL means nothing is downloaded, and the list is generated
    		// straight into the cache path.
    		if ("".equals(urlDescargaZip)){
	 			//Si la URL de descarga es una cadena vacia no es necesario hacer descarga
    			GlobalFirma gFirma = new GlobalFirma("http://tss.accv.es:8318/tsa");

    			gFirma.generaCertificadosListaUE(rutaCacheZip);
    			
    		}else{
    			
    			String rutaCompletaZip = rutaCacheZip;
    			// Writing the download to a ".tmp" sibling leaves the existing cache zip untouched
    			// until the new file has loaded successfully.
    			String rutaCompletaZipTmp = rutaCacheZip+".tmp";
    			File fZip = new File(rutaCompletaZip);
    			// Creates the parent directories so the temporary file can be written there; this
    			// is only needed when the cache zip does not exist yet.
    			if (!fZip.exists())
    				new File(fZip.getParent()).mkdirs();


    			// Descarga el Zip a un fichero temporal
    			BufferedInputStream in=null; FileOutputStream fos=null;
				try {
					in = new BufferedInputStream(new URL(urlDescargaZip).openStream());
					fos = new FileOutputStream(rutaCompletaZipTmp);
					UtilFirma.copiarStreams(in, fos);
				} catch (Exception e){
					throw new Exception("Error descargando lista de: "+urlDescargaZip+". "+ e.getMessage());
				}finally {
					if (in!=null)
						in.close ();
					if (fos!=null)
						fos.close();
				}

				// Se intenta cargar el zip descargado en el temporal
				GlobalFirma gFirma = new GlobalFirma("http://tss.accv.es:8318/tsa");
				try{
					// Loading the temporary zip serves as validation; if it throws, the move below
					// is never reached and the previous cache stays in place.
					gFirma.cargaCertificadosLista(rutaCompletaZipTmp);
				}catch (Exception e){
					throw new Exception("Error validando Zip descargado temporal: "+rutaCompletaZipTmp+". "+ e.getMessage());
				}

				// Mueve el Zip temporal al zip definitivo. Si el proceso anterior no da fallo 
				// se considera correcto y sobreescribe el zip anterior
				try{
					Path sourcePath = Paths.get(rutaCompletaZipTmp);
					Path targetPath = Paths.get(rutaCompletaZip);
					// REPLACE_EXISTING lets the validated file overwrite an earlier cache zip.
					Files.move(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
				}catch (Exception e){
					throw new Exception("Error actualizando Zip descargado y validado: "+rutaCompletaZip+". "+ e.getMessage());
				}

    		}
       	   	
    	
     	}catch (Exception e){
     		// Each stage wraps its failure in its own message, so the text shown here tells which
     		// step failed.
     		UtilApp.dialogoError(fPadre, "Error obteniendo lista de confianzas: "+e.getMessage());
     		errorDescarga = true;
     		sErrorDescarga = e.getMessage();
		}
    	// The returned value carries nothing; the outcome reaches done() through the error fields
    	// instead.
    	return "";
    }

 
    @Override
    protected void done() {
    	try{
    		
     		DActuConfianzasUE actufPadre = null;
    		// SwingWorker calls done() on the event dispatch thread after doInBackground has
    		// finished, so the fields written there are final by now.
    		if (fPadre instanceof DActuConfianzasUE)
    			actufPadre = (DActuConfianzasUE)fPadre;

    		if (errorDescarga)
    			lTexto.setText("Error descargando lista. ");
    		else
    			lTexto.setText("Lista actualizada.");
    		
    		lIcono.setVisible(false);
    		UtilApp.habilitaComponentes(pHabilitado);
    		
    		if (fPadre!=null){
    			// On success the parent dialog closes with RET_OK; on failure it stays open and
    			// shows the error text.
    			if (!errorDescarga)
    				actufPadre.doClose(DActuConfianzasUE.RET_OK);
    			else
    				actufPadre.infoTexto("Error descargando lista: "+sErrorDescarga);
    		}

     	}catch (Exception e){			
		}

    }
}
