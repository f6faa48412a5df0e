/*
 * Drives the dialog builder the way a player would, opening it with `easyph builder` and filling
 * it with `input` and `click` commands. The test then checks the chat reply, the YAML written to
 * `placeholders/config.yml` and the expanded result. The builder session outlasts a single dialog.
 * The count in the final `Finish` message covers every placeholder created since the session
 * began, and a rejected entry is not counted.
 */
package com.daltavex.easyplaceholders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostPlayer;
import net.kyori.adventure.text.Component;

class BuilderTest {
    @TempDir
    File folder;

    /** Types each "key value" line into the open dialog, then presses the button. */
    private static List<String> fill(TestServer server, HostPlayer player, String button, String... inputs) {
        for (String input : inputs) {
            server.run(player, "input " + input);
        }
        // Only the messages from the button press are returned; replies to the `input` lines are
        // dropped.
        return server.run(player, "click " + button);
    }

    @Test
    void simpleDialogWritesAnExpandingPlaceholder() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            HostPlayer steve = server.op("Steve");
            server.run(steve, "easyph builder");
            server.run(steve, "click Simple");
            // The output embeds `%easyph_welcome%`, so the new placeholder's expansion includes
            // the bundled welcome text. The `&a` colour code in that text is left unconverted.
            assertEquals(List.of("Created placeholder: %easyph_hello%"),
                    fill(server, steve, "Create + Menu", "name hello", "output Hi %easyph_welcome%"));
            assertTrue(server.read("placeholders/config.yml").contains("hello:"));
            assertEquals("Hi &aWelcome to the server!", server.expand(steve, "%easyph_hello%"));
            // After `Create + Menu`, the player's open dialog is the confirmation screen, not the
            // builder menu.
            assertEquals(Component.text("Placeholder Created"), steve.getDialog().base().title());
            assertEquals(List.of("Builder session finished. Created 1 placeholder(s)."), server.run(steve, "click Finish"));
        }
    }

    @Test
    void refusesANameWithACapital() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            HostPlayer steve = server.op("Steve");
            server.run(steve, "easyph builder");
            server.run(steve, "click Simple");
            // A capital letter fails the name rule, so the reply is the error and `Hello` never
            // reaches the file.
            assertEquals(List.of("Invalid placeholder name. Use only lowercase letters, numbers, \"_\" or \"-\"."),
                    fill(server, steve, "Create + Menu", "name Hello", "output Hi"));
            assertFalse(server.read("placeholders/config.yml").contains("Hello"));
        }
    }

    @Test
    void conditionalChanceAndHelpDialogs() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            HostPlayer steve = server.op("Steve");
            server.run(steve, "easyph builder");
            server.run(steve, "click Conditional");
            // `Create + Another` stores the placeholder and keeps the session going. The condition
            // is then checked on both sides: 20 > 10 gives `fine`, and 5 does not, giving `hurt`.
            fill(server, steve, "Create + Another", "name healthy", "condition %test_hp% > 10", "output_true fine",
                    "output_false hurt");
            TestServer.VALUES.put("test_hp", "20");
            assertEquals("fine", server.expand(steve, "%easyph_healthy%"));
            TestServer.VALUES.put("test_hp", "5");
            assertEquals("hurt", server.expand(steve, "%easyph_healthy%"));
            // A condition with no operator is rejected at creation time, so `bad` is neither
            // written nor counted.
            assertTrue(fill(server, steve, "Create + Menu", "name bad", "condition no operator", "output_true a",
                    "output_false b").get(0).startsWith("Invalid condition."));

            server.run(steve, "easyph builder");
            server.run(steve, "click Chance");
            // Entering 100 for the first outcome is written as 99 and 1, so the second outcome
            // keeps a nonzero share.
            fill(server, steve, "Create + Menu", "name coin", "output_one heads", "chance_one 100", "output_two tails");
            String config = server.read("placeholders/config.yml");
            assertTrue(config.contains("chance: 99") && config.contains("chance: 1"), config);

            server.run(steve, "click Create More");
            server.run(steve, "click Help");
            assertEquals(Component.text("Builder Help"), steve.getDialog().base().title());
            server.run(steve, "click Back to Menu");
            // The two created here are `healthy` and `coin`. `healthy` was made before the builder
            // was reopened, so reopening did not reset the session count.
            assertEquals(List.of("Builder session finished. Created 2 placeholder(s)."), server.run(steve, "click Finish"));
        }
    }
}
