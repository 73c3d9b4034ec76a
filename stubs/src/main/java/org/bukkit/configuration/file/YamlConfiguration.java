/*
 * Loads YAML into nested sections and saves them back as block YAML, which keeps no comments.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Stand-in for the Bukkit API: a configuration read from and saved to YAML through SnakeYAML.
 */
public class YamlConfiguration extends ConfigurationSection {

    private static final Logger LOGGER = Logger.getLogger(YamlConfiguration.class.getName());

    /**
     * A missing, empty or unparsable file gives an empty configuration; the reason is logged.
     */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException e) {
            LOGGER.warning("Cannot load " + file + ": " + e);
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();

        try {
            Object root = new Yaml().load(reader);

            if (root instanceof Map) {
                fill(config, (Map<?, ?>) root);
            } else {
                LOGGER.warning("Configuration holds no keys: " + root);
            }
        } catch (YAMLException e) {
            LOGGER.warning("Cannot parse configuration: " + e.getMessage());
        }

        return config;
    }

    private static void fill(ConfigurationSection section, Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());

            if (entry.getValue() instanceof Map) {
                fill(section.createSection(key), (Map<?, ?>) entry.getValue());
            } else {
                section.set(key, entry.getValue());
            }
        }
    }

    /**
     * Writes block-style YAML with 2-space indents.
     */
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);

        // Unlike Bukkit's save, which first creates missing parent folders, this stub writes at
        // once, so a missing folder makes the write throw.
        Files.writeString(file.toPath(), new Yaml(options).dump(toMap(this)), StandardCharsets.UTF_8);
    }

    private static Map<String, Object> toMap(ConfigurationSection section) {
        Map<String, Object> map = new LinkedHashMap<>();

        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            map.put(key, value instanceof ConfigurationSection ? toMap((ConfigurationSection) value) : value);
        }

        return map;
    }
}
