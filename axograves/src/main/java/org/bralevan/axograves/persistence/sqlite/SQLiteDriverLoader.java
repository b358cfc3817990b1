/*
 * Obtains a JDBC Driver for SQLite at run time. load looks for the driver jar in the data folder's
 * libs directory and checks its SHA-256 against a fixed digest. When that check fails it downloads
 * a fresh copy through a temporary file, then loads the driver class from an isolated class loader
 * and instantiates it. Both isValid and download verify the bytes through sha256, so the jar that
 * gets loaded has matched the digest when it was checked. Every failure inside load surfaces as a
 * single IllegalStateException.
 */
package org.bralevan.axograves.persistence.sqlite;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Driver;
import java.util.HexFormat;
import java.util.logging.Logger;

/**
 * Descarga, verifica y carga el driver SQLite mediante un loader propio de AxoGraves.
 */
final class SQLiteDriverLoader {

    private static final String VERSION = "3.47.2.0";
    /**
     * Expected digest as lowercase hex; HexFormat.of() also formats in lowercase, so an exact
     * string comparison is enough.
     */
    private static final String SHA256 = "d01df92d62c505beaa3cad33e41fa28876ecc111dd1f8dbc44bf7234cdcba7e3";
    private static final String DRIVER_CLASS = "org.sqlite.JDBC";
    private static final String DOWNLOAD_URL = "https://repo.maven.apache.org/maven2/"
            + "org/xerial/sqlite-jdbc/" + VERSION + "/sqlite-jdbc-" + VERSION + ".jar";

    private SQLiteDriverLoader() {}

    static Driver load(File dataFolder, Logger logger) {
        // The file name embeds VERSION, so changing the version makes load look for, and if needed
        // fetch, a different file instead of reusing the old jar.
        Path library = dataFolder.toPath().resolve("libs").resolve("sqlite-jdbc-" + VERSION + ".jar");
        try {
            Files.createDirectories(library.getParent());
            if (!isValid(library)) {
                logger.info("Descargando SQLite JDBC " + VERSION + " (requerido para la base de datos)...");
                download(library);
            }
            // The parent is the platform class loader, so the driver classes resolve only from
            // this jar and the JDK. The loader must stay open while the driver is in use;
            // SQLiteGraveRepository.close closes it.
            URLClassLoader loader = new URLClassLoader(
                    new URL[]{library.toUri().toURL()}, ClassLoader.getPlatformClassLoader());
            Class<?> driverType = Class.forName(DRIVER_CLASS, true, loader);
            // Callers use the returned instance's connect method directly, since the driver came
            // from a loader the rest of the plugin cannot see.
            return (Driver) driverType.getDeclaredConstructor().newInstance();
        } catch (Exception exception) {
            throw new IllegalStateException(
                    "No se pudo preparar SQLite JDBC " + VERSION
                            + ". Revisa la conexión del servidor y vuelve a iniciar AxoGraves.", exception);
        }
    }

    /**
     * A missing file or any mismatch, such as a truncated earlier download, returns false, and
     * load then downloads the jar again.
     */
    private static boolean isValid(Path library) throws IOException, NoSuchAlgorithmException {
        if (!Files.isRegularFile(library)) return false;
        return SHA256.equals(HexFormat.of().formatHex(sha256(library)));
    }

    private static void download(Path library) throws IOException, NoSuchAlgorithmException {
        // The transfer goes to a sibling .part file, so an interrupted download never lands at the
        // final path.
        Path temporary = library.resolveSibling(library.getFileName() + ".part");
        URLConnection connection = URI.create(DOWNLOAD_URL).toURL().openConnection();
        // Both timeouts are in milliseconds: 15 seconds to connect and 60 seconds of silence
        // between reads.
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(60_000);
        try (InputStream input = connection.getInputStream()) {
            Files.copy(input, temporary, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            // A failed transfer removes the partial file before the exception is rethrown.
            Files.deleteIfExists(temporary);
            throw exception;
        }
        if (!SHA256.equals(HexFormat.of().formatHex(sha256(temporary)))) {
            Files.deleteIfExists(temporary);
            throw new IOException("La suma SHA-256 del driver SQLite descargado no coincide.");
        }
        try {
            // The move is atomic where the file system supports it; otherwise it falls back to a
            // plain replace.
            Files.move(temporary, library,
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, library, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Reads the file in 8 KiB chunks, so the whole jar is never held in memory at once.
     */
    private static byte[] sha256(Path file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return digest.digest();
    }
}
