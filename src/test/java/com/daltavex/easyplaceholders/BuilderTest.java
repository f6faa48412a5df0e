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

    @Test
    void simpleDialogWritesAnExpandingPlaceholder() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            HostPlayer steve = server.op("Steve");
            server.run(steve, "easyph builder");
            server.run(steve, "click Simple");
            server.run(steve, "input name hello");
            server.run(steve, "input output Hi %easyph_welcome%");
            assertEquals(List.of("Created placeholder: %easyph_hello%"), server.run(steve, "click Create + Menu"));
            assertTrue(server.read("placeholders/config.yml").contains("hello:"));
            assertEquals("Hi &aWelcome to the server!", server.expand(steve, "%easyph_hello%"));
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
            server.run(steve, "input name Hello");
            server.run(steve, "input output Hi");
            assertEquals(List.of("Invalid placeholder name. Use only lowercase letters, numbers, \"_\" or \"-\"."),
                    server.run(steve, "click Create + Menu"));
            assertFalse(server.read("placeholders/config.yml").contains("Hello"));
        }
    }
}
