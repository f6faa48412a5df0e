/*
 * Checks the time-based conditions by writing placeholders/time.yml in a zone chosen so its local
 * time is about 00:30 when the test runs, then expanding each %easyph_<name>% for an op player.
 * Each placeholder has a priority-1 type with one condition giving yes and a priority-2 fallback
 * giving no, so the word shows whether the condition held; a zone id that isn't valid is still
 * expected to answer yes.
 */
package com.daltavex.easyplaceholders;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostPlayer;

class TimeConditionsTest {
    @TempDir
    File folder;

    /** A placeholder answering yes where the time condition holds in the zone, else no. */
    private static String placeholder(String name, String zone, String condition) {
        return "  " + name + ":\n    time_based: true\n    timezone: '" + zone + "'\n    types:\n"
                + "      - priority: 1\n        time_conditions:\n          - " + condition + "\n        output: 'yes'\n"
                + "      - priority: 2\n        output: 'no'\n";
    }

    @Test
    void timeDateAndDayConditionsInTheConfiguredZone() throws Exception {
        // A zone where it is now about half past midnight.
        int utcSeconds = LocalTime.now(ZoneOffset.UTC).toSecondOfDay();
        // Example: at 14:00 UTC (50400 s) the offset is 1800 − 50400 = −48600, below −12 h, so
        // 86400 is added, giving +10:30, where it is 00:30 the next day; the shift keeps the
        // offset inside the range ZoneOffset accepts.
        int offset = 1800 - utcSeconds;
        String zone = ZoneOffset.ofTotalSeconds(offset < -12 * 3600 ? offset + 24 * 3600 : offset).getId();
        LocalDate today = LocalDate.now(ZoneId.of(zone));
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
        // Built in the JVM's default zone, five minutes either side of now, so badzone's expected
        // yes means an unknown zone id is evaluated in that default zone.
        String serverRange = ZonedDateTime.now().minusMinutes(5).format(hhmm) + "-" + ZonedDateTime.now().plusMinutes(5).format(hhmm);
        String config = "placeholders:\n"
                + placeholder("acrossmidnight", zone, "time_range: '23:00-01:00'")
                + placeholder("daytime", zone, "time_range: '01:00-23:00'")
                + placeholder("today", zone, "date: " + today)
                + placeholder("yesterday", zone, "date: '" + today.minusDays(1) + "'")
                + placeholder("thisweek", zone, "date_range: '" + today.minusDays(1) + " to " + today.plusDays(1) + "'")
                + placeholder("lastweek", zone, "date_range: '" + today.minusDays(8) + " to " + today.minusDays(2) + "'")
                + placeholder("weekday", zone, "day_of_week: 'monday, " + today.getDayOfWeek().name().toLowerCase() + "'")
                + placeholder("otherday", zone, "day_of_week: " + today.plusDays(1).getDayOfWeek())
                + placeholder("badzone", "Mars/Olympus", "time_range: '" + serverRange + "'");
        TestServer.write(new File(folder, "plugins/EasyPlaceholders"), "placeholders/time.yml", config);
        try (TestServer server = TestServer.start(folder)) {
            HostPlayer steve = server.op("Steve");
            String[] expected = {"acrossmidnight yes", "daytime no", "today yes", "yesterday no", "thisweek yes",
                    "lastweek no", "weekday yes", "otherday no", "badzone yes"};
            for (String line : expected) {
                String name = line.split(" ")[0];
                assertEquals(line, name + " " + server.expand(steve, "%easyph_" + name + "%"));
            }
        }
    }
}
