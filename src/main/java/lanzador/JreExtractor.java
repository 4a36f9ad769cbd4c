package lanzador;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public class JreExtractor {

    // Nombres de los archivos JRE comprimidos
    private static final String JRE_MAC_ARCHIVE_NAME = "jre-mac.tar.gz";
    private static final String JRE_WIN_ARCHIVE_NAME = "jre-windows.zip";

    // Directorio base donde se extraerán los JREs ("jre8" dentro del directorio de trabajo)
    private static final Path JRE_EXTRACT_BASE_PATH = Paths.get(System.getProperty("user.dir"), "jre8");
    private static final String JRE_EXTRACTED_FOLDER_NAME_MAC = "Mac";
    private static final String JRE_EXTRACTED_FOLDER_NAME_WIN = "Win";


    /**
     * Verifica si el JRE ya ha sido extraído para el sistema operativo actual y lo extrae si es necesario.
     * Retorna la ruta al directorio 'bin' del JRE extraído si tiene éxito, o null si falla.
     *
     * @return Path al directorio 'bin' del JRE, o null si no se pudo preparar.
     */
    public static Path ensureJreExtracted() {
        String os = System.getProperty("os.name").toLowerCase();
        Path appHomeDir; // Definir appHomeDir fuera del try para que esté en el scope

        // Obtener el directorio de inicio de la aplicación (directorio del jar)
        try {
            // When running from a jar, the code source location is the jar file itself, so
            // getParent yields the folder that contains it.
            appHomeDir = Paths.get(JreExtractor.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        } catch (Exception e) {
            System.err.println("Error al determinar el directorio de inicio de la aplicación: " + e.getMessage());
            e.printStackTrace();
            // Fallback al directorio de trabajo actual si no se pudo determinar
            appHomeDir = Paths.get(System.getProperty("user.dir")); // Asigna un valor
            System.err.println("Usando el directorio de trabajo actual como fallback: " + appHomeDir);
        }

        Path jreExtractPath;
        String jreArchiveName;

        // os.name has been lowercased. Any system matching neither "mac" nor "win" returns null
        // before anything on disk is touched.
        if (os.contains("mac")) {
            jreExtractPath = JRE_EXTRACT_BASE_PATH.resolve(JRE_EXTRACTED_FOLDER_NAME_MAC);
            jreArchiveName = JRE_MAC_ARCHIVE_NAME;
        } else if (os.contains("win")) {
            jreExtractPath = JRE_EXTRACT_BASE_PATH.resolve(JRE_EXTRACTED_FOLDER_NAME_WIN);
            jreArchiveName = JRE_WIN_ARCHIVE_NAME;
        } else {
            System.err.println("Sistema operativo no soportado para la extracción de JRE: " + os);
            return null;
        }

        // --- Verificación: ¿Ya existe el JRE en esta ruta? ---
        try {
            // On a first run the extraction folder does not exist yet, so Files.list throws an
            // IOException. The catch below treats that the same as a missing JRE and goes on to
            // extract.
            Path existingBinPath = getJreBinPath(jreExtractPath, os);
            // Either executable name is accepted, so the same test covers both the macOS and
            // Windows layouts.
            if (existingBinPath != null && (Files.exists(existingBinPath.resolve("java")) || Files.exists(existingBinPath.resolve("java.exe")))) {
                System.out.println("JRE ya existente y parece válido en: " + existingBinPath);
                // Eliminar archivos .zip y .gz antes de retornar
                File win = new File(JRE_WIN_ARCHIVE_NAME);
                win.delete();
                File mac = new File(JRE_MAC_ARCHIVE_NAME);
                mac.delete();
                return existingBinPath;
            }
        } catch (IOException e) {
            System.err.println("Error al verificar JRE existente: " + e.getMessage());
            // Continuar con la extracción si hay un error en la verificación
        }

        // --- Si el JRE NO existe o está incompleto, procedemos a la extracción ---
        System.out.println("JRE no encontrado o inválido. Iniciando extracción a: " + jreExtractPath);

        // Limpiar el directorio de extracción si ya existe y no es válido (solo para evitar archivos parciales)
        if (Files.exists(jreExtractPath)) {
            System.out.println("Limpiando directorio de extracción existente: " + jreExtractPath);
            try {
                // Reverse order puts children before their parents, so each directory is already
                // empty when File::delete reaches it. Failed deletes return false and are ignored,
                // so leftovers can remain.
                Files.walk(jreExtractPath)
                        .sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
            } catch (IOException cleanEx) {
                System.err.println("Advertencia: No se pudo limpiar completamente el directorio: " + cleanEx.getMessage());
            }
        }

        // Crear el directorio de extracción si no existe
        try {
            Files.createDirectories(jreExtractPath);
        } catch (IOException e) {
            System.err.println("Error al crear el directorio de destino: " + jreExtractPath + " - " + e.getMessage());
            e.printStackTrace();
            return null;
        }

        // The archive is looked for next to the jar (or in the working directory after the
        // fallback), while the extraction target is always under the working directory.
        Path jreArchiveFilePath = appHomeDir.resolve(jreArchiveName);
        System.out.println("Buscando JRE comprimido en: " + jreArchiveFilePath);

        if (!Files.exists(jreArchiveFilePath)) {
            System.err.println("No se encontró el archivo JRE comprimido en la ruta esperada: " + jreArchiveFilePath);
            return null;
        }

        try (InputStream jreArchiveStream = Files.newInputStream(jreArchiveFilePath)) {
            System.out.println("Descomprimiendo " + jreArchiveName + "...");

            // Reaching here means os matched "mac" or "win", so every non-mac case is the Windows
            // zip.
            if (os.contains("mac")) {
                extractTarGz(jreArchiveStream, jreExtractPath);
            } else { // Windows
                extractZip(jreArchiveStream, jreExtractPath);
            }
            System.out.println("Descompresión finalizada.");

            // Eliminar el archivo comprimido después de la extracción exitosa
            File win = new File(JRE_WIN_ARCHIVE_NAME);
            win.delete();
            File mac = new File(JRE_MAC_ARCHIVE_NAME);
            mac.delete();

            // Después de la extracción, volver a obtener la ruta de 'bin', ya que la estructura interna cambió
            Path finalJreBinPath = getJreBinPath(jreExtractPath, os);

            if (finalJreBinPath != null) {
                // FileOutputStream does not carry over the tar mode bits, so the binaries arrive
                // without execute permission. If chmod fails, the IOException reaches the catch
                // below and the extracted tree is removed.
                if (os.contains("mac")) {
                    setMacExecutePermissions(finalJreBinPath);
                }
                System.out.println("JRE extraído con éxito y listo desde: " + finalJreBinPath);
                return finalJreBinPath;
            } else {
                System.err.println("Error: No se pudo encontrar la carpeta 'bin' del JRE extraído en la estructura esperada.");
                return null;
            }

        } catch (IOException e) {
            // Any IOException ends up here, including a rejected entry path or a failed chmod.
            // Everything extracted so far is deleted, so the next run does not accept a
            // half-filled tree as valid.
            System.err.println("Error al extraer el JRE: " + e.getMessage());
            e.printStackTrace();
            try {
                Files.walk(jreExtractPath)
                        .sorted(Comparator.reverseOrder())
                        .map(Path::toFile)
                        .forEach(File::delete);
            } catch (IOException cleanEx) {
                System.err.println("Error al limpiar el directorio de extracción tras fallo: " + cleanEx.getMessage());
            }
            return null;
        }
    }

    /**
     * Intenta encontrar la ruta 'bin' del JRE extraído, considerando posibles subdirectorios.
     * Esto es especialmente útil después de la descompresión.
     * @param extractedJreRoot La raíz donde se extrajo el JRE (ej. .../jre8/Mac)
     * @param os El nombre del sistema operativo en minúsculas
     * @return Path al directorio 'bin' o null si no se encuentra.
     * @throws IOException Si hay un problema listando directorios.
     */
    private static Path getJreBinPath(Path extractedJreRoot, String os) throws IOException {
        try (Stream<Path> paths = Files.list(extractedJreRoot)) {
            // Recogemos los subdirectorios de la raíz de extracción
            List<Path> contents = paths.filter(Files::isDirectory).collect(Collectors.toList());
            // Only subdirectories are counted; plain files at the root are ignored. With exactly
            // one folder (the usual archive wrapper) the search continues inside it. With none or
            // several, bin is looked for at the extraction root itself.
            if (contents.size() == 1) {
                // Si solo hay un directorio principal (ej. "jdk-X.Y.Z.jdk"), salta a su interior.
                Path jreRootInSubdir = contents.get(0);
                System.out.println("DEBUG: Encontrado subdirectorio principal del JRE: " + jreRootInSubdir.getFileName());
                return findBinPathInJreRoot(jreRootInSubdir, os);
            } else if (contents.isEmpty() || contents.size() > 1) {
                // Si no hay ninguno o hay varios directorios, buscamos directamente en la raíz de extracción
                System.out.println("DEBUG: Buscando bin directamente en la raíz de extracción: " + extractedJreRoot.getFileName());
                return findBinPathInJreRoot(extractedJreRoot, os);
            }
        }
        System.err.println("No se pudo determinar la estructura del JRE extraído para encontrar 'bin'.");
        return null;
    }

    /**
     * Busca la ruta 'bin' dentro de una ruta de JRE ya pelada (sin el directorio superior como jre8/Mac).
     * @param potentialJreRoot Ruta que se espera que contenga 'bin' o 'Contents/Home/bin'.
     * @param os El nombre del sistema operativo en minúsculas.
     * @return Path al directorio 'bin' o null si no se encuentra.
     */
    public static Path findBinPathInJreRoot(Path potentialJreRoot, String os) {
        Path binPath;
        if (os.contains("mac")) {
            // Primero, verificar la estructura estándar de Mac JRE (Contents/Home/bin)
            binPath = potentialJreRoot.resolve("Contents").resolve("Home").resolve("bin");
            // Mac JRE bundles keep the runtime under Contents/Home. The plain bin folder is tried
            // afterwards as a fallback, and it is the only layout tried on other systems.
            if (Files.exists(binPath) && Files.isDirectory(binPath)) {
                System.out.println("DEBUG: Encontrada estructura Mac JRE (Contents/Home/bin): " + binPath);
                return binPath;
            }
        }

        // Si no es Mac o no encontró la estructura "Contents", asume una estructura 'bin' directa.
        binPath = potentialJreRoot.resolve("bin");
        if (Files.exists(binPath) && Files.isDirectory(binPath)) {
            System.out.println("DEBUG: Encontrada estructura bin directa: " + binPath);
            return binPath;
        }

        // Si llegamos aquí, no se pudo encontrar el 'bin'
        System.err.println("No se encontró la carpeta 'bin' en la ruta JRE esperada: " + potentialJreRoot);
        return null;
    }


    /**
     * Establece permisos de ejecución para todos los archivos en el directorio 'bin' del JRE en macOS.
     * Se usa 'chmod' externo.
     * @param binPath Path al directorio 'bin' del JRE.
     * @throws IOException Si falla la ejecución de 'chmod'.
     */
    private static void setMacExecutePermissions(Path binPath) throws IOException {
        if (Files.exists(binPath) && Files.isDirectory(binPath)) {
            System.out.println("Estableciendo permisos de ejecución en: " + binPath);
            List<String> command = new ArrayList<>();
            command.add("/bin/chmod");
            command.add("-R");
            command.add("+x");
            command.add(binPath.toAbsolutePath().toString());

            ProcessBuilder processBuilder = new ProcessBuilder(command);
            Process process = processBuilder.start();
            try (BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
                 BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {

                String line;
                while ((line = stdout.readLine()) != null) {
                    System.out.println("chmod stdout: " + line);
                }
                while ((line = stderr.readLine()) != null) {
                    System.err.println("chmod stderr: " + line);
                }

                // Both output streams have been read to the end before waitFor is called. A
                // non-zero exit code is turned into an IOException.
                int exitCode = process.waitFor();
                if (exitCode != 0) {
                    System.err.println("Error: chmod terminó con código de salida " + exitCode + " para " + binPath);
                    throw new IOException("Failed to set execute permissions with chmod. Exit code: " + exitCode);
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored before wrapping the exception, so code further up
                // can still see that the thread was interrupted.
                Thread.currentThread().interrupt();
                throw new IOException("chmod process interrupted.", e);
            }
            System.out.println("Permisos de ejecución establecidos.");
        } else {
            System.err.println("Directorio bin no encontrado para establecer permisos: " + binPath);
        }
    }


    /**
     * Extrae un archivo ZIP desde un InputStream a un directorio de destino.
     * @param zipStream El InputStream con el contenido del archivo ZIP.
     * @param destDir La carpeta donde se extraerán los archivos.
     * @throws IOException Si ocurre un error durante la extracción.
     */
    private static void extractZip(InputStream zipStream, Path destDir) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(zipStream))) {
            ZipEntry entry;
            byte[] buffer = new byte[4096];
            while ((entry = zis.getNextEntry()) != null) {
                Path newFilePath = resolveEntryPath(destDir, entry.getName());

                if (entry.isDirectory()) {
                    Files.createDirectories(newFilePath);
                } else {
                    // Parent folders are created for every file because an archive may list a file
                    // before its directory entry, or without one.
                    Files.createDirectories(newFilePath.getParent());
                    try (FileOutputStream fos = new FileOutputStream(newFilePath.toFile())) {
                        int len;
                        while ((len = zis.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
                zis.closeEntry();
            }
        }
    }

    /**
     * Extrae un archivo TAR.GZ desde un InputStream a un directorio de destino.
     * @param tarGzStream El InputStream con el contenido del archivo TAR.GZ.
     * @param destDir La carpeta donde se extraerán los archivos.
     * @throws IOException Si ocurre un error durante la extracción.
     */
    private static void extractTarGz(InputStream tarGzStream, Path destDir) throws IOException {
        try (GzipCompressorInputStream gzipIn = new GzipCompressorInputStream(new BufferedInputStream(tarGzStream));
             TarArchiveInputStream tarIn = new TarArchiveInputStream(gzipIn)) {

            TarArchiveEntry entry;
            byte[] buffer = new byte[4096];
            while ((entry = tarIn.getNextEntry()) != null) {
                Path newFilePath = resolveEntryPath(destDir, entry.getName());

                if (entry.isDirectory()) {
                    Files.createDirectories(newFilePath);
                } else {
                    Files.createDirectories(newFilePath.getParent());
                    try (FileOutputStream fos = new FileOutputStream(newFilePath.toFile())) {
                        int len;
                        while ((len = tarIn.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    }
                }
            }
        }
    }

    /**
     * Resuelve el nombre de una entrada del archivo comprimido dentro del directorio de destino.
     * @param destDir La carpeta donde se extraerán los archivos.
     * @param entryName El nombre de la entrada.
     * @return La ruta normalizada de la entrada dentro de destDir.
     * @throws IOException Si la entrada queda fuera del directorio de destino.
     */
    private static Path resolveEntryPath(Path destDir, String entryName) throws IOException {
        // For example, destDir "jre8/Win" and entry "jdk/bin/java.exe" give "<absolute working
        // dir>/jre8/Win/jdk/bin/java.exe".
        Path base = destDir.toAbsolutePath().normalize();
        Path target = base.resolve(entryName).normalize();
        // Both paths are normalized before the prefix check, so a name like "../x" or an absolute
        // name ends up outside base and is rejected. The IOException aborts the whole extraction,
        // and the caller then deletes what was already written.
        if (!target.startsWith(base)) {
            throw new IOException("Entrada fuera del directorio de destino: " + entryName);
        }
        return target;
    }

    /**
     * Método principal para probar la extracción del JRE.
     */
    public static void main(String[] args) {
        // A null result means the JRE could not be prepared and the program exits with status 1.
        // The exit code of "java -version" is only printed.
        Path jreBinPath = ensureJreExtracted();

        if (jreBinPath != null) {
            System.out.println("\nJRE ready to use from: " + jreBinPath);
            try {
                System.out.println("Intentando ejecutar 'java -version' con el JRE extraído...");

                List<String> command = new ArrayList<>();
                command.add(jreBinPath.resolve("java").toAbsolutePath().toString());
                command.add("-version");

                ProcessBuilder pb = new ProcessBuilder(command);
                pb.inheritIO();
                Process p = pb.start();
                int exitCode = p.waitFor();
                System.out.println("'java -version' exited with code: " + exitCode);
            } catch (IOException | InterruptedException e) {
                System.err.println("Error al ejecutar 'java -version' con el JRE extraído: " + e.getMessage());
                e.printStackTrace();
            }
        } else {
            System.err.println("\nFallo al asegurar la extracción del JRE. La aplicación no puede continuar.");
            System.exit(1);
        }
    }
}
