package lanzador;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.commons.io.FileUtils;

public class LanzadorCliente {

	static Class<?> principal = null; // variable en la que almacenamos la clase
										// principal del jar
	static String rutaMain = "principal.Cliente";

	// Parametros de entrada
	private static final String argConexion = "--conexion";
	private static final String argParametros = "--parametros";
	private static final String argTareaProg = "--tp";
	private static final String argRutaPersonalizada = "--ruta";
	private static final String argURL = "--url";
	private static final String errorJava9 = "Error Java 9";

	/**
	 * Set to true only when an update package is unpacked in this run.
	 */
	public static boolean esPrimeraEjecucion = false;

	/**
	 * Metodo principal
	 *
	 * @param args
	 * @throws FileNotFoundException
	 */
	public static void main(String[] args) throws FileNotFoundException {
		String conexion = null;
		String parametros = null;
		File dirEjecucion = null;
		boolean tareaProg = false;
		// Stays false with no arguments, or with a single argument naming a missing path. Those
		// cases are ignored without an error and the launch goes on with defaults.
		boolean malFormado = false;
		String ruta = "";

		// Solo se pasa la carpeta de ejecución
		if (args.length == 1 && new File(args[0]).exists()) {
			// Cargamos el PATH de la carpeta de ejecución
			dirEjecucion = new File(args[0]);
		} else if (args.length > 1) {
			if (args.length == 2 && args[0].equals(argRutaPersonalizada)) {
				ruta = args[1];
			} else if (args.length == 2 && args[0].equals(argURL)) {
				// la URL trae, tras un prefijo de 5 caracteres:
				// -u --conexion conexion --parametros -u par --tp
				args[1] = args[1].substring(5);
				// After the cut, the string is split on single spaces. Token 1 becomes conexion,
				// and tokens 3, 4 and 5, rejoined with spaces, become parametros. Fewer than six
				// tokens throws ArrayIndexOutOfBoundsException, which is not caught here.
				String[] argumentos = args[1].split(" ");
				conexion = argumentos[1];
				parametros = argumentos[3] + " " + argumentos[4] + " "
						+ argumentos[5];
				tareaProg = true;
			} else if (args.length == 4 && args[0].equals(argConexion)
					&& args[2].equals(argParametros)) {
				// tareaProg is set with or without a trailing --tp, so both forms behave the same.
				conexion = args[1];
				parametros = args[3];
				tareaProg = true;
				// Conexion y parametros, fichero conexiones sin contraseña y
				// tareas programadas
			} else if (args.length == 5 && args[0].equals(argConexion)
					&& args[2].equals(argParametros) && args[4].equals(argTareaProg)) {
				conexion = args[1];
				parametros = args[3];
				tareaProg = true;
				// Conexion y parametros, fichero conexiones sin contraseña,
				// path de ejecucion y tareas programadas
			} else if (args.length == 5 && args[1].equals(argConexion)
					&& args[3].equals(argParametros)) {
				// The leading directory is used only if it exists. Otherwise it is dropped without
				// notice and the default applies later.
				if (new File(args[0]).exists()) {
					dirEjecucion = new File(args[0]);
				}
				conexion = args[2];
				parametros = args[4];
				tareaProg = true;
				// Conexion y parametros, fichero conexiones sin contraseña,
				// path de ejecucion y tareas programadas
			} else if (args.length == 6 && args[1].equals(argConexion)
					&& args[3].equals(argParametros) && args[5].equals(argTareaProg)) {
				if (new File(args[0]).exists()) {
					dirEjecucion = new File(args[0]);
				}
				conexion = args[2];
				parametros = args[4];
				tareaProg = true;
			} else {
				malFormado = true;
			}

			// TODO revisar la condicion: al eliminar el contains, la contraseña
			// se debe comprobar de alguna manera
			if ((parametros == null || !parametros.contains("/U"))
					&& (args.length != 2 || !args[0].equals(argRutaPersonalizada))) {
				// Every form except "--ruta <value>" needs parametros containing /U, or the line
				// counts as malformed. This check runs only with more than one argument.
				malFormado = true;
			}

		}

		if (malFormado) {

			conexion = null;
			parametros = null;
			System.out
					.println("Linea de comandos no correcta.\nUso: [directorio ejecucion] --conexion Conexion --parametros Parametros (incluyendo usuario)");
			// Exits with status 0 even for a bad command line.
			System.exit(0);
		}

		// Mostramos el valor del parametro: PATH DE EJECUCION
		System.out.println("dirEjecucion: "
				+ (dirEjecucion != null ? dirEjecucion : "nulo"));

		// The splash is shown only for plain starts. Runs with connection parameters start without
		// it.
		if (!tareaProg) {
			VentanaSplash.splash(Thread.currentThread().getContextClassLoader()
					.getResource("splash_serie 64.jpg"));
		}

		// If an update package is present, this call never returns.
		comprobarActualizacion(ruta, args);
		// Descomprimir jre antes de arrancar el programa
		if (existeJavaZip()) {
			descomprimirJava();
		}
		String dirPrograma = null;
		String opciones = null;
		String jar = null;
		String jre = null;

		Properties propiedad = new Properties();

		try {
			FileInputStream fileInputStream = null;
			// getParent is null for a bare name such as "programa". In that case
			// version.properties is read from the working directory.
			if (dirEjecucion != null && dirEjecucion.getParent() != null) {
				File fileProperties = new File(dirEjecucion.getParent(),
						"version.properties");

				System.out
						.println("ruta completa version.properties"
								+ fileProperties.getName());
				fileInputStream = new FileInputStream(fileProperties);

			} else {
				fileInputStream = new FileInputStream("version.properties");
			}

			// Cargamos el archivo
			propiedad.load(fileInputStream);

			// Recuperamos las propiedades del archivo
			dirPrograma = propiedad.getProperty("dirPrograma");
			// Defaults to empty so the command string never contains "null".
			opciones = propiedad.getProperty("opciones", "");
			jar = propiedad.getProperty("jar");
			jre = propiedad.getProperty("jre");

			// cerramos el InputStream
			fileInputStream.close();

			// grabamos la ruta personalizada si la hay
			if (!ruta.isEmpty()) {
				// Reached only when version.properties has loaded. A missing file skips writing
				// ruta.properties.
				setRuta(ruta);
			} else {
				setRuta("swt_datisa");
			}
			System.out
					.println("Ya hemos a\u00f1adido al properties la nueva variable");
			fileInputStream.close();

		} catch (Exception e) {
			// jre stays null after any failure here, so the bundled JRE branch below is taken.
			System.out.println("No se encuentra el fichero de properties");
			e.printStackTrace();
		}

		if (jre == null || jre.equals("")) {

			File dir = new File(System.getProperty("user.dir"));
			// Si no se indico carpeta de programa, se usa la predeterminada
			if (dirPrograma == null) {
				dirPrograma = "programa";
			}
			// Si no se indico carpeta de ejecucion, se usa la predeterminada
			if (dirEjecucion == null) {
				dirEjecucion = new File(dir.getAbsolutePath()
						+ File.separator + dirPrograma);
			}

			try {
				// getSistemaOperativo returns lowercase "mac" but capitalised "Windows" and
				// "Unix", so exact comparisons must match that case.
				if(getSistemaOperativo().equals("mac")) {
					loadSWTMac();
					arrancaClienteMac(dirPrograma + File.separator + jar);
				} else {
					loadSWT();
					// A subfolder with "bin" in its name is preferred. Otherwise bin inside the
					// jre1.8.0 subfolder is used.
					Path path = getSubdirectorioBin(System.getProperty("user.dir") + "/jre8/Win");
					if(path == null){
						path = getSubdirectorioJre(System.getProperty("user.dir") + "/jre8/Win");
						path = path.resolve("bin");
					}
					arrancarCliente(path,dirPrograma + File.separator + jar, args);
					VentanaSplash.disposeSplash();
				}
				// Exits as soon as the child has been started. The child keeps running on its own
				// unless arrancarCliente waited for it.
				System.exit(0);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// Se usa el jre indicado en el properties con las opciones de ejecucion

			String primeraComilla = "";
			String segundaComilla = " ";
			// On Windows the java path is wrapped in quotes. Elsewhere it stays unquoted, so sh -c
			// splits it at any space, and opciones may use shell syntax.
			if(getSistemaOperativo().equalsIgnoreCase("windows")){
				primeraComilla = "\"";
				segundaComilla = "\" ";
			}
			// Example on Windows: jre C:\jre, opciones -Xmx512m and jar app.jar give
			// "C:\jre\bin\java" -Xmx512m -jar ./app.jar.
			String comando = primeraComilla + jre + File.separator + "bin" + File.separator + "java" + segundaComilla
					+ opciones + " -jar ./" + jar;

			// Ejecutamos el comando
			System.out.println("Se ejecutara el comando: " + comando);

			try {

				if (getSistemaOperativo().equalsIgnoreCase("windows")) {

					// The child runs in dirEjecucion so that ./jar resolves there. With null it
					// inherits the current directory.
					Runtime.getRuntime().exec(comando, null, dirEjecucion);

				} else {

					String[] listaComando = new String[] { "sh", "-c", comando };

					Runtime.getRuntime().exec(listaComando, null, dirEjecucion);

				}

			} catch (IOException e) {
				System.out.println("Error lanzando ejecutable con jre");
				e.printStackTrace();
				// Status 0 is used on failure as well.
				System.exit(0);
			}
			VentanaSplash.disposeSplash();
			System.exit(0);

		}

	}

	/**
	 * Comprueba si existe el fichero comprimido del jre (jre-windows.zip o, en Mac,
	 * jre-mac.tar.gz) en el directorio de trabajo.
	 *
	 * @return true si el archivo existe, false en caso contrario.
	 */
	private static boolean existeJavaZip() {
		String nombreFichero = "jre-windows.zip";
		if(getSistemaOperativo().equals("mac")) {
			nombreFichero="jre-mac.tar.gz";
		}
		String directorioActual = System.getProperty("user.dir");
		Path rutaFichero = Paths.get(directorioActual, nombreFichero);
		if(Files.exists(rutaFichero)) return true;
		return false;
	}

	/**
	 * Busca entre los subdirectorios (solo primer nivel) de un directorio el que contenga "bin" en su nombre.
	 * Si el directorio no existe, se crea.
	 *
	 * @param directoryPathString La ruta del directorio como un String.
	 * @return El subdirectorio encontrado, o null si no hay ninguno.
	 *         Este método NO es recursivo.
	 */
	public static Path getSubdirectorioBin(String directoryPathString) {
		Path directoryPath = Paths.get(directoryPathString);
		List<Path> subdirectories = null;

		// Si el directorio no existe, se crea
		if (!Files.exists(directoryPath)) {
			try {
				Files.createDirectories(directoryPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Verificar si la ruta realmente apunta a un directorio
		if (!Files.isDirectory(directoryPath)) {
			System.out.println("Error: La ruta no corresponde a un directorio: " + directoryPath);
			return null;
		}

		// Usar Files.list() para obtener un Stream de todos los elementos del directorio
		//    y aplicar un filtro para que solo queden los directorios.
		//    Files.list() es un método conveniente para ver solo el primer nivel sin recursividad.
		try (Stream<Path> paths = Files.list(directoryPath)) {
			subdirectories = paths
					.filter(Files::isDirectory) // Solo nos interesan los directorios
					.collect(Collectors.toList());

		} catch (IOException e) {
			System.err.println("Error de E/S al listar los subdirectorios de " + directoryPath + ": " + e.getMessage());
			e.printStackTrace(); // Imprimir el stack trace para más detalles del error
		}

		// The first matching subdirectory in listing order wins. Files.list gives no fixed order,
		// so with several matches the choice can vary. Matching is by substring, so a name such as
		// "binaries" also counts.
		for (Path path: subdirectories) {
			if(path.getFileName().toString().contains("bin")){
				return path;
			}
		}
		return null;
	}

	/**
	 * Busca entre los subdirectorios (solo primer nivel) de un directorio el que contenga "jre1.8.0" en su nombre.
	 * Si el directorio no existe, se crea.
	 *
	 * @param directoryPathString La ruta del directorio como un String.
	 * @return El subdirectorio encontrado, o null si no hay ninguno.
	 *         Este método NO es recursivo.
	 */
	public static Path getSubdirectorioJre(String directoryPathString) {
		Path directoryPath = Paths.get(directoryPathString);
		List<Path> subdirectories = null;

		// Si el directorio no existe, se crea
		if (!Files.exists(directoryPath)) {
			try {
				Files.createDirectories(directoryPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Verificar si la ruta realmente apunta a un directorio
		if (!Files.isDirectory(directoryPath)) {
			System.out.println("Error: La ruta no corresponde a un directorio: " + directoryPath);
			return null;
		}

		// Usar Files.list() para obtener un Stream de todos los elementos del directorio
		//    y aplicar un filtro para que solo queden los directorios.
		//    Files.list() es un método conveniente para ver solo el primer nivel sin recursividad.
		try (Stream<Path> paths = Files.list(directoryPath)) {
			subdirectories = paths
					.filter(Files::isDirectory) // Solo nos interesan los directorios
					.collect(Collectors.toList());

		} catch (IOException e) {
			System.err.println("Error de E/S al listar los subdirectorios de " + directoryPath + ": " + e.getMessage());
			e.printStackTrace(); // Imprimir el stack trace para más detalles del error
		}

		// Same rule as for "bin": substring match, first one listed.
		for (Path path: subdirectories) {
			if(path.getFileName().toString().contains("jre1.8.0")){
				return path;
			}
		}
		return null;
	}

	/**
	 * Metodo que crea y añade la libreria swt-4.7.jar para poder ser ejecutado
	 * en Mac OS, eliminado previamente la existente.
	 */
	private static void loadSWTMac() {
		try {
			System.out.println("Entrando el loadSWT()");

			eliminaSWT();
			// Paths are relative to the working directory, so the launcher must be started from
			// the install folder.
			File file = new File("swt/swt64mac.jar");

			System.out.println("Copiando SWT....");
			FileUtils.copyFile(file,new File("lib" + File.separator + "swt-4.7.jar"));

			System.out.println("Copiado");

		} catch (Exception e) {
			// Copy errors are only printed. The launch goes on with whatever lib holds.
			e.printStackTrace();
		}
	}

	/**
	 * Eliminar la librería de SWT inicial
	 */
	private static void eliminaSWT() {
		System.out.println("Entrando a eliminaSWT()");
		final File ficheroLibSwt = new File("lib" + File.separator + "swt-4.7.jar");
		try {
			// deleteIfExists does not fail when the file is absent. Other errors are printed and
			// the copy is still attempted.
			Files.deleteIfExists(ficheroLibSwt.toPath());
		} catch (IOException e) {
			System.out.println("Hubo un problema al eliminar el swt-4.7.jar");
			System.out.println(e);
		}
	}

	/**
	 * Obtiene el directorio Contents/Home/bin del JRE de jre8/Mac (subdirectorio cuyo nombre contiene "jre1.8.0")
	 * @return
	 */
	private static Path obtenerPathMac(){
		// Follows the macOS bundle layout jre8/Mac/<jre1.8.0 folder>/Contents/Home/bin.
		return getSubdirectorioJre(System.getProperty("user.dir") + "/jre8/Mac").resolve("Contents").resolve("Home").resolve("bin");
	}

	/**
	 * Método que lanza una nueva ejecución del Cliente utilizando el java del JRE incluido
	 * @param programa: Donde se encuentra el lanzador.jar (dirreccion del Cliente)
	 * @throws IOException
	 */
	private static void arrancaClienteMac(String programa) throws IOException {
		// Permissions are granted only on the run right after an update, when the JRE has just
		// been extracted.
		if(esPrimeraEjecucion) darPermisosMac();

		String javaExecutablePath = obtenerPathMac()
				.resolve("java")
				.toString();

		File javaExec = new File(javaExecutablePath);
		// This check runs even when the system java is chosen below, so a missing bundled JRE
		// always stops the macOS start.
		if (!javaExec.isFile() || !javaExec.canExecute()) {
			System.out.println("El ejecutable Java no se encontró o no tiene permisos de ejecución: " + javaExecutablePath);
			throw new IOException("Java executable not found or not executable: " + javaExecutablePath);
		}

		List<String> comando = new ArrayList<>();
		// If the running JVM is Java 8 below update 451, "java" is resolved from the PATH.
		// Otherwise the bundled executable is used.
		if(!versionValidaJava()){
			// Usa el ejecutable de Java extraído
			comando.add(javaExecutablePath);
		} else comando.add("java"); // Usa el jre del sistema

		// SWT on macOS needs its UI on the first thread, which this JVM flag provides.
		comando.add("-XstartOnFirstThread");
		comando.add("-jar");
		comando.add(programa);

		ProcessBuilder pb = new ProcessBuilder(comando);

		System.out.println("Lanzando nuevo ejecutable con: " + pb.command());
		// The child is not waited on.
		pb.start();
	}

	/**
	 * Comprueba si la versión de Java es la 8 y menor que 451
	 * @return
	 */
	private static boolean versionValidaJava() {
		// Examples: 1.8.0_402 gives true. 1.8.0_451, 11.0.2 and 1.8.0 give false. 1.8.0_402-b08
		// fails parseInt and also gives false.
		String javaVersion = System.getProperty("java.version");

		System.out.println("Versión de Java detectada: " + javaVersion);

		// La condición principal es que debe ser una versión 1.8.0
		if (javaVersion.startsWith("1.8.0")) {
			System.out.println("Estás en Java 8.");

			try {
				// Si es Java 8, extraer y convertir el número de actualización
				int underscoreIndex = javaVersion.indexOf('_');
				if (underscoreIndex != -1 && underscoreIndex + 1 < javaVersion.length()) {
					String updateVersionStr = javaVersion.substring(underscoreIndex + 1);
					int updateVersion = Integer.parseInt(updateVersionStr);

					// Comprobar la condición final: que la actualización sea MENOR que 451
					if (updateVersion < 451) {
						return true; // Cumple la condición (Java 8 y versión < 451)
					} else {
						return false; // Es Java 8, pero la versión es >= 451
					}
				} else {
					// No hay número después de "_"
					return false;
				}

			} catch (NumberFormatException e) {
				// Error en el parseo del número después del "_"
				System.out.println("Error al convertir el número de actualización: " + e.getMessage());
				return false; // No se puede determinar, por lo que no se cumple la condición
			}
		} else {
			// No es Java 8, por lo que no es el requisito
			return false;
		}
	}

	/**
	 * Método que da permisos de ejecución a la jre Java 8 de la Mac evitando bloqueos
	 * @throws IOException
	 */
	private static void darPermisosMac() throws IOException {
		String jreBinPath = obtenerPathMac()
				.toString();

		File jreBinDir = new File(jreBinPath);
		if (!jreBinDir.isDirectory()) {
			System.out.println("El directorio JRE bin no se encontró o no es un directorio: " + jreBinPath);
			throw new IOException("JRE bin directory not found: " + jreBinPath);
		}

		List<String> comando = new ArrayList<>();
		comando.add("/bin/chmod");
		comando.add("-R");
		comando.add("+x");
		comando.add(jreBinPath); // La ruta del directorio del jre

		ProcessBuilder pb = new ProcessBuilder(comando);

		System.out.println("Lanzando chmod con: " + pb.command());
		Process p = null;

		try {
			p = pb.start(); // Inicia el proceso
			final Process proceso = p;

			// Se lee la salida y el error del proceso en nuevos hilos para no bloquear
			// el hilo principal y evitar que el proceso se quede esperando.

			Thread stdoutConsumer = new Thread(() -> {
				try (java.io.BufferedReader reader = new java.io.BufferedReader(
						new java.io.InputStreamReader(proceso.getInputStream()))) {
					String line;
					while ((line = reader.readLine()) != null) {
						System.out.println("chmod stdout: " + line);
					}
				} catch (IOException e) {
					System.err.println("Error leyendo stdout de chmod: " + e.getMessage());
				}
			});

			Thread stderrConsumer = new Thread(() -> {
				try (java.io.BufferedReader reader = new java.io.BufferedReader(
						new java.io.InputStreamReader(proceso.getErrorStream()))) {
					String line;
					while ((line = reader.readLine()) != null) {
						System.err.println("chmod stderr: " + line);
					}
				} catch (IOException e) {
					System.err.println("Error leyendo stderr de chmod: " + e.getMessage());
				}
			});

			stdoutConsumer.start();
			stderrConsumer.start();

			// Espera un máximo de 30 segundos. Si el comando 'chmod' tarda más, lo considera colgado.
			if (!p.waitFor(30, TimeUnit.SECONDS)) {
				System.out.println("chmod no terminó en el tiempo esperado. Puede que se haya colgado.");
				p.destroyForcibly(); // Mata el proceso si no terminó en el tiempo límite
				throw new IOException("chmod command timed out.");
			}

			int exitCode = p.exitValue(); // Usamos p.exitValue() después de p.waitFor()

			if (exitCode != 0) {
				System.out.println("chmod falló con código de salida: " + exitCode);
				throw new IOException("Failed to set permissions with chmod. Exit code: " + exitCode);
			}

			System.out.println("Permisos de ejecución concedidos con éxito a: " + jreBinPath);

		} catch (InterruptedException e) {
			// Esta excepción ocurre si el hilo actual es interrumpido mientras espera a p.waitFor().
			// Asegurarse de matar el proceso si aún existe.
			if (p != null) {
				p.destroyForcibly();
			}
			Thread.currentThread().interrupt(); // Restablecer el estado de interrupción
			throw new IOException("chmod command interrupted.", e);
		} catch (IOException e) {
			// Esta excepción puede ocurrir si el ejecutable chmod no se encuentra o tiene problemas de ejecución.
			throw e; // Relanzamos la excepción para que el llamador sepa del fallo
		}
	}

	/**
	 * Metodo que guarda un properties con la ruta que se ha usado para ejecutar la aplicacion
	 *
	 * @param ruta
	 */
	public static void setRuta(String ruta) {
		try {
			// ruta.properties is written to the working directory and replaced on every call.
			FileOutputStream out = new FileOutputStream("ruta.properties");
			System.out.println("ruta= " + ruta);
			Properties propiedad = new Properties();
			propiedad.setProperty("ruta", ruta);
			// The logs path always uses a backslash, whatever the platform: ruta C:\app gives
			// rutaLogs C:\app\logs.
			propiedad.setProperty("rutaLogs", ruta + "\\" + "logs");
			propiedad.store(out, null);
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ruta = "swt_datisa";
			return;
		} catch (IOException e) {
			e.printStackTrace();
			ruta = "swt_datisa";
			return;
		} catch (Exception e) {
			ruta = "swt_datisa";
			e.printStackTrace();
		}
	}

	/**
	 * Crea un URLClassLoader para el jar indicado
	 *
	 * @param jarUrl
	 * @return
	 */
	private static URLClassLoader getURLClassLoader(URL jarUrl) {
		return new URLClassLoader(new URL[] { jarUrl });
	}

	/**
	 * Metodo para cargar el jar como dependencia e intentar obtener la clase principal.
	 *
	 * @param jarName Ruta del archivo jar
	 */
	private static void CargarJar(String jarName) {
		System.out.println("Cargando jar");
		// añadimos el jar al classpath actual
		String classpath = System.getProperty("java.class.path", ".");
		classpath = classpath + ";" + new File(jarName).getAbsolutePath();
		System.setProperty("java.class.path", classpath);

		System.out.println("El classpath es");
		for (String entrada : classpath.split(";")) {
			System.out.println(entrada);
		}
		// create class loader
		try {
			URLClassLoader urlLoader = getURLClassLoader(new URL("file", null,
					jarName));

			// scan for classes in jar
			JarInputStream jis = new JarInputStream(new FileInputStream(jarName));
			for (JarEntry entry = jis.getNextJarEntry(); entry != null; entry = jis
					.getNextJarEntry()) {
				String name = entry.getName();
				if (name.endsWith(".class")) {
					// strip the class extension
					name = name.substring(0, name.length() - 6);

					name = name.replace('/', '.');
					try {
						System.out.println("Voy a intentar cargar la clase " + name);
						Class<?> cargada = urlLoader.loadClass(name);
						if (name.endsWith(rutaMain)) {
							System.out
									.println("Cargada-----------------------------------------------------");
							System.out.println(name);
							principal = cargada;
							System.out
									.println("Cargada-----------------------------------------------------");
						}
					} catch (Throwable e) {
						System.out.println("\t- not loaded");
						System.out.println("\t " + e.getClass().getName() + ": "
								+ e.getMessage());
					}
				}
			}
			jis.close();

		} catch (Exception e1) {
			System.out.println("No se ha podido cargar el jar");
			e1.printStackTrace();
		}

	}

	private static void comprobarVersion() {
		System.out.println("Comprobando version de java");
		String strVersion =  checkVersionJavaOK();

		if (strVersion != null){
			int ancho = 500;
			int alto = 400;

			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			int x = (screen.width - ancho) / 2;
			int y = (screen.height - alto) / 2;

			String mensaje = "";
			if(strVersion.equals(errorJava9)){
				mensaje = "Java versi\u00f3n 9 no soportada, instale Java 1.8";
			}else{
				mensaje = "Versi\u00f3n de java incorrecta. La versi\ufffdn "
						+ "soportada es 1.8.0\n"
						+ "Puede descargar la \u00faltima versi\u00f3n de Java <a href=\"https://www.java.com/es/download/\">aqu\u00ed</a>. "
						+ "O puede ponerse en contacto con el departamento de soporte de Ejemplosoft.";
				mensaje=strVersion;
			}

			try {
				UIManager.setLookAndFeel(UIManager
						.getSystemLookAndFeelClassName());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (UnsupportedLookAndFeelException e) {
				e.printStackTrace();
			}

			JOptionPane.showMessageDialog(null, new mensajeDialogo(mensaje));
			System.exit(0);
		}

	}

	/**
	 * Metodo para comprobar si es necesario actualizar la aplicacion
	 * @param ruta
	 * @param args
	 */
	private static void comprobarActualizacion(String ruta, String[] args) {
		ArrayList<String> directorios = new ArrayList<String>();
		String strZip = "cliente.zip";
		String strLog = "updater.log";

		// mkdir creates only one level, so each parent must appear earlier in this list, as lib
		// does before lib/jasper and lib/GenericBrowser before its locales folder.
		directorios.add("lib");
		directorios.add("programa");
		directorios.add("swt");
		directorios.add("lib"+ File.separator + "jasper");
		directorios.add("lib"+ File.separator + "x86");
		directorios.add("lib"+ File.separator + "x64");
		directorios.add("lib"+ File.separator + "GenericBrowser");
		directorios.add("lib"+ File.separator + "GenericBrowser" + File.separator +"locales");
		directorios.add("lib"+ File.separator +"jre8");

		String directorioActual = System.getProperty("user.dir");
		File zip = new File(directorioActual + File.separator + strZip);
		if (zip.exists()) {
			try {
				// Marks the run right after an update, so the macOS start grants execute
				// permission on the freshly extracted JRE.
				esPrimeraEjecucion = true;

				// Creamos los directorios necesarios
				for (int i = 0; i < directorios.size(); i++) {
					File directorio = new File(directorioActual + File.separator
							+ directorios.get(i));
					if (!directorio.exists()) {
						if (!directorio.mkdir()) {
							throw new Exception(
									"No se ha podido crear el directorio "
											+ directorio.getAbsolutePath());
						}
					}
				}

				int tamanoBuffer = 1024;
				FileInputStream ficheroZIP = new FileInputStream(
						zip.getAbsolutePath());
				ZipInputStream zis = new ZipInputStream(
						new BufferedInputStream(ficheroZIP));
				byte[] buffer = new byte[tamanoBuffer];
				String rutaBase = new File(directorioActual).getCanonicalPath();
				ZipEntry entrada;
				while ((null != (entrada = zis.getNextEntry()))) {
					String entryName = entrada.getName();
					String rutaDestino = directorioActual + File.separator
							+ entryName;
					File destino = new File(rutaDestino);
					String rutaCanonica = destino.getCanonicalPath();
					// Every zip entry must resolve inside the working directory. Appending the
					// separator before the prefix test matters: with base /opt/app, an entry
					// resolving to /opt/app2/x would pass a bare startsWith but fails against
					// /opt/app/, and an entry ../x resolves to /opt/x and is rejected.
					if (!rutaCanonica.equals(rutaBase)
							&& !rutaCanonica.startsWith(rutaBase.endsWith(File.separator)
									? rutaBase : rutaBase + File.separator)) {
						throw new Exception(
								"La entrada del zip queda fuera del directorio de destino: "
										+ entryName);
					}

					// create the parent directory structure if needed
					if (entrada.isDirectory()) {
						if (!destino.exists()) {
							if (!destino.mkdirs()) {
								throw new Exception(
										"No se ha podido crear el directorio "
												+ destino.getAbsolutePath());
							}
						}
					} else {
						File parentDir = destino.getParentFile();
						if (!parentDir.exists()) {
							if (!parentDir.mkdirs()) {
								throw new Exception(
										"No se ha podido crear el directorio "
												+ parentDir.getAbsolutePath());
							}
						}

						FileOutputStream ficheroSalida = new FileOutputStream(
								destino);
						BufferedOutputStream streamSalida = new BufferedOutputStream(
								ficheroSalida, tamanoBuffer);
						int count;
						while ((count = zis.read(buffer, 0, tamanoBuffer)) != -1) {
							streamSalida.write(buffer, 0, count);
						}
						streamSalida.flush();
						streamSalida.close();
					}
				}
				zis.close();
				ficheroZIP.close();

				// borramos el zip
				zip.delete();

				// descomprimir jre
				System.out.println("Iniciando descompresion de Java");
				// The zip has already been deleted at this point, so a later start does not repeat
				// the update even if this step fails.
				Path direccionJava = descomprimirJava();
				System.out.println("Finalizando descompresion de Java");
				// With an empty ruta, the macOS jar path is just lanzador.jar, relative to the
				// working directory.
				if(getSistemaOperativo().equals("mac")) {
					// Ejecutar el nuevo lanzador con el JRE descomprimido
					arrancaClienteMac(Paths.get(ruta, "lanzador.jar").toString());
				} else {
					// Ejecutar el nuevo lanzador con el JRE descomprimido
					arrancarCliente(direccionJava, "lanzador.jar", args);
				}


			} catch (Exception e) {
				// Any failure during the update overwrites updater.log with the message and ends
				// the process with -1.
				System.out.println(e.getMessage());
				try {
					File log = new File(directorioActual + File.separator
							+ strLog);
					if (!log.exists()) {
						log.createNewFile();
					}
					FileWriter writer = new FileWriter(log);
					writer.write(e.getMessage());
					writer.close();
				} catch (Exception ex) {
				}

				System.exit(-1);
			}
			// Once cliente.zip has been found, the process always exits, with -1 on success and on
			// error alike. The rest of main runs only when there is no zip.
			System.exit(-1);
		}
	}

	/**
	 * Metodo que asegura que el jre esta descomprimido y devuelve el path
	 * del directorio que contiene el ejecutable java
	 *
	 * @return
	 */
	private static Path descomprimirJava() {
		return JreExtractor.ensureJreExtracted();
	}

	/**
	 * Metodo para arrancar el cliente cuando se ha actualizado
	 *
	 * @param ruta
	 *            : Directorio que contiene el ejecutable java
	 * @param programa
	 *            : Ruta del lanzador.jar
	 * @param args
	 * @throws IOException
	 */
	private static void arrancarCliente(Path ruta, String programa, String[] args)
			throws IOException {
		// ruta must be the directory holding the java executable. programa is resolved against
		// this process's working directory.
		List<String> comando = new ArrayList<String>();
		// Launcher arguments are forwarded only when there are 4 or more, and then the parent
		// waits for the child. With fewer, the child gets no arguments and this method returns at
		// once.
		boolean esperar = false;
		comando.add(ruta.resolve("java")
				.toAbsolutePath()
				.toString());
		comando.add("-jar");
		comando.add(programa);
		System.out.println("El comando es: " + comando.toString());

		// Cuando vienen 4 o mas parametros se espera a que acabe el lanzador
		if (args.length >= 4) {
			esperar = true;
			for (int i = 0; i < args.length; i++) {
				comando.add(args[i]);
			}
		}

		// inheritIO sends the child's output and errors to this console.
		Process p = new ProcessBuilder().inheritIO().command(comando).start();
		try {
			if (esperar) {
				p.waitFor();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}



	/**
	 * Metodo que recupera el sistema operativo
	 *
	 * @return Windows, Unix, mac...
	 */
	public static String getSistemaOperativo() {
		// Names other than Windows, Unix/Linux or mac come back as the lowercase os.name.
		String sistema = System.getProperty("os.name").toLowerCase();
		if (sistema.startsWith("windows")) {
			sistema = "Windows";
		} else if (sistema.startsWith("unix")) {
			sistema = "Unix";
		} else if (sistema.startsWith("linux")) {
			sistema = "Unix";
		} else if (sistema.startsWith("mac")) {
			sistema = "mac";
		}

		return sistema;
	}

	/**
	 * Metodo para comprobar que la versión de java es correcta
	 * @return null si es correcta, o el mensaje de error
	 */
	private static String checkVersionJavaOK(){
		System.out.println("Checkeando version java");
		String versionOk = null;
		String verJavaActual =  System.getProperty("java.version");
		System.err.println("Version de java actual: " + verJavaActual);

		String[] tokenVerJavaActual = null;
		String[] tokenVerJavaDatisa = null;

		if(verJavaActual != null){
			tokenVerJavaActual = verJavaActual.split("\\.");
		}


		// version requerida, key java de version.properties
		String verJavaRequerida = recuperaVersionJava();
		if(verJavaRequerida != null){
			tokenVerJavaDatisa = verJavaRequerida.split("\\.");
		}

		try {

			if(tokenVerJavaActual[0].equals("9") && tokenVerJavaDatisa[0].equals("9")){
				return versionOk;
			}
			if(!tokenVerJavaActual[0].equals("9") && tokenVerJavaDatisa[0].equals("9")){
				return "Versi\u00f3n m\u00ednima de Java soportada es Java 9, instale un cliente compatible con versiones de Java superiores";
			}


			int iActual = Integer.parseInt(tokenVerJavaActual[1]);
			int iDatisa = Integer.parseInt(tokenVerJavaDatisa[1]);

			if(iActual<iDatisa){
				versionOk = "Versi\u00f3n de java incorrecta. La versi\ufffdn "
						+ "m\ufffdnima soportada es 1.8.0\n"
						+ "Puede descargar la \u00faltima versi\u00f3n de Java <a href=\"https://www.java.com/es/download/\">aqu\u00ed</a>. "
						+ "O puede ponerse en contacto con el departamento de soporte de Ejemplosoft.";
			}
		} catch (Exception e) {
			System.out.println("No se puede obtener la version de java correcta");
			e.printStackTrace();
		}

		return versionOk;
	}


	/**
	 * metodo que devuelve la version de java que debemos usar.
	 * Es independiente a la instalacion de java en Windows
	 * @return
	 */
	private static String recuperaVersionJava(){
		System.out.println("Recuperando version de java del fichero");
		String versionJava = null;
		Properties propiedad = new Properties();
		try {
			FileInputStream fileInputStream = new FileInputStream("version.properties");
			// Cargamos el archivo
			propiedad.load(fileInputStream);
			versionJava = propiedad.getProperty("java");
			System.out.println("Version java requerida: " +
					((versionJava != null )? versionJava : " nula"));
			fileInputStream.close();
		} catch (Exception e) {
			String msj = "Error al cargar el fichero version.properties para recuperar la versi\u00f3n de java";
			System.out.println(msj);
		}
		return versionJava;
	}

	/**
	 * Metodo que crea y añade la libreria swt-4.7.jar para poder ser ejecutado
	 * en windows, eliminado previamente la existente.
	 */
	public static void loadSWT() {
		try {
			System.out.println("Entrando el loadSWT()");
			System.out.println("*** Si el cliente no arranca por incompatibilidad de SWT, borre el archivo swt-4.7.jar de la carpeta lib y arranque de nuevo ***");
			// antes de copiar una nueva libreria, comprobamos si existe y la
			// eliminamos
			eliminaSWT();
			String jvmArch = System.getProperty("sun.arch.data.model");
			System.out.println(jvmArch);
			// The 64-bit jar is always copied. jvmArch is only printed.
			File file = new File("swt/swt64.jar");
			System.out.println("Cargando swt de 64 bits");
			System.out.println("Copiando SWT....");
			FileUtils.copyFile(file,
					new File("lib" + File.separator + "swt-4.7.jar"));

			System.out.println("Copiado");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
