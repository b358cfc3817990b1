/*
 * Keeps graves in a single SQLite table and implements the asynchronous repository contract on top
 * of it. init loads the driver through SQLiteDriverLoader, fixes the connection URL and
 * properties, starts one daemon worker thread and creates the table. Every other operation opens a
 * fresh connection and runs on that worker, so queued reads and writes execute one at a time, in
 * submission order. Writes capture the grave's mutable data on the calling thread before they are
 * queued. mapResultSetToGrave turns rows back into Grave objects, and close drains the queue and
 * releases the driver's class loader.
 */
package org.bralevan.axograves.persistence.sqlite;

import java.io.File;
import java.io.IOException;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bralevan.axograves.death.DeathInfo;
import org.bralevan.axograves.grave.inventory.ItemSerializer;
import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.model.GraveItem;
import org.bralevan.axograves.grave.model.GraveState;
import org.bralevan.axograves.persistence.GraveRepository;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;

public class SQLiteGraveRepository implements GraveRepository {

    private final File dataFolder;
    private final String dbFileName;
    private final int maxPoolSize;
    /**
     * Passed to SQLite as busy_timeout, so it is the number of milliseconds a connection waits on
     * a locked database before failing.
     */
    private final long connectionTimeout;
    private final Logger logger;

    /**
     * These fields are set only inside init and stay null until its future completes. Every
     * operation except close depends on them, so init must have finished first.
     */
    private Driver sqliteDriver;
    private URLClassLoader sqliteClassLoader;
    private Properties sqliteProperties;
    /**
     * A single worker thread serialises all database access, so two writes for the same grave run
     * in the order they were queued.
     */
    private ExecutorService executor;
    private String databaseUrl;

    public SQLiteGraveRepository(File dataFolder, String dbFileName, int maxPoolSize, long connectionTimeout, Logger logger) {
        this.dataFolder = dataFolder;
        this.dbFileName = dbFileName;
        this.maxPoolSize = maxPoolSize;
        this.connectionTimeout = connectionTimeout;
        this.logger = logger;
    }

    @Override
    public CompletableFuture<Void> init() {
        // Runs on the common pool rather than on executor, because executor is only created inside
        // this task.
        return CompletableFuture.runAsync(() -> {
            if (!dataFolder.exists()) {
                dataFolder.mkdirs();
            }
            File dbFile = new File(dataFolder, dbFileName);

            this.sqliteDriver = SQLiteDriverLoader.load(dataFolder, logger);
            // The cast holds because SQLiteDriverLoader builds the driver from a URLClassLoader.
            // Keeping a reference lets close release the jar.
            this.sqliteClassLoader = (URLClassLoader) sqliteDriver.getClass().getClassLoader();
            this.sqliteProperties = new Properties();
            sqliteProperties.setProperty("journal_mode", "WAL");
            sqliteProperties.setProperty("synchronous", "NORMAL");
            sqliteProperties.setProperty("busy_timeout", Long.toString(connectionTimeout));
            this.databaseUrl = "jdbc:sqlite:" + dbFile.getAbsolutePath();

            // The thread is a daemon, so it cannot keep the JVM alive; close still waits for the
            // queued tasks to finish.
            this.executor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "AxoGraves-DB-Worker");
                t.setDaemon(true);
                return t;
            });

            // Runs last, because it needs the driver, properties and URL set just above.
            createTables();
        });
    }

    /**
     * IF NOT EXISTS makes this safe to repeat on every start; an existing table is left as it is,
     * even if its columns differ.
     */
    private void createTables() {
        String sql = """
                CREATE TABLE IF NOT EXISTS axograves_data (
                    id VARCHAR(36) PRIMARY KEY,
                    owner_uuid VARCHAR(36) NOT NULL,
                    owner_name VARCHAR(32) NOT NULL,
                    world_name VARCHAR(64) NOT NULL,
                    x DOUBLE NOT NULL,
                    y DOUBLE NOT NULL,
                    z DOUBLE NOT NULL,
                    yaw FLOAT NOT NULL,
                    pitch FLOAT NOT NULL,
                    created_at BIGINT NOT NULL,
                    expires_at BIGINT,
                    damage_cause VARCHAR(64) NOT NULL,
                    killer_name VARCHAR(64),
                    killer_uuid VARCHAR(36),
                    is_pvp BOOLEAN NOT NULL,
                    stored_exp INT NOT NULL,
                    state VARCHAR(16) NOT NULL,
                    items_blob BLOB
                );
                CREATE INDEX IF NOT EXISTS idx_axograves_owner ON axograves_data(owner_uuid);
                CREATE INDEX IF NOT EXISTS idx_axograves_state ON axograves_data(state);
                """;
        // A plain statement, because a prepared one runs only the first of these three.
        try (Connection conn = getConnection();
             Statement statement = conn.createStatement()) {
            statement.executeUpdate(sql);
        } catch (SQLException e) {
            logger.log(Level.SEVERE, "Failed to initialize SQLite database tables", e);
            throw new IllegalStateException("Database initialization failed", e);
        }
    }

    /**
     * There is no pooling: each call opens a new connection, and every caller closes it with
     * try-with-resources. Driver.connect returns null for a URL the driver does not accept, so
     * that case is turned into an SQLException and follows the callers' normal error path.
     */
    private Connection getConnection() throws SQLException {
        Connection connection = sqliteDriver.connect(databaseUrl, sqliteProperties);
        if (connection == null) throw new SQLException("SQLite JDBC rechazó la URL de la base de datos.");
        return connection;
    }

    @Override
    public CompletableFuture<Void> save(Grave grave) {
        // As in update, what can still change is captured on the caller's thread, so later
        // changes to the grave do not leak into this queued write.
        Location loc = grave.getLocation();
        DeathInfo death = grave.getDeathInfo();
        byte[] itemBytes = ItemSerializer.serialize(grave.getItems());
        int experience = grave.getStoredExperience();
        String state = grave.getState().name();
        return CompletableFuture.runAsync(() -> {
            String sql = """
                    INSERT INTO axograves_data (
                        id, owner_uuid, owner_name, world_name, x, y, z, yaw, pitch,
                        created_at, expires_at, damage_cause, killer_name, killer_uuid,
                        is_pvp, stored_exp, state, items_blob
                    ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                    """;
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, grave.getId().toString());
                ps.setString(2, grave.getOwnerUuid().toString());
                ps.setString(3, grave.getOwnerName());
                // A location without a world is stored under the name "world", whereas
                // updateLocation rejects a missing world outright.
                ps.setString(4, loc.getWorld() != null ? loc.getWorld().getName() : "world");
                ps.setDouble(5, loc.getX());
                ps.setDouble(6, loc.getY());
                ps.setDouble(7, loc.getZ());
                ps.setFloat(8, loc.getYaw());
                ps.setFloat(9, loc.getPitch());
                ps.setLong(10, grave.getCreatedAt().toEpochMilli());
                // setObject with null writes SQL NULL, meaning no expiry; mapResultSetToGrave
                // reads that back as a null Instant by checking wasNull.
                ps.setObject(11, grave.getExpiresAt() != null ? grave.getExpiresAt().toEpochMilli() : null);
                // The raw cause text is stored rather than the enum, so mapResultSetToGrave can
                // keep it even when it falls back to CUSTOM.
                ps.setString(12, death.rawCauseName());
                ps.setString(13, death.killerName());
                ps.setString(14, death.killerUuid() != null ? death.killerUuid().toString() : null);
                ps.setBoolean(15, death.isPvP());
                ps.setInt(16, experience);
                ps.setString(17, state);
                ps.setBytes(18, itemBytes);

                ps.executeUpdate();
            } catch (SQLException e) {
                // The failure is logged and rethrown, so the returned future completes
                // exceptionally. A second save with an existing id also ends here, because the id
                // is the primary key.
                logger.log(Level.SEVERE, "Error saving grave " + grave.getId(), e);
                throw new IllegalStateException("Could not save grave " + grave.getId(), e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> update(Grave grave) {
        // The items are serialised before the task is queued, so the stored blob reflects the
        // grave as it was when update was called.
        byte[] itemBytes = ItemSerializer.serialize(grave.getItems());
        int experience = grave.getStoredExperience();
        String state = grave.getState().name();
        return CompletableFuture.runAsync(() -> {
            // Only experience, state and items are written; location changes go through
            // updateLocation.
            String sql = """
                    UPDATE axograves_data
                    SET stored_exp = ?, state = ?, items_blob = ?
                    WHERE id = ?
                    """;
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setInt(1, experience);
                ps.setString(2, state);
                ps.setBytes(3, itemBytes);
                ps.setString(4, grave.getId().toString());

                // Exactly one row must match. Zero means the grave was never saved or was already
                // deleted, and that fails the future instead of passing silently.
                if (ps.executeUpdate() != 1) {
                    throw new SQLException("Grave row does not exist: " + grave.getId());
                }
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Error updating grave " + grave.getId(), e);
                throw new IllegalStateException("Could not update grave " + grave.getId(), e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> delete(UUID graveId) {
        return CompletableFuture.runAsync(() -> {
            String sql = "DELETE FROM axograves_data WHERE id = ?";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, graveId.toString());
                // Deleting an id that does not exist affects no rows and is not treated as an
                // error, unlike update.
                ps.executeUpdate();
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Error deleting grave " + graveId, e);
                throw new IllegalStateException("Could not delete grave " + graveId, e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> updateLocation(UUID graveId, Location location) {
        // A location without a world fails right here, on the caller's thread, before anything is
        // queued.
        String worldName = Objects.requireNonNull(location.getWorld(), "Grave world").getName();
        double x = location.getX();
        double y = location.getY();
        double z = location.getZ();
        float yaw = location.getYaw();
        float pitch = location.getPitch();
        return CompletableFuture.runAsync(() -> {
            // Because of the state filter, a grave in any other state is not moved. A missing or
            // non-ACTIVE grave updates zero rows, and the future fails.
            String sql = "UPDATE axograves_data SET world_name = ?, x = ?, y = ?, z = ?, yaw = ?, pitch = ? WHERE id = ? AND state = 'ACTIVE'";
            try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, worldName);
                statement.setDouble(2, x);
                statement.setDouble(3, y);
                statement.setDouble(4, z);
                statement.setFloat(5, yaw);
                statement.setFloat(6, pitch);
                statement.setString(7, graveId.toString());
                if (statement.executeUpdate() != 1) throw new SQLException("Active grave not found: " + graveId);
            } catch (SQLException error) {
                throw new IllegalStateException("Could not relocate grave " + graveId, error);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Optional<Grave>> findById(UUID graveId) {
        // Returns empty when no row has this id. A row that cannot be mapped, such as one with a
        // malformed UUID, fails the future instead.
        return CompletableFuture.supplyAsync(() -> {
            String sql = "SELECT * FROM axograves_data WHERE id = ?";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, graveId.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return Optional.of(mapResultSetToGrave(rs));
                    }
                }
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Error querying grave " + graveId, e);
                throw new IllegalStateException("Could not read grave " + graveId, e);
            }
            return Optional.empty();
        }, executor);
    }

    @Override
    public CompletableFuture<List<Grave>> findByOwner(UUID ownerUuid) {
        return CompletableFuture.supplyAsync(() -> {
            List<Grave> list = new ArrayList<>();
            // The graves are returned newest first, by creation time; an owner with no graves gets
            // an empty list.
            String sql = "SELECT * FROM axograves_data WHERE owner_uuid = ? ORDER BY created_at DESC";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, ownerUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        list.add(mapResultSetToGrave(rs));
                    }
                }
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Error querying graves for owner " + ownerUuid, e);
                throw new IllegalStateException("Could not read graves for owner " + ownerUuid, e);
            }
            return list;
        }, executor);
    }

    @Override
    public CompletableFuture<List<Grave>> findAllActive() {
        return CompletableFuture.supplyAsync(() -> {
            List<Grave> list = new ArrayList<>();
            // Graves that are mid-claim are loaded along with ACTIVE ones, so both count as live
            // here.
            String sql = "SELECT * FROM axograves_data WHERE state = 'ACTIVE' OR state = 'CLAIMING'";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(mapResultSetToGrave(rs));
                }
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Error querying active graves", e);
                throw new IllegalStateException("Could not read active graves", e);
            }
            return list;
        }, executor);
    }

    @Override
    public CompletableFuture<List<Grave>> findAll() {
        return CompletableFuture.supplyAsync(() -> {
            List<Grave> list = new ArrayList<>();
            String sql = "SELECT * FROM axograves_data ORDER BY created_at DESC";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(mapResultSetToGrave(rs));
                }
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Error querying all graves", e);
                throw new IllegalStateException("Could not read graves", e);
            }
            return list;
        }, executor);
    }

    @Override
    public CompletableFuture<Integer> purgeExpired() {
        return CompletableFuture.supplyAsync(() -> {
            // ACTIVE and CLAIMING rows are kept. The result is the number of rows deleted, 0 when
            // none match.
            String sql = "DELETE FROM axograves_data WHERE state IN ('EXPIRED', 'CLAIMED', 'REMOVED')";
            try (Connection conn = getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                return ps.executeUpdate();
            } catch (SQLException e) {
                logger.log(Level.SEVERE, "Error purging expired graves", e);
                throw new IllegalStateException("Could not purge graves", e);
            }
        }, executor);
    }

    @Override
    public void close() {
        // executor is null if init never ran, in which case there is nothing to drain.
        if (executor != null) {
            // shutdown refuses new tasks but lets the queued ones run; awaitTermination then gives
            // them up to 10 seconds to finish.
            executor.shutdown();
            try {
                if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                    logger.warning("La cola de SQLite no terminó de persistir todas las tumbas en 10 segundos.");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag that awaitTermination cleared, so the calling thread
                // still sees the interruption.
                Thread.currentThread().interrupt();
                logger.log(Level.WARNING, "Interrupción al esperar el cierre de SQLite", e);
            }
        }
        if (sqliteClassLoader != null) {
            try {
                // Runs after the executor has been drained, because queued tasks still load
                // classes from this jar; closing the loader releases the jar file.
                sqliteClassLoader.close();
            } catch (IOException e) {
                logger.log(Level.WARNING, "No se pudo cerrar el cargador de SQLite", e);
            }
        }
    }

    private Grave mapResultSetToGrave(ResultSet rs) throws SQLException {
        UUID id = UUID.fromString(rs.getString("id"));
        UUID ownerUuid = UUID.fromString(rs.getString("owner_uuid"));
        String ownerName = rs.getString("owner_name");
        String worldName = rs.getString("world_name");
        double x = rs.getDouble("x");
        double y = rs.getDouble("y");
        double z = rs.getDouble("z");
        float yaw = rs.getFloat("yaw");
        float pitch = rs.getFloat("pitch");
        
        // Bukkit.getWorld returns null for a world that is not loaded, so such a grave comes back
        // with a world-less Location rather than an error.
        World world = Bukkit.getWorld(worldName);
        Location loc = new Location(world, x, y, z, yaw, pitch);
        
        Instant createdAt = Instant.ofEpochMilli(rs.getLong("created_at"));
        // getLong returns 0 for SQL NULL, so wasNull is what tells a stored NULL (no expiry) apart
        // from an expiry at epoch zero.
        long expiresAtRaw = rs.getLong("expires_at");
        Instant expiresAt = rs.wasNull() ? null : Instant.ofEpochMilli(expiresAtRaw);
        
        String causeRaw = rs.getString("damage_cause");
        EntityDamageEvent.DamageCause cause;
        try {
            // A name that is not a constant of this server's DamageCause falls back to CUSTOM,
            // while causeRaw still keeps the original text in DeathInfo.
            cause = EntityDamageEvent.DamageCause.valueOf(causeRaw);
        } catch (IllegalArgumentException ignored) {
            cause = EntityDamageEvent.DamageCause.CUSTOM;
        }
        String killerName = rs.getString("killer_name");
        String killerUuidRaw = rs.getString("killer_uuid");
        UUID killerUuid = killerUuidRaw != null ? UUID.fromString(killerUuidRaw) : null;
        boolean isPvP = rs.getBoolean("is_pvp");
        
        DeathInfo deathInfo = new DeathInfo(cause, causeRaw, killerName, killerUuid, isPvP);
        
        int storedExp = rs.getInt("stored_exp");
        // State has no fallback: an unknown name throws IllegalArgumentException, which fails the
        // whole query's future.
        GraveState state = GraveState.valueOf(rs.getString("state"));
        byte[] itemsBlob = rs.getBytes("items_blob");
        List<GraveItem> items = ItemSerializer.deserialize(itemsBlob);
        
        return new Grave(id, ownerUuid, ownerName, loc, createdAt, expiresAt, deathInfo, items, storedExp, state);
    }
}
