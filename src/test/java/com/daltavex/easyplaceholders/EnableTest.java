/*
 * Starting from an empty folder, the plugin must create `settings.yml`, `lang.yml` and the bundled
 * `placeholders/config.yml`, add missing language keys without logging any missing message, expand
 * the bundled welcome text, answer to the `easyplaceholders` alias and save `placeholders.memory`
 * when disabled. The server is closed by hand rather than with try-with-resources because the
 * memory file can only be checked after shutdown.
 */
package com.daltavex.easyplaceholders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostPlayer;

class EnableTest {
    @TempDir
    File folder;

    @Test
    void enablesFromBundledFilesAndSavesMemoryOnDisable() throws Exception {
        TestServer server = TestServer.start(folder);
        HostPlayer steve = server.op("Steve");
        assertTrue(new File(server.data, "settings.yml").isFile());
        assertTrue(new File(server.data, "lang.yml").isFile());
        assertTrue(new File(server.data, "placeholders/config.yml").isFile());
        assertTrue(TestServer.LOG.contains("[EasyPlaceholders] Updated lang.yml with missing language keys"));
        assertEquals(List.of(), TestServer.LOG.stream().filter(line -> line.contains("Missing message")).toList());
        assertEquals("&aWelcome to the server!", server.expand(steve, "%easyph_welcome%"));
        assertEquals("EasyPlaceholders Commands:", server.run(steve, "easyplaceholders").get(0));
        // With no message text, `actionbar` replies that it cancelled even though nothing was
        // running.
        assertEquals(List.of("Actionbar message cancelled!"), server.run(steve, "actionbar"));
        server.close();
        assertTrue(new File(server.data, "placeholders.memory").isFile());
    }
}
