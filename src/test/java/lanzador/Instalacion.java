package lanzador;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.io.FileUtils;

/**
 * Carpeta de instalacion temporal con target/lanzador.jar, donde se ejecuta
 * como lo hace un usuario.
 */
class Instalacion {

	final File dir;
	String salida;

	Instalacion() throws IOException {
		// Canonical path, so dir matches what pwd prints in the recording script.
		dir = Files.createTempDirectory(Paths.get("target"), "instalacion").toFile().getCanonicalFile();
		FileUtils.copyFile(new File("target/lanzador.jar"), new File(dir, "lanzador.jar"));
	}

	File fichero(String ruta, String contenido) throws IOException {
		File f = new File(dir, ruta);
		FileUtils.writeStringToFile(f, contenido, StandardCharsets.UTF_8);
		return f;
	}

	/** version.properties con el jre y las opciones indicadas */
	void version(String jre, String opciones) throws IOException {
		fichero("version.properties", "dirPrograma=programa\njar=cliente.jar\njre=" + jre + "\nopciones=" + opciones + "\n");
	}

	/** Un "java" que apunta en el fichero args su carpeta de trabajo y sus argumentos */
	String javaQueApunta() {
		// The script writes args.tmp and then renames it, so apuntados never reads a half-written
		// file. printf puts each argument on its own line, so an argument with spaces stays one
		// line.
		return "#!/bin/sh\n{ pwd; printf '%s\\n' \"$@\"; } > '" + dir + "/args.tmp' && mv '" + dir + "/args.tmp' '" + dir + "/args'\n";
	}

	File javaQueApunta(String ruta) throws IOException {
		File java = fichero(ruta, javaQueApunta());
		assertTrue(java.setExecutable(true));
		return java;
	}

	/** Lo que apunto el java sustituto: carpeta de trabajo y argumentos */
	List<String> apuntados() throws Exception {
		File args = new File(dir, "args");
		// Waits up to 200 x 100 ms = 20 s because the relaunched java may run after the launcher
		// exits. If args is still missing, readAllLines throws.
		for (int i = 0; i < 200 && !args.exists(); i++) {
			Thread.sleep(100);
		}
		return Files.readAllLines(args.toPath());
	}

	/** Ejecuta el java de la maquina en la carpeta y devuelve su codigo de salida */
	int ejecuta(String... args) throws Exception {
		List<String> comando = new ArrayList<>();
		comando.add(System.getProperty("java.home") + "/bin/java");
		comando.addAll(Arrays.asList(args));
		// The log sits beside dir, not inside it, and is overwritten on each call.
		File log = new File(dir + ".log");
		Process p = new ProcessBuilder(comando).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		// After 60 s the process is killed, so exitValue gives the kill code instead of blocking.
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly().waitFor();
		}
		salida = FileUtils.readFileToString(log, StandardCharsets.UTF_8);
		System.out.print(salida);
		return p.exitValue();
	}

	void tarGz(String nombre, String entrada, String contenido) throws IOException {
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(
				new GzipCompressorOutputStream(new FileOutputStream(new File(dir, nombre))))) {
			byte[] datos = contenido.getBytes(StandardCharsets.UTF_8);
			TarArchiveEntry e = new TarArchiveEntry(entrada);
			// Set the size before putArchiveEntry. Writing more bytes than declared makes the tar
			// stream throw.
			e.setSize(datos.length);
			tar.putArchiveEntry(e);
			tar.write(datos);
			tar.closeArchiveEntry();
		}
	}

	/** Zip con pares nombre de entrada, contenido */
	void zip(String nombre, Object... entradas) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, nombre)))) {
			// Arguments come in pairs: a String name, then byte[] content. An odd count throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < entradas.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) entradas[i]));
				zip.write((byte[]) entradas[i + 1]);
			}
		}
	}
}
