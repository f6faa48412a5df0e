/*
 * Covers `/easyph download`, which fetches a named config through EasyCore and then reloads the
 * plugin. In the first test the files under `easycore/EasyPlaceholders` in the test folder serve
 * as the available configs, and tab completion lists their names. Because the reply arrives after
 * the command returns, the test waits for the chat line with `awaitLine` rather than reading the
 * command's output. With no `easycore` folder written, the console is told the API is not
 * available.
 */
package com.daltavex.easyplaceholders;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostPlayer;

class DownloadTest {
    @TempDir
    File folder;

    @Test
    void downloadsThroughEasyCoreAndReloads() throws Exception {
        TestServer.write(new File(folder, "easycore"), "EasyPlaceholders/shop.yml",
                "placeholders:\n  shopname:\n    placeholders: []\n    output: Diamond Shop\n");
        try (TestServer server = TestServer.start(folder)) {
            HostPlayer steve = server.op("Steve");
            assertEquals(List.of("shop"), server.server.tabComplete(steve, "easyph download sh"));
            server.run(steve, "easyph download shop");
            // The success line comes later than the command, so the assertion polls the player's
            // messages for it.
            TestServer.awaitLine(steve, "Plugin reloaded successfully!");
            assertEquals("Diamond Shop", server.expand(steve, "%easyph_shopname%"));

            server.run(steve, "easyph download nothing");
            // A name with no matching config still returns from the command and reports failure
            // asynchronously.
            TestServer.awaitLine(steve, "Failed to download config 'nothing'!");
        }
    }

    @Test
    void saysSoWithoutEasyCore() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            assertEquals(List.of("[EasyPlaceholders] EasyCore API is not available!"), server.console("easyph download shop"));
        }
    }
}
