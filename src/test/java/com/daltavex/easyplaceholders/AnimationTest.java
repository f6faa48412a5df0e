/*
 * Checks that animations declared under `animations:` in a placeholder file change frame over
 * server ticks, honour `delay`, `pause` and `playback: reverse`, and emit legacy hex colour codes.
 * Each test writes its YAML into the plugin data folder before `TestServer.start`, so the
 * animations are loaded on enable. It then expands the placeholders once per tick for a fixed
 * number of ticks and collects what it sees. `addChanged` reduces the samples to the run of
 * distinct frames shown, and `assertCycle` checks that run against the expected order.
 */
package com.daltavex.easyplaceholders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostPlayer;

class AnimationTest {
    /**
     * Expected prefix for `<#FF0000>`: `§x` followed by `§` before each of the six hex digits
     * `ff0000`, 14 characters in all.
     */
    private static final String RED = "§x§f§f§0§0§0§0";

    @TempDir
    File folder;

    @Test
    void framesAdvanceAndColoursAreWritten() throws Exception {
        // The `%test_word%` frame is resolved through `TestServer.VALUES` at expansion time.
        // `late` must still show `first` on every one of the 40 samples, because its delay
        // outlasts the test.
        TestServer.write(new File(folder, "plugins/EasyPlaceholders"), "placeholders/anim.yml", """
                animations:
                  blink:
                    type: text
                    speed: 20
                    frames: ['A', 'B', '%test_word%']
                  late:
                    type: text
                    speed: 20
                    delay: 30
                    frames: ['first', 'second']
                  red:
                    type: static_all
                    colors: '<#FF0000>'
                    output: 'Hi {start}%test_word%{end}!'
                  letters:
                    type: static_letters
                    colors: '<red>,<#0000FF>'
                    output: 'abc'
                """);
        try (TestServer server = TestServer.start(folder)) {
            HostPlayer steve = server.op("Steve");
            // Set before sampling so the third frame of `blink` resolves to `Steve`. The
            // `LinkedHashSet` keeps one copy of each distinct frame seen.
            TestServer.VALUES.put("test_word", "Steve");
            Set<String> frames = new LinkedHashSet<>();
            for (int i = 0; i < 40; i++) {
                frames.add(server.expand(steve, "%easyph_blink%"));
                assertEquals("first", server.expand(steve, "%easyph_late%"), "held by its delay");
                // Without advancing ticks every sample would land on the same frame and the set
                // would hold only `A`.
                server.server.awaitTicks(1);
            }
            assertEquals(Set.of("A", "B", "Steve"), frames);
            assertEquals("Hi " + RED + "Steve!", server.expand(steve, "%easyph_red%"));
            String letters = server.expand(steve, "%easyph_letters%");
            // Each letter is 14 colour characters plus one of `a`, `b` or `c`, so the three
            // letters start at offsets 0, 15 and 30.
            assertTrue(letters.matches("(§x(§[0-9a-f]){6}[abc]){3}"), letters);
            // Comparing the colour codes at offsets 0–14, 15–29 and 30–44 shows two colours taking
            // turns: the first letter differs from the second but matches the third.
            assertTrue(!letters.substring(0, 14).equals(letters.substring(15, 29))
                    && letters.substring(0, 14).equals(letters.substring(30, 44)), "colours alternate: " + letters);
        }
    }

    @Test
    void delayPauseAndReverseKeepTheOrderOfFrames() throws Exception {
        TestServer.write(new File(folder, "plugins/EasyPlaceholders"), "placeholders/anim.yml", """
                animations:
                  delayed:
                    type: text
                    speed: 4
                    delay: 0.5
                    frames: [A, B, C, D, E, F]
                  paused:
                    type: text
                    speed: 4
                    pause: 0.5
                    frames: [A, B, C]
                  backwards:
                    type: text
                    speed: 4
                    playback: reverse
                    frames: [A, B, C]
                """);
        try (TestServer server = TestServer.start(folder)) {
            HostPlayer steve = server.op("Steve");
            List<String> delayed = new ArrayList<>(), paused = new ArrayList<>(), backwards = new ArrayList<>();
            // Sixty one-tick samples at speed 4 must give more distinct frame changes than the
            // frame count, so `assertCycle` sees at least one wrap-around.
            for (int i = 0; i < 60; i++) {
                addChanged(delayed, server.expand(steve, "%easyph_delayed%"));
                addChanged(paused, server.expand(steve, "%easyph_paused%"));
                addChanged(backwards, server.expand(steve, "%easyph_backwards%"));
                server.server.awaitTicks(1);
            }
            assertCycle("ABCDEF", 1, delayed);
            assertCycle("ABC", 1, paused);
            assertCycle("ABC", -1, backwards);
        }
    }

    /**
     * Appends a frame only when it differs from the last one kept, so the samples A, A, B, B, A
     * become A, B, A.
     */
    private static void addChanged(List<String> frames, String frame) {
        if (frames.isEmpty() || !frames.get(frames.size() - 1).equals(frame)) {
            frames.add(frame);
        }
    }

    /** Each frame shown is the one `step` after the one before, over more than one pass. */
    private static void assertCycle(String order, int step, List<String> frames) {
        // Requiring more changes than frames proves the animation wrapped past its last frame at
        // least once.
        assertTrue(frames.size() > order.length(), frames.toString());
        for (int i = 1; i < frames.size(); i++) {
            // `floorMod` keeps the index in range for a negative step. With `order` ABC and step
            // -1, frame A (index 0) gives floorMod(-1, 3) = 2, so C must come next.
            int expected = Math.floorMod(order.indexOf(frames.get(i - 1)) + step, order.length());
            assertEquals(String.valueOf(order.charAt(expected)), frames.get(i), frames.toString());
        }
    }
}
