package org.bralevan.axograves.support;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.bralevan.axograves.AxoGraves;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.StandInServer;

/**
 * The stand-in server with the plug-in loaded from the build's classes through its plugin.yml, as
 * the server loads a jar. The test's thread is the main thread: time passes only through tick and
 * await. The SQLite driver is put in libs/ beforehand, the cache the driver loader accepts.
 */
public final class TestServer implements AutoCloseable {
    public final Path runFolder;
    public final Server server;
    public final AxoGraves plugin;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    private TestServer(Path runFolder, Set<String> standIns) throws Exception {
        this.runFolder = runFolder;
        // A legacy MaxGraves folder, which the plug-in copies on its first start, carries the driver.
        Path data = runFolder.resolve("plugins/AxoGraves");
        Path legacy = runFolder.resolve("plugins/MaxGraves");
        Path libs = (Files.isDirectory(legacy) && !Files.exists(data) ? legacy : data).resolve("libs");
        Files.createDirectories(libs);
        Path driver = Path.of(System.getProperty("sqlite.jar"));
        Files.copy(driver, libs.resolve(driver.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        server = new Server(runFolder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        StandInServer.installStandIns(server, standIns);
        plugin = (AxoGraves) server.loadPlugin(new File("target/classes"));
        server.enablePlugins();
        await(() -> !server.getScheduler().hasPendingTasks());
    }

    public static TestServer start(String... standIns) throws Exception {
        return new TestServer(Files.createTempDirectory("axograves-test"), Set.of(standIns));
    }

    /** A new server on the same run folder, as after a restart. */
    public static TestServer restart(Path runFolder, String... standIns) throws Exception {
        return new TestServer(runFolder, Set.of(standIns));
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
    }

    /** Ticks (letting the database thread work between ticks) until the condition holds. */
    public void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting; server output:\n" + output());
            }
            server.tick();
            try {
                Thread.sleep(2L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new AssertionError(exception);
            }
        }
    }

    public String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Stops the server; the run folder stays for a restart. */
    public void stop() {
        if (Bukkit.getServer() == server) {
            server.shutdown();
        }
    }

    @Override
    public void close() {
        stop();
        try (Stream<Path> paths = Files.walk(runFolder)) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
