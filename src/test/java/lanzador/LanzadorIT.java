/*
 * Each test builds a temporary install folder, writes version.properties and a recording java
 * script where the launcher should look for java, and runs java -jar lanzador.jar there. It then
 * compares what the script recorded: first its working folder, then its arguments. The tests cover
 * the usage message, ruta.properties, the bundled Windows and Mac JREs, a jre set in
 * version.properties, and a missing dirPrograma.
 */
package lanzador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

/**
 * El lanzador ejecutado como un usuario: java -jar lanzador.jar en su carpeta
 * de instalacion.
 */
public class LanzadorIT {

	@Test
	public void lineaMalFormadaMuestraElUsoYNoArrancaNada() throws Exception {
		Instalacion i = new Instalacion();
		i.version("", "");
		// A malformed line still exits with 0, prints the usage text and leaves neither
		// ruta.properties nor lib behind.
		assertEquals(0, i.ejecuta("-jar", "lanzador.jar", "--conexion", "C", "--parametros", "X"));
		assertTrue(i.salida.contains("Linea de comandos no correcta"));
		assertFalse(new File(i.dir, "ruta.properties").exists());
		assertFalse(new File(i.dir, "lib").exists());
	}

	@Test
	public void rutaPersonalizadaSeGuardaEnRutaProperties() throws Exception {
		Instalacion i = new Instalacion();
		i.javaQueApunta("jdk/bin/java");
		i.version(i.dir + "/jdk", "");
		assertEquals(0, i.ejecuta("-jar", "lanzador.jar", "--ruta", "R"));
		Properties ruta = new Properties();
		try (FileInputStream in = new FileInputStream(new File(i.dir, "ruta.properties"))) {
			ruta.load(in);
		}
		assertEquals("R", ruta.getProperty("ruta"));
		// rutaLogs is R joined to logs with a backslash, whatever the host system.
		assertEquals("R\\logs", ruta.getProperty("rutaLogs"));
	}

	@Test
	public void arrancaElClienteConElJreIncluido() throws Exception {
		Instalacion i = new Instalacion();
		i.version("", "");
		i.fichero("programa/cliente.jar", "cliente");
		File swt = i.fichero("swt/swt64.jar", "swt");
		i.javaQueApunta("jre8/Win/jre1.8.0_x/bin/java");
		assertEquals(0, i.ejecuta("-jar", "lanzador.jar", "--conexion", "EMPRESA", "--parametros", "/U admin"));
		// With an empty jre the script under jre8/Win runs from the install folder with -jar
		// programa/cliente.jar, followed by the launcher's own arguments passed on unchanged.
		assertEquals(Arrays.asList(i.dir.getPath(), "-jar", "programa/cliente.jar", "--conexion", "EMPRESA", "--parametros", "/U admin"),
				i.apuntados());
		// swt/swt64.jar must be copied byte for byte to lib/swt-4.7.jar.
		assertArrayEquals(Files.readAllBytes(swt.toPath()), Files.readAllBytes(new File(i.dir, "lib/swt-4.7.jar").toPath()));
	}

	@Test
	public void arrancaElClienteConElJreDeVersionProperties() throws Exception {
		Instalacion i = new Instalacion();
		i.javaQueApunta("jdk/bin/java");
		i.version(i.dir + "/jdk", "-Dx=uno -Xmx64m");
		i.fichero("programa/cliente.jar", "cliente");
		assertEquals(0, i.ejecuta("-jar", "lanzador.jar", "programa"));
		// The opciones "-Dx=uno -Xmx64m" are split at the space into two arguments placed before
		// -jar. The positional argument programa becomes the working folder, so the jar is named
		// ./cliente.jar.
		assertEquals(Arrays.asList(i.dir + "/programa", "-Dx=uno", "-Xmx64m", "-jar", "./cliente.jar"), i.apuntados());
	}

	@Test
	public void sinJreNiOpcionesEnVersionPropertiesArrancaElCliente() throws Exception {
		Instalacion i = new Instalacion();
		i.fichero("version.properties", "dirPrograma=programa\njar=cliente.jar\n");
		i.javaQueApunta("jre8/Win/jre1.8.0_x/bin/java");
		assertEquals(0, i.ejecuta("-jar", "lanzador.jar"));
		assertEquals(Arrays.asList(i.dir.getPath(), "-jar", "programa/cliente.jar"), i.apuntados());

		Instalacion j = new Instalacion();
		// There is no dirPrograma here, so the positional argument programa alone sets the working
		// folder.
		j.fichero("version.properties", "jar=cliente.jar\njre=" + j.dir + "/jdk\n");
		j.javaQueApunta("jdk/bin/java");
		j.fichero("programa/cliente.jar", "cliente");
		assertEquals(0, j.ejecuta("-jar", "lanzador.jar", "programa"));
		assertEquals(Arrays.asList(j.dir + "/programa", "-jar", "./cliente.jar"), j.apuntados());
	}

	@Test
	public void arranqueMacDescomprimeElJreYArrancaElCliente() throws Exception {
		Instalacion i = new Instalacion();
		i.version("", "");
		i.tarGz("jre-mac.tar.gz", "jre1.8.0_x.jre/Contents/Home/bin/java", i.javaQueApunta());
		File swt = i.fichero("swt/swt64mac.jar", "swt mac");
		assertEquals(0, i.ejecuta("-Dos.name=Mac OS X", "-jar", "lanzador.jar"));
		File java = new File(i.dir, "jre8/Mac/jre1.8.0_x.jre/Contents/Home/bin/java");
		// On Mac the tar.gz is unpacked into jre8/Mac, its java is made executable, the archive is
		// deleted and -XstartOnFirstThread goes before -jar. swt64mac.jar becomes lib/swt-4.7.jar.
		assertEquals(Arrays.asList(i.dir.getPath(), "-XstartOnFirstThread", "-jar", "programa/cliente.jar"), i.apuntados());
		assertTrue(java.canExecute());
		assertFalse(new File(i.dir, "jre-mac.tar.gz").exists());
		assertArrayEquals(Files.readAllBytes(swt.toPath()), Files.readAllBytes(new File(i.dir, "lib/swt-4.7.jar").toPath()));
	}
}
