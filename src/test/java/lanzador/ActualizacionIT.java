/*
 * Runs the built lanzador.jar in a temporary install folder with os.name forced to Mac OS X and a
 * cliente.zip beside it. The tests expect the launcher to unpack the zip, exit with code 255 and
 * relaunch itself through the recording java script. Each test then reads back what that script
 * wrote and what is left on disk.
 */
package lanzador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * Actualizacion desde cliente.zip en la rama Mac, con el JRE ya descomprimido.
 */
public class ActualizacionIT {

	/**
	 * version.properties gets an empty jre and empty opciones, and the recording script sits at
	 * the unpacked Mac JRE path, so no jre-mac.tar.gz is needed.
	 */
	private static Instalacion instalacion() throws Exception {
		Instalacion i = new Instalacion();
		i.version("", "");
		i.javaQueApunta("jre8/Mac/jre1.8.0_401.jre/Contents/Home/bin/java");
		return i;
	}

	@Test
	public void descomprimeElZipYRelanzaElLanzador() throws Exception {
		Instalacion i = instalacion();
		byte[] lanzador = Files.readAllBytes(new File(i.dir, "lanzador.jar").toPath());
		// The zip carries the launcher's own bytes plus a new client jar whose content "nuevo" is
		// checked below.
		i.zip("cliente.zip", "lanzador.jar", lanzador, "programa/cliente.jar", "nuevo".getBytes(StandardCharsets.UTF_8));
		assertEquals(255, i.ejecuta("-Dos.name=Mac OS X", "-jar", "lanzador.jar", "--ruta", i.dir.getPath()));
		assertEquals(Arrays.asList(i.dir.getPath(), "-XstartOnFirstThread", "-jar", i.dir + "/lanzador.jar"), i.apuntados());
		assertEquals("nuevo", new String(Files.readAllBytes(new File(i.dir, "programa/cliente.jar").toPath()), StandardCharsets.UTF_8));
		assertTrue(new File(i.dir, "lib/jasper").isDirectory());
		assertFalse(new File(i.dir, "cliente.zip").exists());
	}

	@Test
	public void sinRutaRelanzaElLanzadorDeLaCarpeta() throws Exception {
		Instalacion i = instalacion();
		i.zip("cliente.zip", "programa/cliente.jar", "nuevo".getBytes(StandardCharsets.UTF_8));
		assertEquals(255, i.ejecuta("-Dos.name=Mac OS X", "-jar", "lanzador.jar"));
		// Without --ruta the relaunch names lanzador.jar relatively, while with --ruta it is the
		// absolute path inside the folder.
		assertEquals(Arrays.asList(i.dir.getPath(), "-XstartOnFirstThread", "-jar", "lanzador.jar"), i.apuntados());
	}

	@Test
	public void entradaFueraDeLaCarpetaQuedaEnUpdaterLog() throws Exception {
		Instalacion i = instalacion();
		i.zip("cliente.zip", "../fuera.txt", "fuera".getBytes(StandardCharsets.UTF_8));
		assertEquals(255, i.ejecuta("-Dos.name=Mac OS X", "-jar", "lanzador.jar", "--ruta", i.dir.getPath()));
		// A ../ entry must not escape the folder, and its rejection text is the whole content of
		// updater.log.
		assertFalse(new File(i.dir.getParentFile(), "fuera.txt").exists());
		assertEquals("La entrada del zip queda fuera del directorio de destino: ../fuera.txt",
				new String(Files.readAllBytes(new File(i.dir, "updater.log").toPath()), StandardCharsets.UTF_8));
	}
}
