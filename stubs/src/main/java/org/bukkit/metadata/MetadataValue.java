// Stand-in for the Paper API (not served by any registry we reach): a metadata value that another
// plug-in set on an entity.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class MetadataValue {
    private final Object value;

    public MetadataValue(Plugin owningPlugin, Object value) {
        this.value = value;
    }


    public String asString() {
        return value == null ? "" : value.toString();
    }

}
