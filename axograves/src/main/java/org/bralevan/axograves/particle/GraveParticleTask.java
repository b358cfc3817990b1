/*
 * Drives grave particles. Each run increments a counter, then schedules one job per active grave
 * at that grave's location, and each job hands the ParticleService a single-grave list and the
 * counter. While particles are disabled, the counter does not advance.
 */
package org.bralevan.axograves.particle;

import java.util.Collection;
import java.util.List;

import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.service.GraveService;
import org.bralevan.axograves.platform.TaskScheduler;

public class GraveParticleTask implements Runnable {

    private final GraveService graveService;
    private final ParticleService particleService;
    private long tickCounter = 0;
    private final TaskScheduler scheduler;

    public GraveParticleTask(GraveService graveService, ParticleService particleService, TaskScheduler scheduler) {
        this.graveService = graveService;
        this.particleService = particleService;
        this.scheduler = scheduler;
    }

    @Override
    public void run() {
        if (!particleService.isEnabled()) return;

        tickCounter++;
        Collection<Grave> activeGraves = graveService.getAllActiveGraves();

        for (Grave grave : activeGraves) {
            // The lambda reads the tickCounter field when it runs, not when it was scheduled.
            scheduler.runAt(grave.getLocation(), () -> {
                particleService.tickParticles(List.of(grave), tickCounter);
            });
        }
    }
}
