/*
 * Exercises the `/easyph` subcommands from both an opped player and the console, comparing the
 * exact message lines returned. Each test gets a fresh server and an opped `Steve` from `start`,
 * and `stop` closes it so the next test's temporary folder starts clean. Some tests change plugin
 * files while the server is running to show that changes take effect only after `easyph reload`.
 */
package com.daltavex.easyplaceholders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostPlayer;

class CommandsTest {
    @TempDir
    File folder;
    /**
     * Replaced before every test by `start`; a test that left it open would leak into the next.
     */
    TestServer server;
    HostPlayer steve;

    @BeforeEach
    void start() throws Exception {
        server = TestServer.start(folder);
        steve = server.op("Steve");
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void helpLinesAndPermission() {
        List<String> help = server.run(steve, "easyph");
        // Nine help lines, with the builder entry last.
        assertEquals(9, help.size());
        assertEquals("/easyph builder - Open the dialog GUI builder (simple/conditional/chance)", help.get(8));
        // `Alex` joins without being opped, so he is refused the command and offered no
        // completions at all.
        HostPlayer alex = server.server.join("Alex");
        assertEquals(List.of("You don't have permission to use this command!"), server.run(alex, "easyph list"));
        assertEquals(List.of(), server.server.tabComplete(alex, "easyph "));
    }

    @Test
    void reloadReadsNewFiles() throws Exception {
        // The file is written while the server runs. Until `reload` the placeholder is unknown,
        // and `expand` returns the token unchanged.
        TestServer.write(server.data, "placeholders/extra.yml", "placeholders:\n  extra:\n    placeholders: []\n    output: more\n");
        assertEquals("%easyph_extra%", server.expand(steve, "%easyph_extra%"));
        assertEquals(List.of("[EasyPlaceholders] Configuration reloaded successfully!"), server.console("easyph reload"));
        assertEquals("more", server.expand(steve, "%easyph_extra%"));
    }

    @Test
    void testShowsColoursAndParseTheRawText() throws Exception {
        // `shout` carries a MiniMessage colour tag, `arrow` contains `->`, and `hue` is a
        // hex-coloured `static_all` animation.
        TestServer.write(server.data, "placeholders/extra.yml", "placeholders:\n  shout:\n    placeholders: []\n    output: '<red>Hey'\n"
                + "  arrow:\n    placeholders: []\n    output: 'A -> B'\n"
                + "animations:\n  hue:\n    type: static_all\n    colors: '<#00FF00>'\n    speed: 4\n    output: 'Hi'\n");
        server.console("easyph reload");
        assertEquals(List.of("Placeholder: %easyph_welcome%", "Result: Welcome to the server!"), server.run(steve, "easyph test welcome"));
        assertEquals("Result: Hi", server.run(steve, "easyph test hue").get(1), "hex colours convert");
        // `parse` takes the name with or without the `easyph_` prefix. It reports the text with
        // the colour tag removed, while `A -> B` is kept as written.
        assertEquals(List.of("Placeholder: %easyph_shout%", "Raw Result: Hey"), server.run(steve, "easyph parse easyph_shout"));
        assertEquals("Raw Result: A -> B", server.run(steve, "easyph parse arrow").get(1), "plain text stays as written");
        // `test` needs a player to expand for, so the console receives the usage line instead.
        assertEquals(List.of("/easyph [reload|list|test|parse|debug|dump|edit|reset|download|builder|actionbar]"),
                server.console("easyph test welcome"), "the console gets the usage");
    }

    @Test
    void debugReportsToChatOrFile() throws Exception {
        List<String> report = server.run(steve, "easyph debug welcome");
        assertTrue(report.containsAll(List.of("=== Debug Report ===", "✓ Placeholder found in: placeholders/config.yml",
                "  Welcome to the server!", "  Type: Simple conditional (0 condition(s))", "  No external placeholders detected",
                "  ✓ No issues detected!", "=== End Debug Report ===")), report.toString());
        List<String> export = server.run(steve, "easyph debug welcome export");
        // The exported file name is whatever follows the fixed prefix of the first message. It
        // must contain only digits, underscores and dashes between `debug_welcome_` and `.txt`.
        String file = export.get(0).substring("Debug report has been exported to ".length());
        assertTrue(file.matches("debug_welcome_[0-9_-]+\\.txt"), file);
        assertTrue(server.read(file).contains("Debugging placeholder: %easyph_welcome%"));
        // An unknown name still produces a report, one that contains the not-found error.
        assertTrue(server.run(steve, "easyph debug nothing").contains("❌ ERROR: Placeholder not found!"));
    }

    @Test
    void dumpWritesTheTree() throws Exception {
        assertEquals(List.of("[EasyPlaceholders] Placeholder tree has been saved to placeholders.dump"), server.console("easyph dump"));
        assertTrue(server.read("placeholders.dump").contains("└── placeholders/\n    └── config.yml\n        └── %easyph_welcome%\n"));
    }

    @Test
    void actionbarRepeatsUntilCancelled() throws Exception {
        TestServer.VALUES.put("test_n", "1");
        // The `<red>` tag does not appear in the recorded action bar text. Changing `test_n`
        // between ticks shows the message is re-expanded while it repeats.
        assertEquals(List.of("Actionbar message started!"), server.run(steve, "actionbar <red>n=%test_n%"));
        server.server.awaitTicks(2);
        TestServer.VALUES.put("test_n", "2");
        server.server.awaitTicks(2);
        assertEquals(List.of("n=1", "n=2"), steve.getActionBars());
        // `easyph actionbar` with no text cancels. After that, the change to 3 produces no new
        // bar.
        assertEquals(List.of("Actionbar message cancelled!"), server.run(steve, "easyph actionbar"));
        TestServer.VALUES.put("test_n", "3");
        server.server.awaitTicks(2);
        assertEquals(List.of("n=1", "n=2"), steve.getActionBars());
        server.run(steve, "easyph actionbar n=%test_n%");
        server.server.awaitTicks(2);
        // Starting again records `n=3` as the third bar, after the two from the first run.
        assertEquals("n=3", steve.getActionBars().get(2));
    }

    @Test
    void tabCompletesSubcommandsNamesTargetsAndTypes() {
        // The subcommand order is asserted exactly. After a placeholder name, `edit` offers `#ALL`
        // followed by online player names, then the types filtered by the typed prefix.
        assertEquals(List.of("reload", "list", "test", "parse", "dump", "edit", "reset", "debug", "download", "builder"),
                server.server.tabComplete(steve, "easyph "));
        assertEquals(List.of("welcome"), server.server.tabComplete(steve, "easyph test we"));
        assertEquals(List.of("#ALL", "Steve"), server.server.tabComplete(steve, "easyph edit welcome "));
        assertEquals(List.of("math"), server.server.tabComplete(steve, "easyph edit welcome Steve m"));
        assertEquals(List.of("export"), server.server.tabComplete(steve, "easyph debug welcome "));
    }
}
