/*
 * Runs legacy data migration on every item of the given graves, then saves only the graves where
 * some item reported a change and returns how many were saved.
 */
package org.bralevan.axograves.grave.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bralevan.axograves.grave.model.Grave;
import org.bralevan.axograves.grave.model.GraveItem;
import org.bralevan.axograves.persistence.GraveRepository;

public final class GraveDataMigration {

    private GraveDataMigration() {}

    public static int migrate(List<Grave> graves, GraveRepository repository) {
        List<Grave> changed = new ArrayList<>();
        for (Grave grave : graves) {
            boolean migrated = false;
            for (GraveItem item : grave.getItems()) {
                if (item.getItemData().length > 0) {
                    // Force deserialization of the stored data before migrating
                    item.getItemStack();
                }
                // The |= keeps the flag true once any item migrates, while still calling
                // migrateLegacyData on every remaining item.
                migrated |= item.migrateLegacyData();
            }
            if (migrated) {
                changed.add(grave);
            }
        }

        // Saves start only after scanning ends, and each update is joined before the next begins.
        for (Grave grave : changed) {
            repository.update(grave).join();
        }
        return changed.size();
    }
}
