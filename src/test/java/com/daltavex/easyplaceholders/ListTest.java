/*
 * Compares the two views of `/easyph list`: the console's flat list with file names and the
 * player's tree of folders, files and placeholders, including the `file:` and `folder:` filters.
 * `files` adds `shop.yml`, `myconfig.yml` and `ranks/staff.yml` next to the bundled `config.yml`
 * before each start. The expected total of 4 placeholders in 4 files counts `welcome`, `price`,
 * `mine` and `admin`. The split output `admin_tag` and the `loading` animation appear in the
 * listing but are left out of that total.
 */
package com.daltavex.easyplaceholders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostPlayer;

class ListTest {
    @TempDir
    File folder;

    @BeforeEach
    void files() throws Exception {
        File data = new File(folder, "plugins/EasyPlaceholders");
        TestServer.write(data, "placeholders/shop.yml", "placeholders:\n  price:\n    placeholders: []\n    output: '5'\n");
        TestServer.write(data, "placeholders/myconfig.yml", "placeholders:\n  mine:\n    placeholders: []\n    output: m\n");
        // `admin` has no plain output, only a split whose `tag` output appears in the list as
        // `admin_tag`.
        TestServer.write(data, "placeholders/ranks/staff.yml", "placeholders:\n  admin:\n    placeholder_splits:\n"
                + "      '%test_x%':\n        split: [regex, x]\n        outputs:\n          tag: '{part_1}'\n");
    }

    @Test
    void consoleGetsFlatListWithFileNames() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            List<String> lines = server.console("easyph list");
            assertEquals("[EasyPlaceholders] Configured Placeholders:", lines.get(0));
            assertTrue(lines.containsAll(List.of("[EasyPlaceholders] File: placeholders/config.yml",
                    "[EasyPlaceholders] File: placeholders/shop.yml", "[EasyPlaceholders] File: placeholders/ranks/staff.yml",
                    "[EasyPlaceholders] - %easyph_welcome%", "[EasyPlaceholders] - %easyph_admin%")), lines.toString());
            assertEquals("[EasyPlaceholders] Total: 4 placeholders in 4 file(s)", lines.get(lines.size() - 1));
        }
    }

    @Test
    void playerGetsTreeOfFoldersFilesAndPlaceholders() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            HostPlayer steve = server.op("Steve");
            List<String> all = server.run(steve, "easyph list all");
            assertTrue(all.containsAll(List.of("📁 animations", "  ⚡ %easyph_loading%", "  📄 shop.yml",
                    "  ⚡ price (%easyph_price%)", "📁 ranks", "  📄 staff.yml", "  ⚡ admin (%easyph_admin%)",
                    "    ⚡ admin_tag (%easyph_admin_tag%)", "Total: 4 placeholders in 4 file(s)")), all.toString());
            // Indentation and the ` (%…%)` suffix are stripped so that the exact order, including
            // the blank separator lines, can be compared.
            List<String> tree = server.run(steve, "easyph list").stream().map(line -> line.strip().replaceAll(" \\(.*", "")).toList();
            assertEquals(List.of("EasyPlaceholders Files:", "📁 animations", "⚡ %easyph_loading%", "", "📄 config.yml", "⚡ welcome",
                    "📄 myconfig.yml", "⚡ mine", "📄 shop.yml", "⚡ price", "📁 ranks", "📄 staff.yml", "⚡ admin", "⚡ admin_tag", "",
                    "Total: 4 placeholders in 4 file(s)"), tree, "each file once under its folder, each placeholder once");
            // The `file:` and `folder:` filters take paths relative to the data folder and list
            // only placeholders under that path.
            List<String> file = server.run(steve, "easyph list file:placeholders/shop.yml");
            assertTrue(file.contains("  ⚡ price (%easyph_price%)") && !file.contains("  ⚡ admin (%easyph_admin%)"), file.toString());
            List<String> dir = server.run(steve, "easyph list folder:placeholders/ranks");
            assertTrue(dir.contains("  ⚡ admin (%easyph_admin%)"), dir.toString());
            assertFalse(dir.contains("  ⚡ price (%easyph_price%)"), dir.toString());
        }
    }
}
