package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Stand-in for the Bukkit server, its plug-in start alone: it loads a plug-in jar, reads its
 * plugin.yml, creates the main class with the data folder plugins/(name) and calls onEnable.
 */
public class StandInServer {

    /**
     * Takes the plug-in jar's path; plugins/ lies under the working directory.
     */
    public static void main(String[] args) throws Exception {
        URL jar = new File(args[0]).toURI().toURL();
        enable(new URLClassLoader(new URL[] {jar}, StandInServer.class.getClassLoader()), new File("plugins"));
    }

    public static void enable(ClassLoader loader, File pluginsFolder) throws Exception {
        YamlConfiguration description;

        try (InputStream stream = loader.getResourceAsStream("plugin.yml")) {
            description = YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
        }

        String name = description.getString("name", null);
        Class<?> mainClass = loader.loadClass(description.getString("main", null));

        JavaPlugin plugin = (JavaPlugin) mainClass.getDeclaredConstructor().newInstance();
        plugin.dataFolder = new File(pluginsFolder, name);
        plugin.logger = Logger.getLogger(name);
        // Unlike Bukkit, only onEnable is called here, with no onLoad and no check of plugin.yml's
        // fields.
        plugin.onEnable();
    }
}
