/*
 * Plug-in entry point; enabling it only runs the config updater.
 */
package me.Ghoul.LastWords;

import org.bukkit.plugin.java.JavaPlugin;

import utils.ConfigUpdater;

public class Main extends JavaPlugin {

    @Override
    public void onEnable() {
        new ConfigUpdater(this).updateConfig();
    }
}
