/*
 * Checks that timezone: player takes each player's zone from player_timezones.yml. Steve is given
 * an offset twelve hours from the host's, and a window of an hour either side of his local time
 * must answer local for him and elsewhere for Alex, who has no entry.
 */
package com.daltavex.easyplaceholders;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostPlayer;

class TimezoneTest {
    @TempDir
    File folder;

    @Test
    void playerZoneComesFromPlayerTimezonesFile() throws Exception {
        // Twelve hours from the server's zone, so a two-hour window around the player's time
        // can't hold the server's.
        int serverOffset = ZoneId.systemDefault().getRules().getOffset(Instant.now()).getTotalSeconds();
        // Example: at host offset +3 h, 3 + 12 = +15 h exceeds +14 h, so 24 h is taken off, giving
        // −9 h, still twelve hours away around the clock.
        int offset = serverOffset + 12 * 3600;
        ZoneOffset zone = ZoneOffset.ofTotalSeconds(offset > 14 * 3600 ? offset - 24 * 3600 : offset);
        ZonedDateTime local = ZonedDateTime.now(zone);
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
        String range = local.minusHours(1).format(hhmm) + "-" + local.plusHours(1).format(hhmm);
        File data = new File(folder, "plugins/EasyPlaceholders");
        TestServer.write(data, "player_timezones.yml", "Steve: '" + zone.getId() + "'\n");
        TestServer.write(data, "placeholders/time.yml", "placeholders:\n  greeting:\n    time_based: true\n"
                + "    timezone: player\n    types:\n      - priority: 1\n        time_conditions:\n"
                + "          - time_range: '" + range + "'\n        output: local\n"
                + "      - priority: 2\n        output: elsewhere\n");
        try (TestServer server = TestServer.start(folder)) {
            HostPlayer steve = server.op("Steve");
            HostPlayer alex = server.server.join("Alex");
            assertEquals("local", server.expand(steve, "%easyph_greeting%"));
            assertEquals("elsewhere", server.expand(alex, "%easyph_greeting%"));
        }
    }
}
