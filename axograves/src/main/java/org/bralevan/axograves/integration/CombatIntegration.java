/*
 * Heuristics for telling whether a Player object stands in for a real player, such as a combat
 * NPC, and for recovering the real player's UUID from it. Both methods only read Bukkit metadata
 * and the runtime class name; they change nothing.
 */
package org.bralevan.axograves.integration;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

public final class CombatIntegration {

    private static final List<String> NPC_METADATA_KEYS = List.of(
            "NPC", "Citizens", "sentinel", // Citizens / generic
            "eternalcombat:combat_npc", "eternalcombat_npc", "eternalcombat:npc", "eternalcombat", // EternalCombat
            "justcombat_npc", "justcombat:npc", "justcombat", // JustCombat
            "CombatNPC", "combatlogx:npc", "CombatLogX_NPC", "combatlogx", // CombatLogX
            "pvpmanager:npc", "PvPManagerNPC", "pvpmanager", // PvP Manager
            "deluxecombat:npc", "DeluxeCombat_NPC", "deluxecombat" // DeluxeCombat
    );

    private CombatIntegration() {
    }

    /**
     * Returns true on the first listed metadata key present, or when the lowercased runtime class
     * name contains one of three substrings; null gives false.
     */
    public static boolean isCombatNPC(Player player) {
        if (player == null) {
            return false;
        }

        // Verificar metadatos de Bukkit
        for (String key : NPC_METADATA_KEYS) {
            if (player.hasMetadata(key)) {
                return true;
            }
        }

        // Verificar por nombre de clase (npc, citizens, fakeplayer)
        String className = player.getClass().getName().toLowerCase();
        if (className.contains("npc") || className.contains("citizens") || className.contains("fakeplayer")) {
            return true;
        }

        return false;
    }

    public static UUID getOriginalPlayerUuid(Player npc) {
        if (npc == null) {
            return null;
        }

        // Intentar obtener la UUID original desde metadatos
        List<String> uuidMetaKeys = List.of(
                "real_uuid", "player_uuid", "combat_player", "owner_uuid", "CombatLogX_UUID"
        );

        // Keys are tried in list order and, within a key, values in order; the first value that
        // parses as a UUID wins and unparseable values are skipped. Null input or no match returns
        // null.
        for (String key : uuidMetaKeys) {
            if (npc.hasMetadata(key)) {
                List<MetadataValue> values = npc.getMetadata(key);
                for (MetadataValue val : values) {
                    try {
                        return UUID.fromString(val.asString());
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        return null;
    }
}
