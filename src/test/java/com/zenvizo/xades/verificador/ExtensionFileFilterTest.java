/*
 * Checks that folders are always accepted, that extensions match regardless of case, and that a
 * name equal to an extension but with no dot is rejected. new File("target") counts as a folder
 * only because the build output folder exists in the working directory.
 */
package com.zenvizo.xades.verificador;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

class ExtensionFileFilterTest {

    @Test
    void aceptaCarpetasYLasExtensionesSinDistinguirMayusculas() {
        ExtensionFileFilter f = new ExtensionFileFilter("Archivos", new String[]{"zsig", "pdf"});
        assertTrue(f.accept(new File("target")));
        assertTrue(f.accept(new File("a.ZSIG")));
        assertTrue(f.accept(new File("b.pdf")));
        assertFalse(f.accept(new File("c.txt")));
        assertFalse(f.accept(new File("zsig")));
    }
}
