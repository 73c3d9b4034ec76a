/*
 * Runs the plug-in through StandInServer against a temporary plugins folder, then checks the
 * config.yml it leaves, the messages it logs and the backups it writes. Each test either writes a
 * config first or leaves it absent, and compares the result with the default config.yml read from
 * the test classpath.
 */
package utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.StandInServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigUpdaterTest {

    @TempDir
    File plugins;

    /**
     * Collects messages the plug-in logs while it starts; within one test it keeps growing across
     * several starts.
     */
    private final List<String> log = new ArrayList<>();

    private String defaults() throws Exception {
        return new String(getClass().getResourceAsStream("/config.yml").readAllBytes(), StandardCharsets.UTF_8);
    }

    private File config() {
        return new File(plugins, "LastWords/config.yml");
    }

    /**
     * With null the config file stays absent, so the plug-in has to create it; otherwise the text
     * is written first, creating LastWords/ as needed. Returns the file's text after one enable.
     */
    private String start(String configText) throws Exception {
        if (configText != null) {
            config().getParentFile().mkdirs();
            Files.writeString(config().toPath(), configText);
        }

        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        // StandInServer names the plug-in's logger after the plug-in, so this name has to match
        // it; removing the handler in finally stops a failed start from feeding later tests.
        Logger.getLogger("LastWords").addHandler(handler);
        try {
            StandInServer.enable(getClass().getClassLoader(), plugins);
        } finally {
            Logger.getLogger("LastWords").removeHandler(handler);
        }
        return Files.readString(config().toPath());
    }

    private File[] backups() {
        // listFiles gives null while the backups folder does not exist, which the up-to-date test
        // relies on.
        return new File(plugins, "LastWords/backups").listFiles();
    }

    @Test
    void firstStartWritesTheDefault() throws Exception {
        assertEquals(defaults(), start(null));
    }

    @Test
    void upToDateConfigIsLeftAlone() throws Exception {
        start(null);
        assertEquals(defaults(), start(null));
        assertTrue(log.contains("Config is already up to date."));
        assertNull(backups());
    }

    @Test
    void olderConfigGetsMissingOptionsAndBackup() throws Exception {
        String old = "Discord:\n  Embed:\n    Show-Coordinates: false\n    Show-Cause: false\n"
                + "    Cause-Colours:\n      FALL: red\n";
        String text = start(old);

        YamlConfiguration updated = YamlConfiguration.loadConfiguration(config());
        for (String key : YamlConfiguration.loadConfiguration(new StringReader(defaults())).getKeys(true)) {
            assertTrue(updated.contains(key), key);
        }
        assertFalse(updated.getBoolean("Discord.Embed.Show-Cause", true));
        assertTrue(log.contains("Added missing config option: Discord.Embed.Timestamp.Format"));
        // The old file listed Show-Coordinates first, so Show-Cause must have been moved ahead of
        // it.
        assertTrue(text.indexOf("Show-Cause") < text.indexOf("Show-Coordinates"));
        // The added Timestamp section follows a blank line and comes before Cause-Colours.
        assertTrue(text.indexOf("\n\n    Timestamp:") < text.indexOf("Cause-Colours"));
        assertEquals(old, Files.readString(backups()[0].toPath()));
    }

    @Test
    void outOfOrderShowCauseIsMoved() throws Exception {
        // The extra comment checks that comments survive the reordering, because the swapped text
        // must come back exactly as this one.
        String commented = defaults().replace("    Show-World", "    # world\n    Show-World");
        String swapped = commented.replace("    Show-Cause: true\n    Show-Coordinates: true\n",
                "    Show-Coordinates: true\n    Show-Cause: true\n");
        assertEquals(commented, start(swapped));
        assertTrue(log.contains("Discord embed config ordering was cleaned up."));
        assertEquals(1, backups().length);
    }

    @Test
    void timestampAloneOutOfOrderMovesWithItsComments() throws Exception {
        String timestamp = "    Timestamp:\n      # shown in the footer\n      Enabled: true\n\n      Format: x\n";
        // (?s) lets .*? span lines, so the shortest match up to the first blank line removes the
        // Timestamp block, which is then appended at the end for the updater to move back.
        String text = start(defaults().replaceFirst("(?s)    Timestamp:.*?\n\n", "") + "\n" + timestamp);
        assertTrue(text.contains("\n\n" + timestamp + "\n    Cause-Colours:"), text);
    }

    @Test
    void longerKeyIsNotTakenForShowCause() throws Exception {
        // Show-Cause-Extra begins with Show-Cause, so only a match on the whole key leaves it in
        // place while the real Show-Cause moves above Show-Coordinates.
        String text = start(defaults().replace("    Show-Cause: true\n    Show-Coordinates: true\n",
                "    Show-Cause-Extra: true\n    Show-Coordinates: true\n    Show-Cause: false\n"));
        assertTrue(text.contains("    Show-Cause-Extra: true\n    Show-Cause: false\n    Show-Coordinates: true\n"), text);
    }

    @Test
    void emptyConfigGetsEveryDefault() throws Exception {
        // An empty file parses to no keys, so every default, nested values included, has to be
        // added.
        start("");
        YamlConfiguration updated = YamlConfiguration.loadConfiguration(config());
        assertEquals("dd/MM/yyyy HH:mm:ss", updated.getString("Discord.Embed.Timestamp.Format", null));
        assertEquals("#FFAA00", updated.getString("Discord.Embed.Cause-Colours.FALL", null));
    }
}
