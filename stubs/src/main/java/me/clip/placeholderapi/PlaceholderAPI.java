// Stand-in for PlaceholderAPI (see shared/HOST.md): the expansion registry and %identifier_params%
// replacement.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    /** False where the identifier is taken. */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        return EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    public static boolean unregisterExpansion(PlaceholderExpansion expansion) {
        return EXPANSIONS.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }

    /** Drops every expansion, for a server that starts anew in the same process. */
    public static void unregisterAll() {
        EXPANSIONS.clear();
    }

    /**
     * Replaces each %identifier_params% whose identifier is registered and answers non-null; a '%'
     * that starts no placeholder may close the text before it and open the next one.
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        int start = text.indexOf('%');
        int copied = 0;
        while (start >= 0) {
            int end = text.indexOf('%', start + 1);
            if (end < 0) {
                break;
            }
            String body = text.substring(start + 1, end);
            int underscore = body.indexOf('_');
            PlaceholderExpansion expansion = underscore > 0
                    ? EXPANSIONS.get(body.substring(0, underscore).toLowerCase(Locale.ROOT)) : null;
            String value = expansion == null ? null : expansion.onRequest(player, body.substring(underscore + 1));
            if (value != null) {
                result.append(text, copied, start).append(value);
                copied = end + 1;
                start = text.indexOf('%', end + 1);
            } else {
                start = end;
            }
        }
        return result.append(text.substring(copied)).toString();
    }
}
