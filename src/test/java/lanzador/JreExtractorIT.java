/*
 * Runs JreExtractor's main from lanzador.jar on the Mac branch. It checks that JreExtractor
 * unpacks jre-mac.tar.gz and runs java -version, and that it exits with 1 when the archive is
 * missing or escapes the folder.
 */
package lanzador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * java -cp lanzador.jar lanzador.JreExtractor, en la rama Mac.
 */
public class JreExtractorIT {

	private static final String[] EXTRACTOR = { "-Dos.name=Mac OS X", "-cp", "lanzador.jar", "lanzador.JreExtractor" };

	@Test
	public void descomprimeElJreYEjecutaJavaVersion() throws Exception {
		Instalacion i = new Instalacion();
		i.tarGz("jre-mac.tar.gz", "jre1.8.0_x.jre/Contents/Home/bin/java", i.javaQueApunta());
		assertEquals(0, i.ejecuta(EXTRACTOR));
		assertTrue(i.salida.contains("'java -version' exited with code: 0"));
		assertEquals("-version", i.apuntados().get(1));
	}

	@Test
	public void sinArchivoOConEntradaFueraTerminaConError() throws Exception {
		Instalacion i = new Instalacion();
		assertEquals(1, i.ejecuta(EXTRACTOR));

		i.tarGz("jre-mac.tar.gz", "../x", "fuera");
		assertEquals(1, i.ejecuta(EXTRACTOR));
		assertTrue(i.salida.contains("Entrada fuera del directorio de destino: ../x"));
		// Nothing from the rejected archive may land in jre8, in the folder itself or in jre8/Mac.
		assertFalse(new File(i.dir, "jre8/x").exists());
		assertFalse(new File(i.dir, "x").exists());
		assertFalse(new File(i.dir, "jre8/Mac").exists());
	}
}
