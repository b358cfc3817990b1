// Stand-in for the Paper API (not served by any registry we reach): a section of a configuration,
// read by dotted paths. Values missing here come from the root's defaults, unless the caller gives
// its own default.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final FileConfiguration root;
    private final String fullPath;

    protected ConfigurationSection() {
        this.root = (FileConfiguration) this;
        this.fullPath = "";
    }

    protected ConfigurationSection(FileConfiguration root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }


    public Set<String> getKeys(boolean deep) {
        // Keys that exist only in the defaults never appear here; Bukkit adds them when the root's
        // copyDefaults option is on.
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection child) {
                for (String childKey : child.getKeys(true)) {
                    keys.add(entry.getKey() + "." + childKey);
                }
            }
        }
        return keys;
    }

    public Object get(String path) {
        return get(path, getDefault(path));
    }

    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        // An empty path finds no value and gives def, whereas Bukkit returns this section itself.
        if (dot < 0) {
            Object value = values.get(path);
            return value == null ? def : value;
        }
        Object child = values.get(path.substring(0, dot));
        return child instanceof ConfigurationSection section ? section.get(path.substring(dot + 1), def) : def;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                values.remove(path);
            } else {
                values.put(path, value instanceof Map<?, ?> map ? toSection(path, map) : value);
            }
            return;
        }
        String head = path.substring(0, dot);
        Object child = values.get(head);
        // Missing or non-section parents are replaced by new sections even when value is null, so
        // set("a.b", null) leaves an empty section at a; Bukkit returns without touching anything
        // in that case.
        if (!(child instanceof ConfigurationSection)) {
            child = new ConfigurationSection(root, childPath(head));
            values.put(head, child);
        }
        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }

    private ConfigurationSection toSection(String key, Map<?, ?> map) {
        ConfigurationSection section = new ConfigurationSection(root, childPath(key));
        map.forEach((childKey, childValue) -> section.set(String.valueOf(childKey), childValue));
        return section;
    }

    private String childPath(String key) {
        return fullPath.isEmpty() ? key : fullPath + "." + key;
    }

    protected Object getDefault(String path) {
        FileConfiguration defaults = root.getDefaults();
        return defaults == null || defaults == root ? null : defaults.get(childPath(path));
    }

    public boolean contains(String path) {
        return get(path) != null;
    }


    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        // A section found at the path falls back to def here, whereas Bukkit returns the section's
        // toString.
        return value != null && !(value instanceof ConfigurationSection) ? value.toString() : def;
    }

    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number number ? number.intValue() : 0);
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number number ? number.longValue() : 0L);
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number number ? number.doubleValue() : 0D);
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean bool && bool);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean bool ? bool : def;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    public List<String> getStringList(String path) {
        List<?> list = getList(path);
        List<String> strings = new ArrayList<>();
        if (list != null) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean || item instanceof Character) {
                    strings.add(String.valueOf(item));
                }
            }
        }
        return strings;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<?> list = getList(path);
        List<Map<?, ?>> maps = new ArrayList<>();
        if (list != null) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> map) {
                    maps.add(map);
                }
            }
        }
        return maps;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    /** The values of this section as plain maps and lists, for writing out. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key, value instanceof ConfigurationSection section ? section.toMap() : value));
        return map;
    }
}
