/*
 * Checks the temporary-directory helpers. Each call to crearDirectorioUnico gives a new empty
 * folder directly under the temporary directory. Copying a file to a unique path keeps its name
 * and contents but puts it in a different folder. The age-based cleanup removes only folders older
 * than the margin.
 */
package com.zenvizo.dss.utilfirma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class UtilVisorTest {

    @Test
    void directoriosUnicosYCopiaARutaUnica() throws Exception {
        File a = new File(UtilVisor.crearDirectorioUnico());
        File b = new File(UtilVisor.crearDirectorioUnico());
        assertNotEquals(a, b);
        assertEquals(new File(UtilVisor.obDirectorioTemporal()), a.getParentFile());
        assertEquals(0, a.list().length);

        File original = new File(a, "datos.txt");
        Files.writeString(original.toPath(), "contenido");
        File copia = new File(UtilVisor.copiarArchivoARutaUnica(original.getPath()));
        assertEquals("datos.txt", copia.getName());
        // The copy lands in a folder other than the source's, so two copies of files with the same
        // name do not collide.
        assertNotEquals(a, copia.getParentFile());
        assertEquals("contenido", Files.readString(copia.toPath()));
    }

    @Test
    void borradoDeTemporalesConMargen() throws Exception {
        File viejo = new File(UtilVisor.crearDirectorioUnico());
        Files.writeString(new File(viejo, "x.txt").toPath(), "x");
        // The old folder is back-dated by 25 hours. With a 24-hour margin it falls outside the
        // margin and is deleted, while the folder created just now is kept.
        viejo.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        File nuevo = new File(UtilVisor.crearDirectorioUnico());
        UtilVisor.borrarTodoDirectorioTemporalMargen(24L * 60 * 60 * 1000);
        assertFalse(viejo.exists());
        assertTrue(nuevo.exists());
    }
}
