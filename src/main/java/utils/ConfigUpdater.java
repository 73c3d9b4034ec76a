/*
 * Brings an existing config.yml up to date with the config.yml bundled in the plugin jar, then
 * fixes the order of two blocks under the Embed section. updateConfig loads both files as YAML and
 * adds every key missing from the user's file. It then reads the raw lines to see whether
 * Show-Cause sits below Show-Coordinates or Timestamp sits below Cause-Colours. If either step
 * calls for a change, it backs up the file, saves the merged values, moves those blocks by editing
 * the lines directly and reloads the plugin config. The line helpers find keys by their exact
 * count of leading spaces, so the file must use space indentation.
 */
package utils;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.Ghoul.LastWords.Main;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigUpdater {

    /**
     * Gives access to the data folder, the bundled resource, the logger and the config reload.
     */
    private final Main plugin;

    public ConfigUpdater(Main plugin) {
        this.plugin = plugin;
    }

    public void updateConfig() {
        File configFile = new File(plugin.getDataFolder(), "config.yml");

        // On a first run there is nothing to merge, so the plugin's saveDefaultConfig handles it
        // and no backup or ordering pass runs.
        if (!configFile.exists()) {
            plugin.saveDefaultConfig();
            return;
        }

        // The jar stream is closed by try-with-resources. Any exception from here on is logged as
        // severe, and the file is left as far as it got.
        try (InputStream defaultStream = plugin.getResource("config.yml")) {
            if (defaultStream == null) {
                plugin.getLogger().warning("Could not find default config.yml inside the plugin jar.");
                return;
            }

            YamlConfiguration currentConfig = YamlConfiguration.loadConfiguration(configFile);
            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultStream, StandardCharsets.UTF_8)
            );

            boolean changed = false;

            // getKeys(true) returns full dotted paths at every depth, so each nested default such
            // as Discord.Embed.Timestamp.Format is checked on its own.
            for (String key : defaultConfig.getKeys(true)) {
                if (!currentConfig.contains(key)) {
                    Object value = defaultConfig.get(key);

                    // A missing section is created empty instead of copying the section object;
                    // its leaf values are added through their own dotted paths in this same loop.
                    if (value instanceof ConfigurationSection) {
                        currentConfig.createSection(key);
                    } else {
                        currentConfig.set(key, value);
                    }

                    changed = true;
                    plugin.getLogger().info("Added missing config option: " + key);
                }
            }

            // This runs before any save, so it judges the user's file as it stood.
            boolean orderingNeedsFix = needsDiscordEmbedOrderingFix(configFile);

            if (!changed && !orderingNeedsFix) {
                plugin.getLogger().info("Config is already up to date.");
                return;
            }

            // createBackup catches its own errors, so a failed backup only logs a warning and the
            // update still goes ahead.
            createBackup(configFile);

            if (changed) {
                currentConfig.save(configFile);
            }

            // The ordering pass reads the file back from disk, so it also sees any keys the save
            // just added. It reports false when its rewrite would change nothing.
            boolean orderingChanged = tidyDiscordEmbedOrdering(configFile);

            plugin.reloadConfig();

            if (changed && orderingChanged) {
                plugin.getLogger().info("config.yml has been updated with missing options and Discord embed ordering was cleaned up.");
            } else if (changed) {
                plugin.getLogger().info("config.yml has been updated with missing options.");
            } else if (orderingChanged) {
                plugin.getLogger().info("Discord embed config ordering was cleaned up.");
            }

        } catch (Exception e) {
            plugin.getLogger().severe("Failed to update config.yml.");
            e.printStackTrace();
        }
    }

    /**
     * Looks only at direct children (indent 4) of the first "Embed:" line at indent 2. Missing
     * keys, or any read error, give false. Example: Show-Coordinates at index 10 and Show-Cause at
     * 14 gives 14 > 10, so the result is true.
     */
    private boolean needsDiscordEmbedOrderingFix(File configFile) {
        try {
            List<String> lines = Files.readAllLines(configFile.toPath(), StandardCharsets.UTF_8);

            int embed = findSectionLine(lines, 0, lines.size(), 2, "Embed");
            if (embed == -1) {
                return false;
            }

            int embedEnd = findSectionEnd(lines, embed, 2);

            int showCoordinates = findDirectChildLine(lines, embed + 1, embedEnd, 4, "Show-Coordinates");
            int showCause = findDirectChildLine(lines, embed + 1, embedEnd, 4, "Show-Cause");
            int causeColours = findDirectChildLine(lines, embed + 1, embedEnd, 4, "Cause-Colours");
            int timestamp = findDirectChildLine(lines, embed + 1, embedEnd, 4, "Timestamp");

            if (showCause != -1 && showCoordinates != -1 && showCause > showCoordinates) {
                return true;
            }

            if (timestamp != -1 && causeColours != -1 && timestamp > causeColours) {
                return true;
            }

            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Works on a copy of the lines and takes out the Show-Cause and Timestamp blocks. Show-Cause
     * goes back in before its first listed sibling and Timestamp before Cause-Colours. The file is
     * written only if the result differs from what was read.
     */
    private boolean tidyDiscordEmbedOrdering(File configFile) {
        try {
            List<String> originalLines = Files.readAllLines(configFile.toPath(), StandardCharsets.UTF_8);
            List<String> lines = new ArrayList<>(originalLines);

            int embed = findSectionLine(lines, 0, lines.size(), 2, "Embed");
            if (embed == -1) {
                return false;
            }

            int embedEnd = findSectionEnd(lines, embed, 2);

            List<String> showCause = removeDirectChildBlock(lines, embed + 1, embedEnd, 4, "Show-Cause");

            // Each removal or insertion shifts the indices, so the Embed line and the section end
            // are looked up again before the list is used.
            embed = findSectionLine(lines, 0, lines.size(), 2, "Embed");
            embedEnd = findSectionEnd(lines, embed, 2);

            List<String> timestamp = removeDirectChildBlock(lines, embed + 1, embedEnd, 4, "Timestamp");

            // Loaded after any merge save, so the fallback values below come from the merged
            // config.
            YamlConfiguration currentConfig = YamlConfiguration.loadConfiguration(configFile);

            // When a block was absent, equivalent lines are built from the config values, e.g. "
            // Show-Cause: true" when the value defaults to true.
            if (showCause.isEmpty()) {
                showCause.add("    Show-Cause: " + currentConfig.getBoolean("Discord.Embed.Show-Cause", true));
            }

            if (timestamp.isEmpty()) {
                timestamp.add("    Timestamp:");
                timestamp.add("      Enabled: " + currentConfig.getBoolean("Discord.Embed.Timestamp.Enabled", true));
                timestamp.add("      Format: " + quoteYamlString(currentConfig.getString("Discord.Embed.Timestamp.Format", "dd/MM/yyyy HH:mm:ss")));
            }

            embed = findSectionLine(lines, 0, lines.size(), 2, "Embed");
            embedEnd = findSectionEnd(lines, embed, 2);

            // Keys are tried in this list order, not by position in the file. If Show-Coordinates
            // is missing but Show-World exists, Show-Cause lands just above Show-World.
            int insertShowCause = firstExistingDirectChild(lines, embed + 1, embedEnd, 4,
                    "Show-Coordinates",
                    "Show-World",
                    "Show-Killer",
                    "Show-Weapon",
                    "Cause-Colours"
            );

            // With no anchor, the block goes at the section end. That index is the next line at
            // indent 2 or less, so the block falls after any blank or comment lines that come
            // before it.
            if (insertShowCause == -1) {
                insertShowCause = embedEnd;
            }

            lines.addAll(insertShowCause, showCause);

            embed = findSectionLine(lines, 0, lines.size(), 2, "Embed");
            embedEnd = findSectionEnd(lines, embed, 2);

            int insertTimestamp = findDirectChildLine(lines, embed + 1, embedEnd, 4, "Cause-Colours");

            if (insertTimestamp == -1) {
                insertTimestamp = embedEnd;
            }

            // A blank line is added above Timestamp only when the line above isn't blank already.
            // The trailing blank is needed because the removed block took its trailing blank lines
            // with it and had its edges trimmed.
            if (insertTimestamp > 0 && !lines.get(insertTimestamp - 1).trim().isEmpty()) {
                timestamp.add(0, "");
            }

            if (!timestamp.isEmpty() && timestamp.get(timestamp.size() - 1).trim().length() > 0) {
                timestamp.add("");
            }

            lines.addAll(insertTimestamp, timestamp);

            if (lines.equals(originalLines)) {
                return false;
            }

            Files.write(configFile.toPath(), lines, StandardCharsets.UTF_8);
            return true;

        } catch (Exception e) {
            plugin.getLogger().warning("Could not clean Discord embed config ordering.");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the line of the first key in argument order that exists, not the earliest line among
     * them; -1 if none exist.
     */
    private int firstExistingDirectChild(List<String> lines, int start, int end, int indent, String... keys) {
        for (String key : keys) {
            int line = findDirectChildLine(lines, start, end, indent, key);

            if (line != -1) {
                return line;
            }
        }

        return -1;
    }

    /**
     * Removes the key line and everything nested deeper from lines in place and returns those
     * lines with blank lines trimmed from both ends. It returns an empty list when the key is
     * absent. The scan stops at the first content line indented no deeper than the key, or at the
     * end of the list; it is not limited by end.
     */
    private List<String> removeDirectChildBlock(List<String> lines, int start, int end, int indent, String key) {
        List<String> block = new ArrayList<>();

        int keyLine = findDirectChildLine(lines, start, end, indent, key);
        if (keyLine == -1) {
            return block;
        }

        int blockEnd = keyLine + 1;
        int trailingComment = -1;

        while (blockEnd < lines.size()) {
            String line = lines.get(blockEnd);
            String trimmed = line.trim();

            // Blank lines and comments never end the block, but a comment indented no deeper
            // than the key, after its last child, belongs to what follows and stays there.
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                if (trailingComment == -1 && trimmed.startsWith("#") && getIndent(line) <= indent) {
                    trailingComment = blockEnd;
                }
                blockEnd++;
                continue;
            }

            int currentIndent = getIndent(line);

            if (currentIndent <= indent) {
                break;
            }

            // A deeper content line after a shallow comment shows that the comment sat inside the
            // block, so it stops marking the cut.
            trailingComment = -1;
            blockEnd++;
        }

        // Example: the last child is at 20, a blank line at 21, "    # note" at 22 and the next
        // key at 23. blockEnd becomes 22, so the blank line goes with the block and is then
        // trimmed.
        if (trailingComment != -1) {
            blockEnd = trailingComment;
        }

        for (int i = keyLine; i < blockEnd; i++) {
            block.add(lines.get(i));
        }

        // Removing from the back keeps the lower indices valid while deleting.
        for (int i = blockEnd - 1; i >= keyLine; i--) {
            lines.remove(i);
        }

        while (!block.isEmpty() && block.get(0).trim().isEmpty()) {
            block.remove(0);
        }

        while (!block.isEmpty() && block.get(block.size() - 1).trim().isEmpty()) {
            block.remove(block.size() - 1);
        }

        return block;
    }

    private int findSectionLine(List<String> lines, int start, int end, int indent, String key) {
        return findDirectChildLine(lines, start, end, indent, key);
    }

    /**
     * Skips blank lines and comments and needs an exact leading-space count. "    Timestamp:"
     * matches at indent 4, while "      Timestamp:" and "    Timestamp:x" do not. The end is
     * clamped to the list size.
     */
    private int findDirectChildLine(List<String> lines, int start, int end, int indent, String key) {
        int safeEnd = Math.min(end, lines.size());

        for (int i = start; i < safeEnd; i++) {
            String line = lines.get(i);
            String trimmed = line.trim();

            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }

            if (getIndent(line) != indent) {
                continue;
            }

            if (trimmed.equals(key + ":") || trimmed.startsWith(key + ": ")) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the first later content line indented at or above the section's level, or the list
     * size. Blank and comment lines before it count as inside the section.
     */
    private int findSectionEnd(List<String> lines, int sectionLine, int sectionIndent) {
        for (int i = sectionLine + 1; i < lines.size(); i++) {
            String line = lines.get(i);
            String trimmed = line.trim();

            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }

            int indent = getIndent(line);

            if (indent <= sectionIndent) {
                return i;
            }
        }

        return lines.size();
    }

    /**
     * Only spaces are counted, so a line that starts with a tab has indent 0.
     */
    private int getIndent(String line) {
        int indent = 0;

        while (indent < line.length() && line.charAt(indent) == ' ') {
            indent++;
        }

        return indent;
    }

    /**
     * Backslashes are escaped before quotes so the added escapes aren't doubled. For example, He
     * said "hi" becomes "He said \"hi\"", and null gives "".
     */
    private String quoteYamlString(String input) {
        if (input == null) {
            return "\"\"";
        }

        String escaped = input
                .replace("\\", "\\\\")
                .replace("\"", "\\\"");

        return "\"" + escaped + "\"";
    }

    private void createBackup(File configFile) {
        try {
            File backupFolder = new File(plugin.getDataFolder(), "backups");

            if (!backupFolder.exists()) {
                backupFolder.mkdirs();
            }

            // Names have one-second resolution. Files.copy without options fails if the target
            // exists, so a second backup within the same second is caught and only logged.
            String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
            File backupFile = new File(backupFolder, "config-" + timestamp + ".yml");

            Files.copy(configFile.toPath(), backupFile.toPath());

            plugin.getLogger().info("Created config backup: " + backupFile.getName());
        } catch (Exception e) {
            plugin.getLogger().warning("Could not create config backup before updating.");
            e.printStackTrace();
        }
    }
}
