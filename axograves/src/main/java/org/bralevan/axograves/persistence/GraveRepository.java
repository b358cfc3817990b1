package org.bralevan.axograves.persistence;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bralevan.axograves.grave.model.Grave;
import org.bukkit.Location;

/**
 * Contrato abstracto de persistencia de tumbas. Permite intercambiar el
 * proveedor sin tocar la logica de dominio.
 *
 * <p>Todas las operaciones devuelven CompletableFuture.</p>
 */
public interface GraveRepository {

    /**
     * Must complete before any other call; the SQLite implementation creates its worker executor
     * and driver here.
     */
    CompletableFuture<Void> init();

    CompletableFuture<Void> save(Grave grave);

    /** Actualiza inventario, experiencia y estado en una sola operacion. */
    CompletableFuture<Void> update(Grave grave);

    /** Actualiza la ubicacion de una tumba activa. */
    CompletableFuture<Void> updateLocation(UUID graveId, Location location);

    CompletableFuture<Void> delete(UUID graveId);

    CompletableFuture<Optional<Grave>> findById(UUID graveId);

    CompletableFuture<List<Grave>> findByOwner(UUID ownerUuid);

    /**
     * The SQLite implementation also returns graves in CLAIMING state, not only ACTIVE.
     */
    CompletableFuture<List<Grave>> findAllActive();

    CompletableFuture<List<Grave>> findAll();

    /** Elimina tumbas en estado EXPIRED, CLAIMED o REMOVED. Devuelve cuantas borro. */
    CompletableFuture<Integer> purgeExpired();

    /**
     * Blocking, unlike the other operations: the SQLite implementation waits up to 10 seconds for
     * queued writes.
     */
    void close();
}
