package com.daltavex.easyplaceholders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostPlayer;

class AnimationTest {
    private static final String RED = "§x§f§f§0§0§0§0";

    @TempDir
    File folder;

    @Test
    void framesAdvanceAndColoursAreWritten() throws Exception {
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
            TestServer.VALUES.put("test_word", "Steve");
            Set<String> frames = new LinkedHashSet<>();
            for (int i = 0; i < 40; i++) {
                frames.add(server.expand(steve, "%easyph_blink%"));
                assertEquals("first", server.expand(steve, "%easyph_late%"), "held by its delay");
                server.server.awaitTicks(1);
            }
            assertEquals(Set.of("A", "B", "Steve"), frames);
            assertEquals("Hi " + RED + "Steve!", server.expand(steve, "%easyph_red%"));
            String letters = server.expand(steve, "%easyph_letters%");
            assertTrue(letters.matches("(§x(§[0-9a-f]){6}[abc]){3}"), letters);
            assertTrue(!letters.substring(0, 14).equals(letters.substring(15, 29))
                    && letters.substring(0, 14).equals(letters.substring(30, 44)), "colours alternate: " + letters);
        }
    }
}
