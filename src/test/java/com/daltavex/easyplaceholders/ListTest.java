package com.daltavex.easyplaceholders;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ListTest {
    @TempDir
    File folder;

    @Test
    void consoleGetsFlatListWithFileNames() throws Exception {
        try (TestServer server = TestServer.start(folder)) {
            assertEquals(List.of("[EasyPlaceholders] Configured Placeholders:",
                    "[EasyPlaceholders] File: placeholders/config.yml",
                    "[EasyPlaceholders] - %easyph_welcome%",
                    "[EasyPlaceholders] Total: 1 placeholders in 1 file(s)"), server.console("easyph list"));
        }
    }
}
