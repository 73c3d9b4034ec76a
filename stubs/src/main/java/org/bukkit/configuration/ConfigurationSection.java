package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Bukkit API: a section of a configuration. Keys keep their file order and a
 * path such as "Discord.Embed.Timestamp" walks down the nested sections.
 */
public class ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * With deep set, each section's path comes right before the paths of its children.
     */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();

        for (Map.Entry<String, Object> entry : values.entrySet()) {
            keys.add(entry.getKey());

            if (deep && entry.getValue() instanceof ConfigurationSection) {
                for (String child : ((ConfigurationSection) entry.getValue()).getKeys(true)) {
                    keys.add(entry.getKey() + "." + child);
                }
            }
        }

        return keys;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public Object get(String path) {
        // An empty path gives null here, while Bukkit returns the section itself.
        int dot = path.indexOf('.');

        if (dot == -1) {
            return values.get(path);
        }

        Object child = values.get(path.substring(0, dot));
        return child instanceof ConfigurationSection ? ((ConfigurationSection) child).get(path.substring(dot + 1)) : null;
    }

    /**
     * Missing parent sections are created, and a plain value standing where a parent section is
     * needed is replaced by one.
     */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');

        if (dot == -1) {
            // Unlike Bukkit, which removes the key when the value is null, this stub keeps it.
            values.put(path, value);
            return;
        }

        Object child = values.get(path.substring(0, dot));

        if (!(child instanceof ConfigurationSection)) {
            child = createSection(path.substring(0, dot));
        }

        ((ConfigurationSection) child).set(path.substring(dot + 1), value);
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection section = new ConfigurationSection();
        set(path, section);
        return section;
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }
}
