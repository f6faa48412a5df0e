/*
 * Starts the server on an old settings.yml (file 0), lang.yml (file 2) and a top-level config.yml,
 * then checks the upgrade: version numbers rise to 1 and 9, keys the admin set keep their values
 * while missing ones are added, and config.yml moves into the placeholders folder.
 */
package com.daltavex.easyplaceholders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostPlayer;

class UpgradeTest {
    @TempDir
    File folder;

    @Test
    void oldFilesGetMissingKeysNewVersionsAndTheirPlace() throws Exception {
        File data = new File(folder, "plugins/EasyPlaceholders");
        TestServer.write(data, "settings.yml", "file: 0\nplaceholders:\n  max-parse-depth: 3\n");
        TestServer.write(data, "lang.yml", "file: 2\nmessages:\n  reload-success: '<green>Reloaded!'\n");
        TestServer.write(data, "config.yml", "placeholders:\n  loop:\n    placeholders: []\n    output: 'a%easyph_loop%'\n");
        try (TestServer server = TestServer.start(folder)) {
            HostPlayer steve = server.op("Steve");
            YamlConfiguration settings = YamlConfiguration.loadConfiguration(new File(data, "settings.yml"));
            assertEquals(1, settings.getInt("file", 0));
            assertEquals(3, settings.getInt("placeholders.max-parse-depth", 0), "kept as the admin set it");
            assertEquals("file", settings.getString("memory.storage"));
            assertEquals(30000, settings.getInt("memory.mysql.socket-timeout-ms", 0));
            YamlConfiguration lang = YamlConfiguration.loadConfiguration(new File(data, "lang.yml"));
            assertEquals(9, lang.getInt("file", 0));
            assertTrue(TestServer.LOG.contains("[EasyPlaceholders] Updated lang.yml version from 2 to 9"), TestServer.LOG.toString());
            assertTrue(lang.contains("messages.no-permission") && lang.contains("symbols.file"));
            // The custom reload-success text is used with the plug-in prefix and without its
            // <green> tag, so the upgrade kept the old message.
            assertEquals(List.of("[EasyPlaceholders] Reloaded!"), server.console("easyph reload"));

            assertFalse(new File(data, "config.yml").exists());
            assertTrue(server.read("placeholders/config.yml").contains("loop:"));
            // loop refers to itself and each level adds one a, so three a's show that the kept
            // max-parse-depth of 3 bounds the recursion.
            assertEquals("aaa", server.expand(steve, "%easyph_loop%"), "max-parse-depth 3");
        }
    }
}
