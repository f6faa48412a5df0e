/*
 * Covers per-player and `#ALL` overrides made with `/easyph edit` and removed with `/easyph
 * reset`, and their persistence in `placeholders.memory` across a restart. Before each test,
 * `files` writes `edit.yml` with three placeholders. `rank` has a conditional priority 1 type and
 * a fallback priority 2 type, `shop_rank` has a single type, and `coins` adds `+0` so its output
 * is the plain number. An override can target the whole placeholder or a single priority type with
 * a `:n` suffix, and priority overrides apply only while that type's conditions hold.
 */
package com.daltavex.easyplaceholders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostPlayer;

class EditResetTest {
    private static final String OK = "[EasyPlaceholders] Placeholder has been edited successfully!";

    @TempDir
    File folder;

    @BeforeEach
    void files() throws Exception {
        TestServer.write(new File(folder, "plugins/EasyPlaceholders"), "placeholders/edit.yml", """
                placeholders:
                  rank:
                    types:
                      - priority: 1
                        placeholders: ['%test_hp% > 50']
                        output: high
                      - priority: 2
                        output: low
                  shop_rank:
                    types:
                      - priority: 1
                        output: Buyer
                  coins:
                    placeholders: ['%test_coins%']
                    math_operation: '+0'
                    output: '{result}'
                """);
    }

    @Test
    void editOverridesForPlayerAndEveryone() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            HostPlayer steve = server.op("Steve");
            HostPlayer alex = server.server.join("Alex");
            TestServer.VALUES.put("test_hp", "60");
            TestServer.VALUES.put("test_coins", "10");
            assertEquals(List.of(OK), server.console("easyph edit rank Steve string Gold"));
            // The memory file is written as soon as the edit is made, not only at shutdown.
            assertTrue(server.read("placeholders.memory").contains("rank: output:Gold"), "saved at once");
            server.console("easyph edit rank #ALL string Iron");
            server.console("easyph edit rank:1 #ALL string VIP");
            // With `test_hp` at 60, the priority 1 condition holds for Alex, so the `#ALL`
            // priority override `VIP` is shown.
            assertEquals("VIP", server.expand(alex, "%easyph_rank%"), "a priority override where its conditions hold");
            TestServer.VALUES.put("test_hp", "1");
            // At 1 the priority 1 condition fails. Alex then gets the whole-placeholder `#ALL`
            // value, while Steve keeps his own `Gold`.
            assertEquals("Iron", server.expand(alex, "%easyph_rank%"));
            assertEquals("Gold", server.expand(steve, "%easyph_rank%"));
            server.console("easyph edit shop_rank:1 #ALL string Seller");
            // The `:1` suffix is still parsed when the name contains `_`.
            assertEquals("Seller", server.expand(alex, "%easyph_shop_rank%"), "a name with _ keeps its priority overrides");
            server.console("easyph edit shop_rank:1 Steve string Mine");
            assertEquals("Mine", server.expand(steve, "%easyph_shop_rank%"));

            server.run(steve, "easyph edit coins Steve math +5");
            // Run by Steve, whose `%test_coins%` is 10, so `+5` gives 15.
            assertEquals("15", server.expand(steve, "%easyph_coins%"), "from the sender's value");
            server.run(steve, "easyph edit coins Steve math x2");
            server.run(steve, "easyph edit coins Steve math /0");
            // `x2` is applied to the stored 15, giving 30. `/0` is skipped, leaving 30. Alex has
            // no override and still sees 10.
            assertEquals("30", server.expand(steve, "%easyph_coins%"), "from the memory; division by zero skipped");
            assertEquals("10", server.expand(alex, "%easyph_coins%"));

            assertEquals(List.of("[EasyPlaceholders] Invalid math operation format. Use +10, -5, *2, /3, etc."),
                    server.console("easyph edit coins Steve math abc"));
            // `rank` has two types, so priority 3 is out of range and priority 0 is below 1. Both
            // get the same message.
            assertEquals(List.of("[EasyPlaceholders] Invalid priority! Priority must be a number."),
                    server.console("easyph edit rank:3 Steve string X"), "a priority beyond the types");
            assertEquals(List.of("[EasyPlaceholders] Invalid priority! Priority must be a number."),
                    server.console("easyph edit rank:0 #ALL string Zero"), "a priority below 1");
            assertEquals(List.of("[EasyPlaceholders] Placeholder not found!"), server.console("easyph edit nothing Steve string X"));
            assertEquals(List.of("[EasyPlaceholders] Invalid type! Use: string or math."),
                    server.console("easyph edit rank Steve colour X"));
            assertEquals(List.of("[EasyPlaceholders] Usage: /easyph edit <placeholder[:priority]> <player|#ALL> <string|math> <content>"),
                    server.console("easyph edit rank Steve"));
        }
    }

    @Test
    void resetOneThingOrEverything() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            HostPlayer steve = server.op("Steve");
            TestServer.VALUES.put("test_hp", "60");
            server.console("easyph edit rank Steve string Gold");
            server.console("easyph edit rank #ALL string Iron");
            server.console("easyph edit rank:1 #ALL string VIP");
            // Only the `rank:1 #ALL` entry is removed. Steve, whose `test_hp` is 60, now shows his
            // player override `Gold`.
            assertEquals(List.of("[EasyPlaceholders] Placeholder has been reset successfully."), server.console("easyph reset rank:1 #ALL"));
            assertEquals("Gold", server.expand(steve, "%easyph_rank%"));
            server.console("easyph reset rank Steve");
            assertEquals("Iron", server.expand(steve, "%easyph_rank%"));
            // Once the player override is gone, a second reset reports that nothing is left to
            // remove.
            assertEquals(List.of("[EasyPlaceholders] Nothing to reset. This placeholder has no customizations."),
                    server.console("easyph reset rank Steve"));
            server.console("easyph edit rank Steve string Gold");
            server.console("easyph reset #ALL #ALL");
            assertEquals("high", server.expand(steve, "%easyph_rank%"));
            // `#ALL #ALL` clears every override, so `rank` falls back to the config's `high`, and
            // the global section of the memory file becomes an empty map.
            assertTrue(server.read("placeholders.memory").contains("global:\n  placeholders: {}"), server.read("placeholders.memory"));
            assertEquals(List.of("[EasyPlaceholders] Placeholder not found!"), server.console("easyph reset nothing Steve"));
            assertEquals(List.of("[EasyPlaceholders] Usage: /easyph reset <placeholder[:priority]|#ALL> <player|#ALL>"),
                    server.console("easyph reset rank"));
        }
    }

    @Test
    void memoryFileKeepsEditsAcrossARestart() throws Exception {
        TestServer.VALUES.put("test_hp", "60");
        TestServer.VALUES.put("test_coins", "10");
        try (TestServer server = TestServer.start(folder)) {
            server.console("easyph edit rank Steve string Gold");
            server.console("easyph edit rank #ALL string Iron");
            server.console("easyph edit rank:1 Alex string VIP");
            server.console("easyph edit rank:1 #ALL string Star");
            server.console("easyph edit coins Steve math +5");
            server.console("easyph edit coins #ALL math +7");
        }
        try (TestServer server = TestServer.start(folder)) {
            HostPlayer steve = server.op("Steve");
            HostPlayer alex = server.server.join("Alex");
            HostPlayer bob = server.server.join("Bob");
            TestServer.VALUES.put("test_hp", "60");
            // Alex's own `rank:1` override beats the `#ALL` one, while Bob, who has none, gets
            // `Star`.
            assertEquals("VIP", server.expand(alex, "%easyph_rank%"));
            assertEquals("Star", server.expand(bob, "%easyph_rank%"));
            TestServer.VALUES.put("test_hp", "1");
            assertEquals("Gold", server.expand(steve, "%easyph_rank%"));
            assertEquals("Iron", server.expand(bob, "%easyph_rank%"));
            server.console("easyph edit coins Steve math +1");
            server.console("easyph edit coins #ALL math +1");
            // The expected 6 and 8 follow from `+5` then `+1` for Steve, and `+7` then `+1` for
            // everyone, each applied to a starting value of 0. The restored totals are built on,
            // not replaced.
            assertEquals("6", server.expand(steve, "%easyph_coins%"));
            assertEquals("8", server.expand(bob, "%easyph_coins%"));
        }
    }
}
