package com.zenvizo.dss.utilfirma;

import com.zenvizo.dss.xades.util.UtilFirma;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Zona temporal del visor, bajo la carpeta de configuración del usuario.
 */
public class UtilVisor {

    public static final String RUTA_RECURSOS = "com/zenvizo/xades/verificador/resources/";

    public static String obDirectorioConfig() {
        return UtilFirma.obDirectorioUsuario() + File.separator + "reader_zenvizo_config";
    }

    public static String obDirectorioTemporal() {
        return obDirectorioConfig() + File.separator + "tmp";
    }

    /** Crea un directorio nuevo y vacío en la zona temporal. */
    public static String crearDirectorioUnico() throws Exception {
        Path base = Files.createDirectories(Paths.get(obDirectorioTemporal()));
        return Files.createTempDirectory(base, "v").toString();
    }

    /** Copia el archivo, con el mismo nombre, a un directorio único nuevo. */
    public static String copiarArchivoARutaUnica(String ruta) throws Exception {
        String destino = cambiaNombreArchivoRuta(crearDirectorioUnico(), ruta);
        UtilFirma.copiarArchivo(ruta, destino);
        return destino;
    }

    public static String cambiaNombreArchivoRuta(String dir, String ruta) {
        return dir + File.separator + getNombreFile(ruta);
    }

    public static String getNombreFile(String ruta) {
        return new File(ruta).getName();
    }

    /** Borra cada entrada de la zona temporal modificada hace más de margen ms. */
    public static void borrarTodoDirectorioTemporalMargen(long margen) {
        long limite = System.currentTimeMillis() - margen;
        File[] entradas = new File(obDirectorioTemporal()).listFiles();
        if (entradas == null) {
            return;
        }
        for (File f : entradas) {
            if (f.lastModified() < limite) {
                try (Stream<Path> s = Files.walk(f.toPath())) {
                    s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                } catch (Exception e) {
                    System.out.println("Error borrando " + f + ": " + e.getMessage());
                }
            }
        }
    }

    /** Copia el recurso del visor a la carpeta del usuario y devuelve su ruta. */
    public String copiarRecursoDirUsuario(String nombre) throws Exception {
        Path destino = Files.createDirectories(Paths.get(obDirectorioConfig())).resolve(nombre);
        try (InputStream in = ClassLoader.getSystemResourceAsStream(RUTA_RECURSOS + nombre)) {
            if (in == null) {
                throw new Exception("Recurso no encontrado: " + nombre);
            }
            Files.copy(in, destino, StandardCopyOption.REPLACE_EXISTING);
        }
        return destino.toString();
    }
}
