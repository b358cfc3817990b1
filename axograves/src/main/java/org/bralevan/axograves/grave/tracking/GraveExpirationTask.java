/*
 * Periodic sweep that queues one job per active grave on the scheduler, at that grave's location;
 * each job either expires the grave through the grave service or refreshes its hologram with the
 * translated death cause.
 */
package org.bralevan.axograves.grave.tracking;

import org.bralevan.axograves.death.DeathCauseResolver;
import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.service.GraveService;
import org.bralevan.axograves.hologram.HologramService;
import org.bralevan.axograves.platform.TaskScheduler;

public class GraveExpirationTask implements Runnable {

    private final GraveService graveService;
    private final HologramService hologramService;
    private final DeathCauseResolver deathCauseResolver;
    private final TaskScheduler scheduler;

    public GraveExpirationTask(
            GraveService graveService,
            HologramService hologramService,
            DeathCauseResolver deathCauseResolver,
            TaskScheduler scheduler) {
        this.graveService = graveService;
        this.hologramService = hologramService;
        this.deathCauseResolver = deathCauseResolver;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        // Schedule each grave on the scheduler for its own location
        for (Grave grave : graveService.getAllActiveGraves()) {
            scheduler.runAt(grave.getLocation(), () -> {
                // Expiry is checked inside the queued job rather than in the loop, so it reflects
                // the grave's state when the job runs, and an expired grave gets no hologram
                // refresh.
                if (grave.isExpired()) {
                    graveService.expireGrave(grave);
                } else {
                    hologramService.spawnOrUpdateHologram(
                            grave,
                            deathCauseResolver.getTranslatedCause(grave.getDeathInfo())
                    );
                }
            });
        }
    }
}
