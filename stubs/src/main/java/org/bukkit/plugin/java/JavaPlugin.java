package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Stand-in for the Bukkit API: the base of a plug-in's main class. StandInServer gives it its
 * data folder and logger before it calls onEnable.
 */
public abstract class JavaPlugin {

    File dataFolder;
    Logger logger;
    private YamlConfiguration config;

    public void onEnable() {
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Reads a file from the plug-in's own jar, or returns null when it holds none.
     */
    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    /**
     * Copies the jar's config.yml into the data folder when none is there yet.
     */
    public void saveDefaultConfig() {
        File configFile = new File(dataFolder, "config.yml");

        if (configFile.exists()) {
            return;
        }

        try (InputStream defaultStream = getResource("config.yml")) {
            dataFolder.mkdirs();
            Files.copy(defaultStream, configFile.toPath());
        } catch (Exception e) {
            logger.severe("Could not save config.yml to " + configFile + ": " + e);
        }
    }

    public void reloadConfig() {
        // Unlike Bukkit, this stub sets no defaults from the jar's config.yml.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }
}
