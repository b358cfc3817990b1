/*
 * Contract for drawing grave particles each tick, reloading their settings and reporting whether
 * they are on.
 */
package org.bralevan.axograves.particle;

import java.util.Collection;

import org.bralevan.axograves.grave.model.Grave;

public interface ParticleService {

    void tickParticles(Collection<Grave> activeGraves, long tick);

    void reload();

    boolean isEnabled();

}
