package com.daltavex.easyplaceholders;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;

/**
 * Checks config-driven time conditions against the current time in the zone chosen by the
 * "timezone" setting. A condition that cannot be parsed counts as not met.
 */
public class TimeConditionEvaluator {

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final Pattern TIME_RANGE_PATTERN = Pattern.compile("(\\d{1,2}:\\d{2})-(\\d{1,2}:\\d{2})");
    private static final Pattern DATE_RANGE_PATTERN = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})\\s+to\\s+(\\d{4}-\\d{2}-\\d{2})");

    private final EasyPlaceholders plugin;

    public TimeConditionEvaluator(EasyPlaceholders plugin) {
        this.plugin = plugin;
    }

    /**
     * Evaluates a placeholder for time conditions.
     * Returns true if the placeholder should be included based on time conditions.
     *
     * @param player The player to evaluate for
     * @param config The configuration section containing time conditions
     * @param timeConditions The time conditions to check
     * @return true if all time conditions are met
     */
    public boolean evaluateTimeConditions(OfflinePlayer player, ConfigurationSection config, List<String> timeConditions) {
        if (timeConditions == null || timeConditions.isEmpty()) {
            return true; // No time conditions means always active
        }

        // The time is read once, so every condition in the list is checked against the same
        // instant.
        ZonedDateTime currentTime = getCurrentTimeForPlayer(player, config);

        for (String condition : timeConditions) {
            if (!evaluateSingleTimeCondition(currentTime, condition)) {
                return false; // All conditions must be true (AND logic)
            }
        }

        return true;
    }

    /**
     * Gets the current time for a player based on the timezone configuration.
     *
     * @param player The player
     * @param config The configuration section
     * @return The current time in the appropriate timezone
     */
    public ZonedDateTime getCurrentTimeForPlayer(OfflinePlayer player, ConfigurationSection config) {
        // Missing setting means "server". The keywords are matched case-insensitively, but any
        // other value is passed unchanged to ZoneId.of, which is case-sensitive for region IDs.
        String timezoneConfig = config.getString("timezone", "server");

        ZoneId zoneId;
        switch (timezoneConfig.toLowerCase()) {
            case "server":
                zoneId = ZoneId.systemDefault();
                break;
            case "player":
                // The online player's zone from player_timezones.yml; the server's where they have none
                ZoneId playerZone = null;
                if (player.isOnline() && player.getPlayer() != null) {
                    playerZone = plugin.getPlayerTimezoneManager().getPlayerTimezone(player.getPlayer());
                }
                zoneId = playerZone != null ? playerZone : ZoneId.systemDefault();
                break;
            default:
                // Try to parse as a timezone ID (e.g., "America/New_York")
                try {
                    zoneId = ZoneId.of(timezoneConfig);
                } catch (DateTimeException e) {
                    // This runs on every evaluation, so a bad zone ID logs a warning each time a
                    // placeholder is resolved.
                    plugin.getLogger().warning("Invalid timezone '" + timezoneConfig + "', using server timezone");
                    zoneId = ZoneId.systemDefault();
                }
                break;
        }

        return ZonedDateTime.now(zoneId);
    }

    private boolean evaluateSingleTimeCondition(ZonedDateTime currentTime, String condition) {
        // Any exception, such as a regex mismatch or an out-of-range hour, is logged and makes
        // this condition false, which hides the placeholder.
        try {
            if (condition.startsWith("time_range:")) {
                // Each substring offset must equal its prefix length: "time_range:" and
                // "date_range:" are 11, "date:" is 5, "day_of_week:" is 12. "date_range:" never
                // matches "date:" because the sixth character is '_', not ':'.
                return evaluateTimeRange(currentTime, condition.substring(11).trim());
            } else if (condition.startsWith("date:")) {
                return evaluateSpecificDate(currentTime, condition.substring(5).trim());
            } else if (condition.startsWith("date_range:")) {
                return evaluateDateRange(currentTime, condition.substring(11).trim());
            } else if (condition.startsWith("day_of_week:")) {
                return evaluateDayOfWeek(currentTime, condition.substring(12).trim());
            } else {
                plugin.getLogger().warning("Unknown time condition format: " + condition);
                return false;
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error evaluating time condition '" + condition + "': " + e.getMessage());
            return false;
        }
    }

    private boolean evaluateTimeRange(ZonedDateTime currentTime, String timeRange) {
        Matcher matcher = TIME_RANGE_PATTERN.matcher(timeRange);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid time range format: " + timeRange);
        }

        String startTimeStr = matcher.group(1);
        String endTimeStr = matcher.group(2);

        // Handle both HH:mm and H:mm formats by padding single-digit hours
        if (startTimeStr.length() == 4) startTimeStr = "0" + startTimeStr;
        if (endTimeStr.length() == 4) endTimeStr = "0" + endTimeStr;

        // Hours above 23 or minutes above 59 pass the regex but throw here, so the condition
        // becomes false.
        LocalTime startTime = LocalTime.parse(startTimeStr, TIME_FORMAT);
        LocalTime endTime = LocalTime.parse(endTimeStr, TIME_FORMAT);
        LocalTime current = currentTime.toLocalTime();

        // Handle time ranges that cross midnight (e.g., 22:00-06:00)
        if (startTime.isBefore(endTime)) {
            // Normal range (e.g., 09:00-17:00)
            return !current.isBefore(startTime) && !current.isAfter(endTime);
        } else {
            // Range crosses midnight (e.g., 22:00-06:00)
            return !current.isBefore(startTime) || !current.isAfter(endTime);
        }
    }

    private boolean evaluateSpecificDate(ZonedDateTime currentTime, String date) {
        LocalDate targetDate = LocalDate.parse(date, DATE_FORMAT);
        LocalDate currentDate = currentTime.toLocalDate();
        return currentDate.equals(targetDate);
    }

    private boolean evaluateDateRange(ZonedDateTime currentTime, String dateRange) {
        Matcher matcher = DATE_RANGE_PATTERN.matcher(dateRange);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid date range format: " + dateRange);
        }

        LocalDate startDate = LocalDate.parse(matcher.group(1), DATE_FORMAT);
        LocalDate endDate = LocalDate.parse(matcher.group(2), DATE_FORMAT);
        LocalDate currentDate = currentTime.toLocalDate();

        // Both dates are inclusive. A start after the end never matches.
        return !currentDate.isBefore(startDate) && !currentDate.isAfter(endDate);
    }

    private boolean evaluateDayOfWeek(ZonedDateTime currentTime, String daysString) {
        // Days are comma-separated full English names in any case, e.g. "monday, Friday".
        // Abbreviations like "mon" are logged and skipped. Any one match is enough.
        String[] days = daysString.split(",");
        DayOfWeek currentDay = currentTime.getDayOfWeek();

        for (String day : days) {
            try {
                DayOfWeek targetDay = DayOfWeek.valueOf(day.trim().toUpperCase());
                if (currentDay == targetDay) {
                    return true;
                }
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid day of week: " + day);
            }
        }

        return false;
    }

    /**
     * Parses time conditions from configuration.
     *
     * @param typeSection The configuration section
     * @return List of time condition strings
     */
    public List<String> parseTimeConditions(ConfigurationSection typeSection) {
        // Each map entry becomes "key:value", the same prefix form evaluateSingleTimeCondition
        // expects. For example, time_range: 22:00-06:00 becomes "time_range:22:00-06:00". A list
        // item with several keys yields several conditions.
        List<String> conditions = new ArrayList<>();

        if (typeSection.contains("time_conditions")) {
            List<Map<?, ?>> timeConditionMaps = typeSection.getMapList("time_conditions");
            for (Map<?, ?> conditionMap : timeConditionMaps) {
                for (Map.Entry<?, ?> entry : conditionMap.entrySet()) {
                    String key = entry.getKey().toString();
                    String value = conditionValue(entry.getValue());
                    conditions.add(key + ":" + value);
                }
            }
        }

        return conditions;
    }

    /**
     * A value's text. An unquoted date loads as a Date at midnight UTC, and is read back as
     * yyyy-MM-dd.
     */
    public String conditionValue(Object value) {
        return value instanceof Date ? DATE_FORMAT.format(((Date) value).toInstant().atOffset(ZoneOffset.UTC)) : value.toString();
    }

    /**
     * Gets debug information about time conditions for a player.
     *
     * @param player The player
     * @param config The configuration section
     * @return Debug information string
     */
    public String getTimeDebugInfo(OfflinePlayer player, ConfigurationSection config) {
        ZonedDateTime currentTime = getCurrentTimeForPlayer(player, config);
        // This is the raw setting. If it is invalid, it can differ from the zone actually used,
        // which is shown on the "Zone ID" line.
        String timezoneConfig = config.getString("timezone", "server");

        StringBuilder debug = new StringBuilder();
        debug.append("Time Debug Info:\n");
        debug.append("  Timezone Setting: ").append(timezoneConfig).append("\n");
        debug.append("  Current Time: ").append(currentTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z"))).append("\n");
        debug.append("  Day of Week: ").append(currentTime.getDayOfWeek()).append("\n");
        debug.append("  Zone ID: ").append(currentTime.getZone().getId()).append("\n");

        return debug.toString();
    }
}
