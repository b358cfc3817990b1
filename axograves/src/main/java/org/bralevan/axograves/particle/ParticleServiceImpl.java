/*
 * Draws particles around graves for nearby players, using settings that reload reads from the
 * config and caches in fields. For each grave passed to tickParticles that has a world and a
 * loaded chunk, it collects the players within the view distance and sends particles to them
 * alone. The tick number paces the effects: an urgent pulse on even ticks for graves close to
 * expiry, an owner welcome every fourth tick, and the configured base style on every call,
 * animated by the tick. Field defaults match reload's fallbacks, and the constructor calls reload,
 * so configured values replace them at once.
 */
package org.bralevan.axograves.particle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.bralevan.axograves.config.ConfigManager;
import org.bralevan.axograves.grave.model.Grave;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class ParticleServiceImpl implements ParticleService {

    private final ConfigManager configManager;

    private boolean enabled = true;
    private ParticleStyle style = ParticleStyle.SOUL_AURA;
    private Particle primaryParticle = Particle.SOUL_FIRE_FLAME;
    private int count = 2;
    private double speed = 0.02;
    private double viewDistance = 24.0;
    private double viewDistanceSq = 576.0; // 24^2
    /**
     * reload builds this from clamped RGB values. It only has an effect when the spawned particle
     * is DUST, because spawnForPlayers passes data for no other type.
     */
    private Particle.DustOptions dustOptions;

    private boolean urgentWarningEnabled = true;
    private long urgentThresholdSeconds = 180;
    private Particle urgentParticle = Particle.FLAME;
    private Particle.DustOptions urgentDustOptions;

    private boolean ownerNearbyEnabled = true;
    private double ownerNearbyRadiusSq = 64.0; // 8.0^2
    private Particle ownerNearbyParticle = Particle.HAPPY_VILLAGER;

    public ParticleServiceImpl(ConfigManager configManager) {
        this.configManager = configManager;
        this.reload();
    }

    @Override
    public void reload() {
        FileConfiguration config = configManager.getConfig();

        this.enabled = config.getBoolean("particles.enabled", true);
        this.style = ParticleStyle.fromString(config.getString("particles.style", "SOUL_AURA"));
        this.primaryParticle = parseParticle(config.getString("particles.particle", "SOUL_FIRE_FLAME"), Particle.SOUL_FIRE_FLAME);
        // At least one particle per call, so SOUL_AURA and CUSTOM_DUST always draw something.
        this.count = Math.max(1, config.getInt("particles.count", 2));
        this.speed = config.getDouble("particles.speed", 0.02);
        
        // The view distance is floored at 4 blocks and stored squared, so distance tests compare
        // squared values with no square root; 24 gives 576.
        this.viewDistance = Math.max(4.0, config.getDouble("particles.view-distance", 24.0));
        this.viewDistanceSq = this.viewDistance * this.viewDistance;

        int r = config.getInt("particles.dust-color.red", 255);
        int g = config.getInt("particles.dust-color.green", 170);
        int b = config.getInt("particles.dust-color.blue", 0);
        // Each channel is clamped to 0–255 before Color.fromRGB, which rejects values outside that
        // range. The size is used as given.
        float size = (float) config.getDouble("particles.dust-color.size", 1.0);
        this.dustOptions = new Particle.DustOptions(
                Color.fromRGB(Math.min(255, Math.max(0, r)), Math.min(255, Math.max(0, g)), Math.min(255, Math.max(0, b))),
                size
        );

        // Urgent warning
        this.urgentWarningEnabled = config.getBoolean("particles.urgent-warning.enabled", true);
        this.urgentThresholdSeconds = config.getLong("particles.urgent-warning.threshold-seconds", 180);
        this.urgentParticle = parseParticle(config.getString("particles.urgent-warning.particle", "FLAME"), Particle.FLAME);
        // The urgent dust colour and size are fixed here, not read from the config, and are used
        // only when the urgent particle is DUST.
        this.urgentDustOptions = new Particle.DustOptions(Color.fromRGB(255, 30, 30), 1.2f);

        // Owner welcome
        this.ownerNearbyEnabled = config.getBoolean("particles.owner-nearby-welcome.enabled", true);
        double ownNearRadius = config.getDouble("particles.owner-nearby-welcome.radius", 8.0);
        // Stored squared like the view distance, so 8.0 becomes 64.0.
        this.ownerNearbyRadiusSq = ownNearRadius * ownNearRadius;
        this.ownerNearbyParticle = parseParticle(config.getString("particles.owner-nearby-welcome.particle", "HAPPY_VILLAGER"), Particle.HAPPY_VILLAGER);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void tickParticles(Collection<Grave> activeGraves, long tick) {
        // Nothing is drawn when particles are disabled or the collection is null or empty.
        if (!enabled || activeGraves == null || activeGraves.isEmpty()) return;

        ThreadLocalRandom random = ThreadLocalRandom.current();

        for (Grave grave : activeGraves) {
            Location loc = grave.getLocation();
            if (loc == null) continue;

            World world = loc.getWorld();
            // Graves without a world or in an unloaded chunk are skipped before any player lookup.
            if (world == null || !loc.isChunkLoaded()) continue;

            List<Player> nearbyPlayers = getNearbyPlayers(world, loc, viewDistanceSq);
            // With no player in range, the grave costs nothing more this call.
            if (nearbyPlayers.isEmpty()) continue;

            long remaining = grave.getRemainingSeconds();
            // Urgent means more than 0 and at most the threshold. With 180, a grave with 120
            // seconds left pulses; one at 0 or at 181 does not.
            boolean isUrgent = urgentWarningEnabled && remaining > 0 && remaining <= urgentThresholdSeconds;

            // Even ticks only, so the pulse shows on every other call while the base style draws
            // on every call.
            if (isUrgent && (tick % 2 == 0)) {
                renderUrgentPulse(nearbyPlayers, loc, random);
            }

            if (ownerNearbyEnabled && (tick % 4 == 0)) {
                checkAndRenderOwnerWelcome(nearbyPlayers, grave, loc, random);
            }

            // Render base style
            renderStyle(nearbyPlayers, loc, style, tick, random);
        }
    }

    private void renderStyle(List<Player> players, Location graveLoc, ParticleStyle currentStyle, long tick, ThreadLocalRandom random) {
        // Every style is centred on the middle of the grave's block, ignoring any fraction in the
        // stored location.
        double centerX = graveLoc.getBlockX() + 0.5;
        double centerY = graveLoc.getBlockY() + 0.5;
        double centerZ = graveLoc.getBlockZ() + 0.5;

        switch (currentStyle) {
            case SOUL_AURA -> {
                for (int i = 0; i < count; i++) {
                    // Spread of ±0.35 horizontally and 0 to 0.6 upward from the block centre.
                    double ox = centerX + (random.nextDouble() - 0.5) * 0.7;
                    double oy = centerY + (random.nextDouble() * 0.6);
                    double oz = centerZ + (random.nextDouble() - 0.5) * 0.7;
                    spawnForPlayers(players, primaryParticle, ox, oy, oz, 1, 0.0, 0.02, 0.0, speed, dustOptions);
                }
            }
            case SPIRAL -> {
                // The angle grows 0.35 radians per tick, and the height grows 0.08 blocks per
                // tick, wrapping at 1.4. At tick 10 the angle is 3.5 radians and the point sits
                // 0.2 + 0.8 = 1.0 block above the block floor.
                double angle = (tick * 0.35) % (2 * Math.PI);
                double radius = 0.55;
                double heightOffset = (tick * 0.08) % 1.4;

                double x1 = centerX + Math.cos(angle) * radius;
                double y1 = graveLoc.getBlockY() + 0.2 + heightOffset;
                double z1 = centerZ + Math.sin(angle) * radius;

                spawnForPlayers(players, primaryParticle, x1, y1, z1, 1, 0.0, 0.0, 0.0, 0.0, dustOptions);

                // Adding π puts the second point directly opposite the first at the same height,
                // forming a double helix.
                double x2 = centerX + Math.cos(angle + Math.PI) * radius;
                double z2 = centerZ + Math.sin(angle + Math.PI) * radius;
                spawnForPlayers(players, primaryParticle, x2, y1, z2, 1, 0.0, 0.0, 0.0, 0.0, dustOptions);
            }
            case HALO -> {
                // Three points 120 degrees apart orbit 1.35 blocks above the block floor, turning
                // 0.25 radians per tick.
                double angle = (tick * 0.25) % (2 * Math.PI);
                double haloRadius = 0.45;
                double haloY = graveLoc.getBlockY() + 1.35;

                for (int i = 0; i < 3; i++) {
                    double a = angle + (i * (2 * Math.PI / 3));
                    double hx = centerX + Math.cos(a) * haloRadius;
                    double hz = centerZ + Math.sin(a) * haloRadius;
                    spawnForPlayers(players, primaryParticle, hx, haloY, hz, 1, 0.0, 0.0, 0.0, 0.0, dustOptions);
                }
            }
            case BEACON_PILLAR -> {
                // The beam point rises 0.15 blocks per tick and restarts every 2.5 blocks. At tick
                // 20, 3.0 mod 2.5 = 0.5, so it sits at block Y + 0.8.
                double beamY = graveLoc.getBlockY() + 0.3 + ((tick * 0.15) % 2.5);
                spawnForPlayers(players, primaryParticle, centerX, beamY, centerZ, 1, 0.05, 0.05, 0.05, speed, dustOptions);

                // Occasional bottom flash
                if (tick % 3 == 0) {
                    spawnForPlayers(players, primaryParticle, centerX, graveLoc.getBlockY() + 0.2, centerZ, 2, 0.2, 0.05, 0.2, 0.01, dustOptions);
                }
            }
            case TOTEM_PULSE -> {
                // Draws only every sixth tick: a ring of six points 60 degrees apart and 0.6
                // blocks from the centre, with its start angle shifted 0.1 radians per tick.
                if (tick % 6 == 0) {
                    for (int i = 0; i < 6; i++) {
                        double a = (i * Math.PI / 3) + (tick * 0.1);
                        double px = centerX + Math.cos(a) * 0.6;
                        double py = graveLoc.getBlockY() + 0.4;
                        double pz = centerZ + Math.sin(a) * 0.6;
                        spawnForPlayers(players, primaryParticle, px, py, pz, 1, 0.02, 0.02, 0.02, speed, dustOptions);
                    }
                }
            }
            case CUSTOM_DUST -> {
                for (int i = 0; i < count; i++) {
                    double dx = centerX + (random.nextDouble() - 0.5) * 0.8;
                    double dy = centerY + (random.nextDouble() - 0.2) * 0.8;
                    double dz = centerZ + (random.nextDouble() - 0.5) * 0.8;
                    // This style always uses DUST with the configured dust options, whatever
                    // particle is configured. The vertical spread runs from -0.16 to +0.64 around
                    // the centre.
                    spawnForPlayers(players, Particle.DUST, dx, dy, dz, 1, 0.0, 0.0, 0.0, 0.0, dustOptions);
                }
            }
            case AMBIENT -> {
                // About 60 percent of calls draw one particle, which gives an irregular flicker.
                if (random.nextDouble() < 0.6) {
                    double ax = centerX + (random.nextDouble() - 0.5) * 0.9;
                    double ay = centerY + random.nextDouble() * 0.8;
                    double az = centerZ + (random.nextDouble() - 0.5) * 0.9;
                    spawnForPlayers(players, primaryParticle, ax, ay, az, 1, 0.01, 0.01, 0.01, speed, dustOptions);
                }
            }
        }
    }

    private void renderUrgentPulse(List<Player> players, Location loc, ThreadLocalRandom random) {
        double cx = loc.getBlockX() + 0.5;
        double cy = loc.getBlockY() + 0.8;
        double cz = loc.getBlockZ() + 0.5;

        // DUST gets the fixed red options. Any other urgent particle is sent without data.
        if (urgentParticle == Particle.DUST) {
            spawnForPlayers(players, Particle.DUST, cx, cy, cz, 2, 0.3, 0.2, 0.3, 0.0, urgentDustOptions);
        } else {
            spawnForPlayers(players, urgentParticle, cx, cy, cz, 2, 0.25, 0.15, 0.25, 0.03, null);
        }
    }

    private void checkAndRenderOwnerWelcome(List<Player> players, Grave grave, Location loc, ThreadLocalRandom random) {
        // Only players already within the view distance are checked, so a welcome radius larger
        // than the view distance reaches no further. The particle goes to the owner alone, and the
        // loop stops at the first owner in range.
        for (Player p : players) {
            if (p.getUniqueId().equals(grave.getOwnerUuid())) {
                double distSq = p.getLocation().distanceSquared(loc);
                if (distSq <= ownerNearbyRadiusSq) {
                    double px = loc.getBlockX() + 0.5 + (random.nextDouble() - 0.5) * 0.6;
                    double py = loc.getBlockY() + 1.1 + (random.nextDouble() - 0.5) * 0.3;
                    double pz = loc.getBlockZ() + 0.5 + (random.nextDouble() - 0.5) * 0.6;
                    p.spawnParticle(ownerNearbyParticle, px, py, pz, 1, 0.0, 0.0, 0.0, 0.0);
                    break; // Only the first owner in range
                }
            }
        }
    }

    private List<Player> getNearbyPlayers(World world, Location center, double maxDistSq) {
        List<Player> nearby = new ArrayList<>();
        for (Player p : world.getPlayers()) {
            // Squared distance is compared with the squared limit. The players come from the
            // grave's own world, so both locations share a world.
            if (p.isOnline() && p.getLocation().distanceSquared(center) <= maxDistSq) {
                nearby.add(p);
            }
        }
        return nearby;
    }

    private void spawnForPlayers(List<Player> players, Particle particle, double x, double y, double z,
                                 int count, double offX, double offY, double offZ, double spd, Object data) {
        for (Player player : players) {
            // Data is passed only for DUST with DustOptions, so dustOptions has no effect on any
            // other particle.
            if (particle == Particle.DUST && data instanceof Particle.DustOptions dust) {
                player.spawnParticle(particle, x, y, z, count, offX, offY, offZ, spd, dust);
            } else {
                player.spawnParticle(particle, x, y, z, count, offX, offY, offZ, spd);
            }
        }
    }

    private Particle parseParticle(String name, Particle fallback) {
        if (name == null) return fallback;
        try {
            // Case and surrounding spaces are ignored; null or unknown names return the fallback.
            return Particle.valueOf(name.toUpperCase().trim());
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }
}
