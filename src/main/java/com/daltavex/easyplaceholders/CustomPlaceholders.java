/*
 * Answers PlaceholderAPI requests under the identifier "easyph" by walking a fixed chain in
 * onRequest: an animation frame, a named format, priority overrides, placeholder overrides, and
 * finally a configured placeholder section found through the file manager. A found section is
 * handled by the first of its kinds that applies: splits, combine, math operation, weighted chance
 * outputs, ordered types, or a plain condition list with one output. Conditions are cut into left
 * side, operator and right side by splitCondition, may run a method chain such as ".length()"
 * through processMethodCall and applyMethod, and are compared by evaluateCondition. Arguments
 * carried in the identifier are resolved once and then substituted into every configured text
 * before PlaceholderAPI expands it. A per-thread depth counter is raised on entry and lowered in a
 * finally block, so nested easyph lookups stop at the plugin's configured limit.
 */
package com.daltavex.easyplaceholders;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Every configured text this expansion returns is expanded again through PlaceholderAPI, so a text
 * holding another %easyph_...% placeholder calls back into onRequest on the same thread.
 */
public class CustomPlaceholders extends PlaceholderExpansion {

    private final EasyPlaceholders plugin;
    /**
     * Source of the placeholder and format sections, grouped per file; each lookup below walks the
     * files in the order this map yields them and takes the first hit.
     */
    private final FileManager fileManager;
    private final AnimationManager animationManager;
    private final TimeConditionEvaluator timeConditionEvaluator;
    /**
     * Holds per-player state for the ".state()" method, keyed by the expression written left of
     * the call.
     */
    private final StateManager stateManager;
    /**
     * Used with matches() in processSplitPlaceholder, so a rule must be exactly "N_letters", such
     * as "3_letters"; group 1 is the count.
     */
    private final Pattern letterSplitPattern = Pattern.compile("(\\d+)_letters");
    /**
     * Finds index tokens such as "{1}" in a combine format; group 1 is the 1-based index.
     */
    private final Pattern combinePattern = Pattern.compile("\\{(\\d+)\\}");
    /**
     * Used with matches(), so an operation must be one operator followed directly by a
     * non-negative number: "x2.5" matches, while "+ 5" and "+-3" do not and are skipped.
     */
    private final Pattern mathPattern = Pattern.compile("([+\\-x*/^])(\\d+(?:\\.\\d+)?)");
    /**
     * Used with matches(): the lazy target plus the fixed ".name(args)" tail at the very end means
     * the last call in a chain is taken. For "%a%.trim().length()" the target is "%a%.trim()" and
     * the method is "length". Arguments cannot contain ')'.
     */
    private final Pattern methodPattern = Pattern.compile("(.+?)\\.([a-zA-Z_]+)\\(([^)]*)\\)");
    /**
     * Supplies the rolls for weighted chance outputs.
     */
    private final Random random = new Random();
    // Tracks nested placeholder resolution per thread to stop runaway recursion
    private final ThreadLocal<Integer> parseDepth = ThreadLocal.withInitial(() -> 0);
    
    /**
     * splitCondition takes the first operator in this array's order that occurs anywhere in a
     * condition, so each two-character operator is listed before its one-character prefix; ">="
     * must be found before ">" or "a >= 5" would split into ">" and "=5".
     */
    private static final String[] OPERATORS = {">=", "<=", "==", "!=", "=~", "!~", "><", "<>", ">", "<", "|-", "-|"};
    
    /**
     * Only stores the collaborators; nothing is loaded or computed here.
     */
    public CustomPlaceholders(EasyPlaceholders plugin, FileManager fileManager, AnimationManager animationManager, TimeConditionEvaluator timeConditionEvaluator, StateManager stateManager) {
        this.plugin = plugin;
        this.fileManager = fileManager;
        this.animationManager = animationManager;
        this.timeConditionEvaluator = timeConditionEvaluator;
        this.stateManager = stateManager;
    }

    /**
     * PlaceholderAPI routes %easyph_<identifier>% here and passes only the part after "easyph_" to
     * onRequest.
     */
    @Override
    public String getIdentifier() {
        return "easyph";
    }

    @Override
    public String getAuthor() {
        return "SampleAuthor";
    }

    @Override
    public String getVersion() {
        // Reported version comes from the plugin descriptor rather than a fixed string.
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps this expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String identifier) {
        // The counter is raised before any other step and lowered in the finally block, so every
        // return path, including early ones, restores it.
        int currentDepth = parseDepth.get() + 1;
        parseDepth.set(currentDepth);
        
        try {
        // A limit of zero or less turns the check off. With a limit of 5, a sixth nested easyph
        // lookup on the same thread returns "" instead of resolving further.
        int maxDepth = plugin.getMaxParseDepth();
            if (maxDepth > 0 && currentDepth > maxDepth) {
                return "";
            }

            // Animations and the second try in argument resolution need a live Player; for an
            // offline or null player this stays null.
            Player onlinePlayer = player != null && player.isOnline() ? player.getPlayer() : null;

        // Splitting at the last underscore lets a suffix pick a split output: "rank_tag" gives
        // base "rank" and output "tag", "a_b_c" gives "a_b" and "c", and a name without '_' keeps
        // outputType null.
        int lastUnderscore = identifier.lastIndexOf('_');
        String baseIdentifier;
        String outputType = null;

        if (lastUnderscore != -1) {
            baseIdentifier = identifier.substring(0, lastUnderscore);
            outputType = identifier.substring(lastUnderscore + 1);
        } else {
                baseIdentifier = identifier;
        }

        // Animation frames are looked up by the full identifier and only for online players; a
        // non-null frame bypasses formats and every override.
        if (onlinePlayer != null) {
                String animationFrame = animationManager.getCurrentFrame(identifier, onlinePlayer);
                if (animationFrame != null) {
                    return animationFrame;
                }
            }

        // processFormat matches the full identifier only and returns null when no format has that
        // name.
        String formatResult = processFormat(identifier, player);
        if (formatResult != null) {
            return formatResult;
        }

        // Override maps are keyed by player name; a null player uses "", so only entries stored
        // under "" apply to it.
        String playerName = player != null ? player.getName() : "";
        
        Map<String, String> playerPriorityMap = plugin.getPlayerPriorityOverrides().get(playerName);
        // Priority overrides are kept under the placeholder's own name: the full identifier where
        // a placeholder has it, else the base, so a split output such as "rank_tag" uses "rank"'s.
        // The files are searched only when some priority override exists.
        String priorityBase = (playerPriorityMap != null || !plugin.getGlobalPriorityOverrides().isEmpty())
                && findPlaceholder(identifier, identifier) != null ? identifier : baseIdentifier;
        // Player priority overrides are stored as "base:N" keys, N being the position of a type in
        // the placeholder's "types" list.
        if (playerPriorityMap != null) {
                ConfigurationSection placeholder = findPlaceholder(identifier, priorityBase);
                if (placeholder != null) {
                    List<Map<?, ?>> types = placeholder.getMapList("types");
                    if (!types.isEmpty()) {
                        // Types are tried by their list position 1..N as read here, not by their
                        // "priority" field, so for one player "rank:1" wins over "rank:3" when
                        // both keys exist and both types' conditions pass.
                        for (int i = 1; i <= types.size(); i++) {
                            String priorityKey = priorityBase + ":" + i;
                            if (playerPriorityMap.containsKey(priorityKey)) {
                                Map<?, ?> type = types.get(i - 1);
                                // A type without a "placeholders" list counts as met; conditions
                                // here get no argument substitution.
                                List<String> conditions = (List<String>) type.get("placeholders");
                                if (conditions == null || evaluateAllConditions(player, conditions)) {
                                    String value = playerPriorityMap.get(priorityKey);
                                // Only values carrying the "output:" prefix apply; any other value
                                // is passed over and the next position is tried.
                                if (value != null && value.startsWith("output:")) {
                                        String output = value.substring("output:".length());
                                    output = PlaceholderAPI.setPlaceholders(player, output);
                                    return plugin.convertColors(output);
                                }
                            }
                        }
                    }
                }
            }
        }

            // Global priority overrides follow the same "base:N" rule. A key whose suffix is not a
            // number from 1 to the number of types is ignored.
            for (Map.Entry<String, String> entry : plugin.getGlobalPriorityOverrides().entrySet()) {
                // The colon is part of the prefix, so for base "rank" the key "rank:2" applies and
                // "ranked:2" does not.
                if (entry.getKey().startsWith(priorityBase + ":")) {
                    String[] keyParts = entry.getKey().split(":", 2);
                    if (keyParts.length == 2) {
                        try {
                            int priority = Integer.parseInt(keyParts[1]);
                            ConfigurationSection placeholder = findPlaceholder(identifier, priorityBase);
                            if (placeholder != null) {
                                List<Map<?, ?>> types = placeholder.getMapList("types");
                                if (!types.isEmpty() && priority >= 1 && priority <= types.size()) {
                                    Map<?, ?> type = types.get(priority - 1);
                                    List<String> conditions = (List<String>) type.get("placeholders");
                                    // Entries are visited in the global map's own order; the first
                                    // whose type index is valid, whose conditions pass and whose
                                    // value starts with "output:" returns.
                                    if (conditions == null || evaluateAllConditions(player, conditions)) {
                                        String value = entry.getValue();
                                    if (value.startsWith("output:")) {
                                        String output = value.substring("output:".length());
                                        output = PlaceholderAPI.setPlaceholders(player, output);
                                        return plugin.convertColors(output);
                                        }
                                    }
                                }
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }

            // Placeholder overrides are checked only when no priority override returned, and
            // per-player ones before global ones.
            Map<String, String> playerOverrides = plugin.getPlayerPlaceholderOverrides().get(playerName);
        if (playerOverrides != null) {
                String override = playerOverrides.get(identifier);
                // The base name is a fallback only when the identifier had an underscore; without
                // one the base equals the identifier anyway.
                if (override == null && outputType != null) {
                override = playerOverrides.get(baseIdentifier);
            }

            if (override != null) {
                // Split at the first colon only: "output:Rank: &aGold" gives kind "output" and
                // text "Rank: &aGold". A value with no colon, or a kind other than these two, is
                // ignored and resolution moves on to the global overrides.
                String[] parts = override.split(":", 2);
                if (parts.length == 2) {
                    if (parts[0].equals("output")) {
                        String output = parts[1];
                        output = PlaceholderAPI.setPlaceholders(player, output);
                            return plugin.convertColors(output);
                        } else if (parts[0].equals("math_operation")) {
                            ConfigurationSection placeholder = findPlaceholder(identifier, baseIdentifier);
                            if (placeholder != null) {
                                List<String> placeholderList = placeholder.getStringList("placeholders");
                                if (placeholderList != null && !placeholderList.isEmpty()) {
                                    String baseValue = PlaceholderAPI.setPlaceholders(player, placeholderList.get(0));
                                    String result = processMathOperation(baseValue, parts[1], player);
                                    String output = placeholder.getString("output", "");
                                    output = PlaceholderAPI.setPlaceholders(player, output.replace("{result}", result));
                                    return plugin.convertColors(output);
                                }
                            }
                        }
                    }
                }
            }

            // Global overrides follow the same key and value rules and are only reached when no
            // player override returned a value, so a player's usable entry shadows a global one
            // under the same key.
            String globalOverrideKey = identifier;
            String globalOverride = plugin.getGlobalPlaceholderOverrides().get(globalOverrideKey);
        if (globalOverride == null && outputType != null) {
                globalOverrideKey = baseIdentifier;
                globalOverride = plugin.getGlobalPlaceholderOverrides().get(globalOverrideKey);
        }

        if (globalOverride != null) {
                String[] parts = globalOverride.split(":", 2);
                if (parts.length == 2) {
                    if (parts[0].equals("output")) {
                        String output = parts[1];
                        output = PlaceholderAPI.setPlaceholders(player, output);
                            return plugin.convertColors(output);
                        } else if (parts[0].equals("math_operation")) {
                            ConfigurationSection placeholder = findPlaceholder(identifier, baseIdentifier);
                            if (placeholder != null) {
                                List<String> placeholderList = placeholder.getStringList("placeholders");
                                if (placeholderList != null && !placeholderList.isEmpty()) {
                                    String baseValue = PlaceholderAPI.setPlaceholders(player, placeholderList.get(0));
                                    String result = processMathOperation(baseValue, parts[1], player);
                                    String output = placeholder.getString("output", "");
                                    output = PlaceholderAPI.setPlaceholders(player, output.replace("{result}", result));
                                    return plugin.convertColors(output);
                                }
                            }
                        }
                    }
                }

            // At most one of resolvedArgument (the single requires-argument form) and
            // resolvedArguments (the requires-arguments list form) ends up set; both stay null for
            // a placeholder found by name alone.
            ConfigurationSection placeholder = null;
                String resolvedArgument = null;
            Map<String, String> resolvedArguments = null;

            // Colon form: "shop:diamond:64" with requires-arguments ["{item}", "{amount}"] maps
            // "{item}" to "diamond" and "{amount}" to "64". The token strings are the exact texts
            // later replaced in the section.
            if (identifier.contains(":")) {
                int colonPos = identifier.indexOf(':');
                    String potentialBaseName = identifier.substring(0, colonPos);
                String rawArgsString = identifier.substring(colonPos + 1);

                    for (Map.Entry<String, Map<String, ConfigurationSection>> fileEntry : fileManager.getPlaceholdersByFile().entrySet()) {
                        Map<String, ConfigurationSection> filePlaceholders = fileEntry.getValue();
                    
                        // A file that has this name but no requires-arguments list does not end
                        // the search; the next file is checked.
                        if (filePlaceholders.containsKey(potentialBaseName)) {
                            ConfigurationSection potentialPlaceholder = filePlaceholders.get(potentialBaseName);
                        List<String> argTokens = potentialPlaceholder.getStringList("requires-arguments");

                            if (argTokens != null && !argTokens.isEmpty()) {
                                placeholder = potentialPlaceholder;
                            // The suffix here is argument text, so outputType is cleared to stop
                            // it from being read as a split output name.
                            baseIdentifier = potentialBaseName;
                            outputType = null;

                            // The -1 limit keeps trailing empty values: "shop:diamond:" gives
                            // ["diamond", ""].
                            String[] rawArgs = rawArgsString.split(":", -1);
                            resolvedArguments = new LinkedHashMap<>();

                                for (int argIdx = 0; argIdx < argTokens.size(); argIdx++) {
                                    String tokenName = argTokens.get(argIdx);
                                    // Missing arguments become "" and surplus raw values are
                                    // dropped; each value may itself hold "{name}" placeholders
                                    // expanded by resolvePlaceholderArgument.
                                    String rawArgValue = argIdx < rawArgs.length ? rawArgs[argIdx] : "";
                                    resolvedArguments.put(tokenName, resolvePlaceholderArgument(rawArgValue, player, onlinePlayer));
                                }
                            break;
                        }
                    }
                }
            }

            // Underscore form: each underscore prefix is tried from the left, so "bal_top_3" tries
            // "bal" and then "bal_top". The first prefix some file defines with a non-empty
            // requires-argument wins, and the text after that underscore, such as "top_3", becomes
            // the argument.
            if (placeholder == null && identifier.contains("_")) {
                    for (int underscorePos = identifier.indexOf('_');
                         underscorePos != -1 && placeholder == null;
                         underscorePos = identifier.indexOf('_', underscorePos + 1)) {
                    String potentialBaseName = identifier.substring(0, underscorePos);
                    
                        for (Map.Entry<String, Map<String, ConfigurationSection>> entry : fileManager.getPlaceholdersByFile().entrySet()) {
                            Map<String, ConfigurationSection> filePlaceholders = entry.getValue();

                            if (filePlaceholders.containsKey(potentialBaseName)) {
                                ConfigurationSection potentialPlaceholder = filePlaceholders.get(potentialBaseName);
                                String requiresArgument = potentialPlaceholder.getString("requires-argument");

                                if (requiresArgument != null && !requiresArgument.isEmpty()) {
                                    placeholder = potentialPlaceholder;
                                    baseIdentifier = potentialBaseName;

                                    String rawArgument = identifier.substring(underscorePos + 1);
                                    resolvedArgument = resolvePlaceholderArgument(rawArgument, player, onlinePlayer);
                                    outputType = null;
                                    // The break only leaves the file loop; the outer loop ends
                                    // because its condition requires placeholder to be null.
                                    break;
                                }
                        }
                    }
                }
            }

            // Plain lookup, used when no argument form applied.
            if (placeholder == null) {
                    for (Map.Entry<String, Map<String, ConfigurationSection>> entry : fileManager.getPlaceholdersByFile().entrySet()) {
                        Map<String, ConfigurationSection> filePlaceholders = entry.getValue();

                        if (filePlaceholders.containsKey(identifier)) {
                            placeholder = filePlaceholders.get(identifier);
                            baseIdentifier = identifier;
                            outputType = null;
                        break;
                    }

                        // Within one file the exact identifier beats the base, but files are
                        // visited in turn, so a base match in an earlier file is taken before an
                        // exact match in a later one. A base match keeps outputType for the split
                        // outputs below.
                        if (filePlaceholders.containsKey(baseIdentifier)) {
                            placeholder = filePlaceholders.get(baseIdentifier);
                        break;
                    }
                }
            }

            // Nothing is configured under this name, so the text is left as written.
            if (placeholder == null) {
                return null;
            }

            // A placeholder that declares an argument but was reached by its bare name, such as
            // "bal" with no suffix, is left unreplaced; the requires-arguments check below does
            // the same for the list form.
            String requiresArgument = placeholder.getString("requires-argument");
            if (requiresArgument != null && !requiresArgument.isEmpty() && resolvedArgument == null) {
                return null;
            }

            List<String> requiresArgumentsList = placeholder.getStringList("requires-arguments");
            if (requiresArgumentsList != null && !requiresArgumentsList.isEmpty() && resolvedArguments == null) {
                return null;
            }

            // A section with splits is handled entirely inside this block.
            ConfigurationSection splits = placeholder.getConfigurationSection("placeholder_splits");
            if (splits != null) {
                Map<String, String> allParts = new HashMap<>();
                for (String placeholderKey : splits.getKeys(false)) {
                    ConfigurationSection splitConfig = splits.getConfigurationSection(placeholderKey);
                    if (splitConfig == null) continue;
                        
                    // Each key under placeholder_splits is itself a placeholder text; after
                    // argument substitution it is expanded by PlaceholderAPI and its value is cut
                    // by that key's own "split" rules.
                    String processedPlaceholderKey = substituteAllArguments(placeholderKey, resolvedArgument, resolvedArguments);
                        String rawValue = PlaceholderAPI.setPlaceholders(player, processedPlaceholderKey);
                    
                    List<String> splitRules = splitConfig.getStringList("split");
                    if (resolvedArgument != null || resolvedArguments != null) {
                        List<String> processedSplitRules = new ArrayList<>();
                            for (String rule : splitRules) {
                            processedSplitRules.add(substituteAllArguments(rule, resolvedArgument, resolvedArguments));
                            }
                        splitRules = processedSplitRules;
                        }

                        // Parts from every split key gather in allParts for the combine step; a
                        // later key's part_N overwrites an earlier key's part of the same name.
                        Map<String, String> parts = processSplitPlaceholder(rawValue, splitRules);
                        allParts.putAll(parts);

                    // With an output suffix, such as "coords_x" for a section "coords", the first
                    // split key whose "outputs" has "x" returns at once with only its own parts
                    // filled in, and later keys are never processed.
                    if (outputType != null) {
                        ConfigurationSection outputs = splitConfig.getConfigurationSection("outputs");
                        if (outputs != null && outputs.contains(outputType)) {
                            String specificOutput = outputs.getString(outputType);
                            if (specificOutput != null) {
                                specificOutput = substituteAllArguments(specificOutput, resolvedArgument, resolvedArguments);
                                    String processedOutput = processOutput(specificOutput, parts);
                                processedOutput = PlaceholderAPI.setPlaceholders(player, processedOutput);
                                    return plugin.convertColors(processedOutput);
                                }
                            }
                        }
                    }

                    ConfigurationSection combine = placeholder.getConfigurationSection("placeholder_combine");
                if (combine != null) {
                    List<String> combinePlaceholders = combine.getStringList("placeholders");
                        String format = combine.getString("format");
                        String separator = combine.getString("separator", "");

                    if (resolvedArgument != null || resolvedArguments != null) {
                        List<String> processedCombinePlaceholders = new ArrayList<>();
                        for (String ph : combinePlaceholders) {
                            processedCombinePlaceholders.add(substituteAllArguments(ph, resolvedArgument, resolvedArguments));
                        }
                        combinePlaceholders = processedCombinePlaceholders;
                        format = substituteAllArguments(format, resolvedArgument, resolvedArguments);
                        separator = substituteAllArguments(separator, resolvedArgument, resolvedArguments);
                        }
                    
                    List<String> resolvedPlaceholders = new ArrayList<>();
                    for (String ph : combinePlaceholders) {
                        // Entries written as "{part_2}" or "{above}" take the collected split
                        // value; other entries, and names with no collected part, stay as written.
                        // Every entry is then expanded by PlaceholderAPI again in
                        // processCombinedPlaceholders.
                        if (ph.startsWith("{") && ph.endsWith("}")) {
                            String key = ph.substring(1, ph.length() - 1);
                            String value = allParts.getOrDefault(key, ph);
                            resolvedPlaceholders.add(value);
                                    } else {
                            resolvedPlaceholders.add(ph);
                                    }
                                }

                        String result = processCombinedPlaceholders(player, resolvedPlaceholders, format, separator);
                            return plugin.convertColors(result);
                        }
                        // A section with splits ends here: with no matching output and no combine
                        // it yields null, and its math, chance or types settings are never
                        // consulted.
                        return null;
                    }

                    // Combine without splits: each listed entry is expanded and placed by index
                    // into format, or joined with separator when format is missing or empty.
                    ConfigurationSection combine = placeholder.getConfigurationSection("placeholder_combine");
                    if (combine != null) {
                    List<String> combinePlaceholders = combine.getStringList("placeholders");
                        String format = combine.getString("format");
                        String separator = combine.getString("separator", "");

                    if (resolvedArgument != null || resolvedArguments != null) {
                        List<String> processedCombinePlaceholders = new ArrayList<>();
                        for (String ph : combinePlaceholders) {
                            processedCombinePlaceholders.add(substituteAllArguments(ph, resolvedArgument, resolvedArguments));
                        }
                        combinePlaceholders = processedCombinePlaceholders;
                        format = substituteAllArguments(format, resolvedArgument, resolvedArguments);
                        separator = substituteAllArguments(separator, resolvedArgument, resolvedArguments);
                        }
                        
                        String result = processCombinedPlaceholders(player, combinePlaceholders, format, separator);
                        return plugin.convertColors(result);
                    }

            // The first "placeholders" entry supplies the base number and "output" receives the
            // computed number at {result}; arguments are substituted into the entry, the operation
            // and the output before expansion.
            if (placeholder.contains("math_operation")) {
                        String operation = placeholder.getString("math_operation");
                List<String> placeholderList = placeholder.getStringList("placeholders");

                        if (placeholderList != null && !placeholderList.isEmpty()) {
                    String processedPlaceholder = substituteAllArguments(placeholderList.get(0), resolvedArgument, resolvedArguments);
                    String processedOperation = substituteAllArguments(operation, resolvedArgument, resolvedArguments);
                    String baseValue = PlaceholderAPI.setPlaceholders(player, processedPlaceholder);
                    String result = processMathOperation(baseValue, processedOperation, player);
                    String output = placeholder.getString("output", "");
                    output = substituteAllArguments(output, resolvedArgument, resolvedArguments);
                    output = PlaceholderAPI.setPlaceholders(player, output.replace("{result}", result));
                            return plugin.convertColors(output);
                        }
                // math_operation without any "placeholders" entry yields null.
                return null;
            }

            // Each entry needs a numeric "chance" and an "output"; the weighted pick is made in
            // processChanceOutputs.
            List<Map<?, ?>> chanceOutputs = placeholder.getMapList("chance_outputs");
            if (!chanceOutputs.isEmpty()) {
                // Only string values get argument substitution; numbers such as "chance" are
                // copied unchanged so processChanceOutputs still sees them as Number.
                if (resolvedArgument != null || resolvedArguments != null) {
                    List<Map<?, ?>> processedChanceOutputs = new ArrayList<>();
                    for (Map<?, ?> chanceOutput : chanceOutputs) {
                        Map<String, Object> processed = new HashMap<>();
                        for (Map.Entry<?, ?> entry : chanceOutput.entrySet()) {
                            String key = entry.getKey().toString();
                            Object value = entry.getValue();
                            if (value instanceof String) {
                                processed.put(key, substituteAllArguments((String) value, resolvedArgument, resolvedArguments));
                        } else {
                                processed.put(key, value);
                    }
                        }
                        processedChanceOutputs.add(processed);
                }
                    chanceOutputs = processedChanceOutputs;
                }
                // A null pick, from a non-numeric chance or a total below 1, leaves the
                // placeholder unreplaced.
                String result = processChanceOutputs(player, chanceOutputs);
                return result != null ? plugin.convertColors(result) : null;
            }

            if (placeholder.contains("types")) {
                List<Map<?, ?>> types = placeholder.getMapList("types");
                boolean isTimeBased = placeholder.getBoolean("time_based", false);

                // Types are tried from the lowest numeric "priority" up; a missing or non-numeric
                // priority maps to Integer.MAX_VALUE and sorts last. With priorities 2, none and 1
                // the order is 1, 2, then the unnumbered type.
                types.sort(Comparator.comparingInt(type -> {
                    Object priority = type.get("priority");
                    return priority instanceof Number ? ((Number) priority).intValue() : Integer.MAX_VALUE;
                }));

                // The first type whose string conditions and, when enabled, time conditions all
                // pass supplies the output; a type with no conditions of either kind always passes
                // and so works as a fallback when it sorts last.
                for (Map<?, ?> type : types) {
                    boolean conditionsMet = true;
                    List<String> conditions = (List<String>) type.get("placeholders");

                    if (conditions != null && !conditions.isEmpty()) {
                        if (resolvedArgument != null || resolvedArguments != null) {
                            List<String> processedConditions = new ArrayList<>();
                            for (String condition : conditions) {
                                processedConditions.add(substituteAllArguments(condition, resolvedArgument, resolvedArguments));
                            }
                            conditions = processedConditions;
                        }
                    // Argument texts are substituted before the call, and the evaluator also
                    // expands {#name} arguments and method chains on both sides of each condition.
                    conditionsMet = evaluateAllConditions(player, conditions, resolvedArgument, resolvedArguments);
                    }

                    // Time conditions are read only when the section sets time_based and the
                    // string conditions already passed. Each map entry becomes "key:value", with
                    // the value formatted by conditionValue, and the whole list is judged by the
                    // evaluator together with the section.
                    if (conditionsMet && isTimeBased && type.containsKey("time_conditions")) {
                        List<Map<?, ?>> timeConditionMaps = (List<Map<?, ?>>) type.get("time_conditions");
                        List<String> timeConditions = new ArrayList<>();
                        for (Map<?, ?> conditionMap : timeConditionMaps) {
                            for (Map.Entry<?, ?> entry : conditionMap.entrySet()) {
                                String key = entry.getKey().toString();
                                String value = timeConditionEvaluator.conditionValue(entry.getValue());
                                key = substituteAllArguments(key, resolvedArgument, resolvedArguments);
                                value = substituteAllArguments(value, resolvedArgument, resolvedArguments);
                                timeConditions.add(key + ":" + value);
                            }
                        }
                        conditionsMet = timeConditionEvaluator.evaluateTimeConditions(player, placeholder, timeConditions);
                    }

                    // The chosen type's output gets argument substitution, then PlaceholderAPI
                    // expansion, then colour conversion.
                    if (conditionsMet) {
                        String output = type.get("output").toString();
                        output = substituteAllArguments(output, resolvedArgument, resolvedArguments);
                            output = PlaceholderAPI.setPlaceholders(player, output);
                        return plugin.convertColors(output);
                        }

                    }
                // No type matched, so the placeholder is left unreplaced.
                return null;
            }

            // Fallback for sections with none of the kinds above. Unlike types, these conditions
            // are compared directly: no method calls, no {#name} arguments, and the right-hand
            // side is taken literally instead of being expanded.
            List<String> conditions = placeholder.getStringList("placeholders");
                String output = placeholder.getString("output", "");

            if (resolvedArgument != null || resolvedArguments != null) {
                List<String> processedConditions = new ArrayList<>();
                for (String condition : conditions) {
                    processedConditions.add(substituteAllArguments(condition, resolvedArgument, resolvedArguments));
                }
                conditions = processedConditions;
                output = substituteAllArguments(output, resolvedArgument, resolvedArguments);
            }

            for (String condition : conditions) {
                String[] parts = splitCondition(condition);
                // A condition with no recognised operator is skipped, not counted as failed.
                if (parts == null || parts.length != 3) continue;

                String placeholderToCheck = parts[0];
                String operator = parts[1];
                String expectedValue = parts[2];

                String actualValue = PlaceholderAPI.setPlaceholders(player, placeholderToCheck);

                // One failed condition returns "", which erases the placeholder rather than
                // leaving it unreplaced; "%player_level% >= 10" at level 7 gives "". With no
                // conditions the output is always returned.
                if (!evaluateCondition(placeholderToCheck, operator, expectedValue, actualValue)) {
                    return "";
                }
            }

            output = PlaceholderAPI.setPlaceholders(player, output);
                return plugin.convertColors(output);
        } finally {
            int nextDepth = parseDepth.get() - 1;
            if (nextDepth <= 0) {
                parseDepth.remove();
            } else {
                parseDepth.set(nextDepth);
            }
        }
    }

    /**
     * The six comparison operators compare numerically when both sides parse as double, so "10" ==
     * "10.0" is true. Otherwise "==" and "!=" compare exact text, while ">", "<", ">=" and "<="
     * are false. A null actual value is always false.
     */
    private boolean evaluateCondition(String placeholder, String operator, String expected, String actual) {
        if (actual == null) {
            return false;
        }

        try {
            // A parse failure on either side drops through to the text comparisons below.
            if (operator.matches("[<>]=?|==|!=")) {
                try {
                    double actualNum = Double.parseDouble(actual);
                    double expectedNum = Double.parseDouble(expected);
                    switch (operator) {
                        case ">": return actualNum > expectedNum;
                        case "<": return actualNum < expectedNum;
                        case ">=": return actualNum >= expectedNum;
                        case "<=": return actualNum <= expectedNum;
                        case "==": return actualNum == expectedNum;
                        case "!=": return actualNum != expectedNum;
                    }
                } catch (NumberFormatException ignored) {}
            }

            // "=~" and "!~" ignore case, "|-" is starts-with, "-|" is ends-with, "<>" is contains
            // and "><" is does-not-contain.
            switch (operator) {
                case "==": return actual.equals(expected);
                case "!=": return !actual.equals(expected);
                case "=~": return actual.equalsIgnoreCase(expected);
                case "!~": return !actual.equalsIgnoreCase(expected);
                case "|-": return actual.startsWith(expected);
                case "-|": return actual.endsWith(expected);
                case "<>": return actual.contains(expected);
                case "><": return !actual.contains(expected);
                default: return false;
            }
        } catch (Exception e) {
            // Any exception raised by a comparison makes the condition false rather than failing
            // the whole request.
            return false;
        }
    }

    /**
     * Returns [left, operator, right] with both sides trimmed, or null when no operator occurs.
     * "%player_health% >= 10" gives ["%player_health%", ">=", "10"].
     */
    private String[] splitCondition(String condition) {
        String foundOperator = null;
        int operatorIndex = -1;
        
        for (String op : OPERATORS) {
            // The search goes by OPERATORS order, not by position, so the first listed operator
            // found anywhere wins; in "%x% |- a>b" the ">" is listed before "|-", so the split
            // happens at ">".
            int index = condition.indexOf(op);
            if (index != -1) {
                foundOperator = op;
                operatorIndex = index;
                break;
            }
        }
        
        if (foundOperator == null || operatorIndex == -1) {
            return null;
        }
        
        String[] result = new String[3];
        result[0] = condition.substring(0, operatorIndex).trim();
        result[1] = foundOperator;
        result[2] = condition.substring(operatorIndex + foundOperator.length()).trim();
        return result;
    }

    /**
     * Evaluates a trailing chain of calls such as "%player_name%.trim().length()": the pattern
     * takes the last call with everything before it as the target, and a target that is not a bare
     * %...% placeholder is first evaluated as a chain itself. Returns null when the text is no
     * call at all, so the caller expands it normally, or when a method name is unknown.
     */
    private String processMethodCall(String methodExpression, OfflinePlayer player) {
        String currentValue = methodExpression.trim();

        while (true) {
            Matcher matcher = methodPattern.matcher(currentValue);
            if (!matcher.matches()) {
                // The loop stops once the current value no longer looks like a call; if it was
                // never rewritten the result is null, otherwise the last computed value, such as
                // "5".
                return currentValue.equals(methodExpression.trim()) ? null : currentValue;
            }

            String placeholder = matcher.group(1).trim();
            String methodName = matcher.group(2).trim();
            String methodArgs = matcher.group(3).trim();

            if (methodName.equalsIgnoreCase("state")) {
                String actualValue;
                if (placeholder.startsWith("%") && placeholder.endsWith("%")) {
                    actualValue = PlaceholderAPI.setPlaceholders(player, placeholder);
                    if (actualValue == null) {
                        actualValue = "";
                    }
                } else {
                    // A target that is itself a chain is evaluated recursively; a plain text is
                    // expanded by PlaceholderAPI, keeping the raw text when that returns null.
                    String prevMethodResult = processMethodCall(placeholder, player);
                    if (prevMethodResult != null) {
                        actualValue = prevMethodResult;
                    } else {
                        actualValue = PlaceholderAPI.setPlaceholders(player, placeholder);
                        if (actualValue == null) {
                            actualValue = placeholder;
                        }
                    }
                }

                boolean inverted = false;
                int delayTicks = 0;

                // Arguments: "" means no delay, "!" inverts, "20" sets 20 ticks, and "!20" inverts
                // with 20 ticks. Other text leaves the defaults.
                if (methodArgs.equals("!")) {
                    inverted = true;
                } else if (!methodArgs.isEmpty()) {
                    try {
                        delayTicks = Integer.parseInt(methodArgs.trim());
                    } catch (NumberFormatException e) {
                        if (methodArgs.startsWith("!") && methodArgs.length() > 1) {
                            try {
                                delayTicks = Integer.parseInt(methodArgs.substring(1).trim());
                                inverted = true;
                            } catch (NumberFormatException ignored) {}
                        }
                    }
                }

                // State is kept per player and per target text, together with the inversion flag
                // and delay; updateAndGetState receives the fresh value each time and its boolean
                // becomes the method result.
                StateManager.StateData stateData = stateManager.getStateData(player, placeholder, inverted, delayTicks);
                boolean state = stateData.updateAndGetState(actualValue);
                String methodResult = String.valueOf(state);
                // Because matches() spans the whole text, group 0 is the entire current value, so
                // the replace swaps it for "true" or "false" and the loop checks that result once
                // more.
                currentValue = currentValue.replace(matcher.group(0), methodResult);
                continue;
            }

            String actualValue;
            if (placeholder.startsWith("%") && placeholder.endsWith("%")) {
                actualValue = PlaceholderAPI.setPlaceholders(player, placeholder);
                if (actualValue == null) {
                    actualValue = "";
                }
            } else {
                String prevMethodResult = processMethodCall(placeholder, player);
                if (prevMethodResult != null) {
                    actualValue = prevMethodResult;
                } else {
                    actualValue = PlaceholderAPI.setPlaceholders(player, placeholder);
                    if (actualValue == null) {
                        actualValue = placeholder;
                    }
                }
            }

            // A null from applyMethod means an unknown method, and the whole chain then yields
            // null.
            String methodResult = applyMethod(actualValue, methodName, methodArgs);
            if (methodResult == null) {
                return null;
            }

            currentValue = currentValue.replace(matcher.group(0), methodResult);
        }
    }

    /**
     * Method names are lowercased first, so "toUpperCase" and "touppercase" both work. Text
     * arguments lose one leading and one trailing quote, so quotes can protect spaces.
     */
    private String applyMethod(String actualValue, String methodName, String methodArgs) {
        switch (methodName.toLowerCase()) {
            case "length":
                if (methodArgs.isEmpty()) {
                    return String.valueOf(actualValue.length());
                } else {
                    if (methodArgs.startsWith("!")) {
                        // "!chars" counts what remains after removing every listed character,
                        // while plain "chars" counts the characters that are among them. For
                        // "hello world", length(!o) gives 9 and length(lo) gives 5.
                        String excludeChars = methodArgs.substring(1).replaceAll("^[\"']|[\"']$", "");
                        String filteredValue = actualValue;
                        for (char c : excludeChars.toCharArray()) {
                            filteredValue = filteredValue.replace(String.valueOf(c), "");
                        }
                        return String.valueOf(filteredValue.length());
                    } else {
                        String includeChars = methodArgs.replaceAll("^[\"']|[\"']$", "");
                        int count = 0;
                        for (char c : actualValue.toCharArray()) {
                            if (includeChars.indexOf(c) != -1) {
                                count++;
                            }
                        }
                        return String.valueOf(count);
                    }
                }

            case "contains":
                // contains, startswith and endswith return the text "true" or "false", ready for
                // comparison with "==".
                String searchText = methodArgs.replaceAll("^[\"']|[\"']$", "");
                return String.valueOf(actualValue.contains(searchText));

            case "startswith":
                String prefix = methodArgs.replaceAll("^[\"']|[\"']$", "");
                return String.valueOf(actualValue.startsWith(prefix));

            case "endswith":
                String suffix = methodArgs.replaceAll("^[\"']|[\"']$", "");
                return String.valueOf(actualValue.endsWith(suffix));

            case "isempty":
                return String.valueOf(actualValue.isEmpty());

            case "isblank":
                return String.valueOf(actualValue.trim().isEmpty());

            case "tolowercase":
                return actualValue.toLowerCase();

            case "touppercase":
                return actualValue.toUpperCase();

            case "trim":
                return actualValue.trim();

            case "substring":
                try {
                    // Indexes are clamped to the value: on "abcdef", substring(2,10) gives "cdef",
                    // a start past the end gives "", and an end below the start gives "".
                    // Non-numeric or more than two arguments return the value unchanged.
                    String[] args = methodArgs.split(",");
                    if (args.length == 1) {
                        int start = Integer.parseInt(args[0].trim());
                        return actualValue.substring(Math.max(0, Math.min(start, actualValue.length())));
                    } else if (args.length == 2) {
                        int start = Integer.parseInt(args[0].trim());
                        int end = Integer.parseInt(args[1].trim());
                        start = Math.max(0, Math.min(start, actualValue.length()));
                        end = Math.max(start, Math.min(end, actualValue.length()));
                        return actualValue.substring(start, end);
                    }
                } catch (Exception e) {
                    return actualValue;
                }
                return actualValue;

            case "replace":
                try {
                    // Split at the first comma; each side is trimmed and then unquoted, so
                    // replace('_', ' ') turns "a_b" into "a b". Without a comma the value is
                    // returned unchanged.
                    String[] args = methodArgs.split(",", 2);
                    if (args.length == 2) {
                        String target = args[0].trim().replaceAll("^[\"']|[\"']$", "");
                        String replacement = args[1].trim().replaceAll("^[\"']|[\"']$", "");
                        return actualValue.replace(target, replacement);
                    }
                } catch (Exception e) {
                    return actualValue;
                }
                return actualValue;

            // Unknown method: null tells processMethodCall to drop the whole chain.
            default:
                return null;
        }
    }

    /**
     * Rules are consumed left to right against the unconsumed text and parts are named by rule
     * position from 1, so a rule taking a parameter fills part_N and part_N+1 and skips that
     * parameter. For "ABCDEF" with ["2_letters", "3_letters"] the parts are "AB", "CDE" and a
     * leftover part_3 "F".
     */
    private Map<String, String> processSplitPlaceholder(String rawValue, List<String> splitRules) {
        Map<String, String> parts = new HashMap<>();
        String remaining = rawValue;

        for (int i = 0; i < splitRules.size(); i++) {
            String rule = splitRules.get(i);
            if (rule == null) continue;

            // When fewer letters remain than requested, the part takes all of them and later parts
            // are empty.
            Matcher letterMatcher = letterSplitPattern.matcher(rule);
            if (letterMatcher.matches()) {
                int letterCount = Integer.parseInt(letterMatcher.group(1));
                if (remaining.length() >= letterCount) {
                    parts.put("part_" + (i + 1), remaining.substring(0, letterCount));
                    remaining = remaining.substring(letterCount);
                } else {
                    parts.put("part_" + (i + 1), remaining);
                    remaining = "";
                }
                continue;
            }

            // The matched word begins the second part: "Hello World" with ["before_word", " "]
            // gives "Hello" and " World". If the word is missing the first part gets everything
            // and the second "". Either way nothing remains for later rules.
            if (rule.startsWith("before_word") && splitRules.size() > i + 1) {
                String word = splitRules.get(i + 1);
                int index = remaining.indexOf(word);
                if (index != -1) {
                    parts.put("part_" + (i + 1), remaining.substring(0, index));
                    parts.put("part_" + (i + 2), remaining.substring(index));
                    remaining = "";
                    i++;
                } else {
                    parts.put("part_" + (i + 1), remaining);
                    parts.put("part_" + (i + 2), "");
                    remaining = "";
                    i++;
                }
                continue;
            }

            // Only the first character of the parameter is searched; an empty parameter writes
            // nothing, and that empty entry is then read as a rule that matches nothing.
            if (rule.startsWith("before_character") && splitRules.size() > i + 1) {
                String character = splitRules.get(i + 1);
                if (character.length() > 0) {
                    int index = remaining.indexOf(character.charAt(0));
                    if (index != -1) {
                        parts.put("part_" + (i + 1), remaining.substring(0, index));
                        parts.put("part_" + (i + 2), remaining.substring(index));
                        remaining = "";
                        i++;
                    } else {
                        parts.put("part_" + (i + 1), remaining);
                        parts.put("part_" + (i + 2), "");
                        remaining = "";
                        i++;
                    }
                }
                continue;
            }

            // Writes "above" and "below" flags instead of numbered parts and leaves the text
            // unconsumed; a non-numeric value or threshold sets both to "false".
            if (rule.equals("greater_than") && splitRules.size() > i + 1) {
                try {
                    double value = Double.parseDouble(remaining);
                    double threshold = Double.parseDouble(splitRules.get(i + 1));
                    if (value > threshold) {
                        parts.put("above", "true");
                        parts.put("below", "false");
                    } else {
                        parts.put("above", "false");
                        parts.put("below", "true");
                    }
                    i++;
                } catch (NumberFormatException ignored) {
                    parts.put("above", "false");
                    parts.put("below", "false");
                    i++;
                }
                continue;
            }

            // String.split with limit 2 cuts at the first match of the pattern; an invalid pattern
            // puts the whole text in the first part.
            if (rule.equals("regex") && splitRules.size() > i + 1) {
                String pattern = splitRules.get(i + 1);
                try {
                    String[] split = remaining.split(pattern, 2);
                    parts.put("part_" + (i + 1), split[0]);
                    parts.put("part_" + (i + 2), split.length > 1 ? split[1] : "");
                    remaining = "";
                    i++;
                } catch (Exception e) {
                    parts.put("part_" + (i + 1), remaining);
                    parts.put("part_" + (i + 2), "");
                    remaining = "";
                    i++;
                }
            }
        }

        // Unconsumed text goes to a part numbered one past the rule count. A rule type in the last
        // position, lacking its parameter, is ignored.
        if (!remaining.isEmpty()) {
            parts.put("part_" + (splitRules.size() + 1), remaining);
        }

        return parts;
    }

    /**
     * Operations run left to right with no precedence: base "10" with "+5,x2" gives 15 and then
     * 30. "x" and "*" both multiply, "^" raises to a power, and division by zero leaves the number
     * unchanged. A base that is not a number is returned as given.
     */
    private String processMathOperation(String baseValue, String operation, OfflinePlayer player) {
        if (operation == null || operation.isEmpty()) return baseValue;

        try {
            double number = Double.parseDouble(baseValue);
            String[] operationList = operation.split(",");

            for (String op : operationList) {
                op = op.trim();
                
                // An operation holding '%' uses its first character as the operator and the rest
                // as a placeholder, so "-%player_level%" subtracts the level. A non-numeric
                // expansion or an unknown operator character skips that step.
                if (op.contains("%")) {
                    char operator = op.charAt(0);
                    String placeholder = op.substring(1).trim();
                    
                    String resolvedValue = PlaceholderAPI.setPlaceholders(player, placeholder);
                    
                    try {
                        double operand = Double.parseDouble(resolvedValue);
                        switch (operator) {
                            case '+': number += operand; break;
                            case '-': number -= operand; break;
                            case 'x':
                            case '*': number *= operand; break;
                            case '/':
                                if (operand != 0) number /= operand;
                                break;
                            case '^': number = Math.pow(number, operand); break;
                        }
                    } catch (NumberFormatException e) {
                    }
                    continue;
                }
                
                // Literal operations that do not fit mathPattern are skipped silently.
                Matcher matcher = mathPattern.matcher(op);
                if (!matcher.matches()) continue;

                String operator = matcher.group(1);
                double operand = Double.parseDouble(matcher.group(2));

                switch (operator) {
                    case "+": number += operand; break;
                    case "-": number -= operand; break;
                    case "x":
                    case "*": number *= operand; break;
                    case "/":
                        if (operand != 0) number /= operand;
                        break;
                    case "^": number = Math.pow(number, operand); break;
                }
            }

            // Whole results print without a decimal point: 30.0 becomes "30", while 2.5 stays
            // "2.5".
            return (number == (long) number) ? String.valueOf((long) number) : String.valueOf(number);
        } catch (NumberFormatException e) {
                return baseValue;
            }
    }

    /**
     * Replaces each "{name}" with its split part, such as "{part_1}-{part_2}"; names with no part
     * stay as literal text.
     */
    private String processOutput(String output, Map<String, String> parts) {
        String result = output;
        for (Map.Entry<String, String> entry : parts.entrySet()) {
            result = result.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return result;
    }

    private String processCombinedPlaceholders(OfflinePlayer player, List<String> placeholders, String format, String separator) {
        List<String> resolvedPlaceholders = new ArrayList<>();
        for (String placeholder : placeholders) {
            // A null expansion counts as "", so index positions in the format stay aligned with
            // the list.
            String resolved = PlaceholderAPI.setPlaceholders(player, placeholder);
            resolvedPlaceholders.add(resolved != null ? resolved : "");
        }

        if (format != null && !format.isEmpty()) {
            String result = format;
            Matcher matcher = combinePattern.matcher(format);
            StringBuffer buffer = new StringBuffer();

            while (matcher.find()) {
                // Format indices are 1-based, so "{1} - {2}" uses the first two entries. Index 0 or
                // an index past the end gives "".
                int index = Integer.parseInt(matcher.group(1)) - 1;
                String replacement = index >= 0 && index < resolvedPlaceholders.size() ? resolvedPlaceholders.get(index) : "";
                // '$' and '\' are quoted so that appendReplacement inserts them literally.
                matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement));
            }
            matcher.appendTail(buffer);
            return buffer.toString();
        } else {
            // Without a format the expansions are joined by the separator: ["%a%", "%b%"] with ",
            // " gives "x, y".
            return String.join(separator != null ? separator : "", resolvedPlaceholders);
                }
            }

    /**
     * Chances are integer weights. With weights 70 and 30, a roll of 1 to 70 picks the first
     * output and a roll of 71 to 100 picks the second. If any chance is not a number, or the
     * chances add up to less than 1, the method returns null.
     */
    private String processChanceOutputs(OfflinePlayer player, List<Map<?, ?>> outputs) {
        if (outputs == null || outputs.isEmpty()) return null;

        int totalChance = 0;
        for (Map<?, ?> output : outputs) {
            Object chanceObj = output.get("chance");
            if (!(chanceObj instanceof Number)) return null;
            totalChance += ((Number) chanceObj).intValue();
        }
        if (totalChance < 1) return null;

        // Rolls 1 to totalChance inclusive; a fractional chance is truncated by intValue.
        int roll = random.nextInt(totalChance) + 1;
        int currentTotal = 0;

        for (Map<?, ?> output : outputs) {
            int chance = ((Number) output.get("chance")).intValue();
            currentTotal += chance;
            if (roll <= currentTotal) {
                String selectedOutput = output.get("output").toString();
                return PlaceholderAPI.setPlaceholders(player, selectedOutput);
            }
        }

        // Reached only when no running total reaches the roll; the first output is used then.
        return PlaceholderAPI.setPlaceholders(player, outputs.get(0).get("output").toString());
    }

    /**
     * Rewrites another placeholder's value: a format named exactly like the identifier names a
     * "placeholder" to expand, then maps its whole value through "replace_all" or, failing that,
     * edits parts of it through "replace".
     */
    private String processFormat(String identifier, OfflinePlayer player) {
        ConfigurationSection format = null;
        String formatName = null;

        for (Map.Entry<String, Map<String, ConfigurationSection>> entry : fileManager.getFormatsByFile().entrySet()) {
            Map<String, ConfigurationSection> fileFormats = entry.getValue();
            if (fileFormats.containsKey(identifier)) {
                format = fileFormats.get(identifier);
                formatName = identifier;
                break;
            }
        }

        if (format == null) return null;

        String targetPlaceholder = format.getString("placeholder");
        if (targetPlaceholder == null) return null;

        // One surrounding quote is stripped from each end, so both "'%player_name%'" and
        // "%player_name%" work.
        targetPlaceholder = targetPlaceholder.replaceAll("^['\"]|['\"]$", "");
        
        String originalValue = PlaceholderAPI.setPlaceholders(player, targetPlaceholder);
        if (originalValue == null) return null;

        ConfigurationSection replaceSection = format.getConfigurationSection("replace");
        ConfigurationSection replaceAllSection = format.getConfigurationSection("replace_all");
        String result = originalValue;

        // replace_all compares the whole value with each key and the first equal key supplies the
        // result; value "admin" with admin: "&cAdmin" gives "&cAdmin".
        if (replaceAllSection != null) {
            for (String key : replaceAllSection.getKeys(false)) {
                String replacement = replaceAllSection.getString(key);
                if (replacement != null && originalValue.equals(key)) {
                    result = replacement;
                    break;
                }
            }
        }

        // replace runs only while the value still equals the original; keys are applied in turn
        // over the whole text, so later keys see earlier replacements. "vip_plus" with "_": " "
        // gives "vip plus".
        if (replaceSection != null && result.equals(originalValue)) {
            for (String key : replaceSection.getKeys(false)) {
                String replacement = replaceSection.getString(key);
                if (replacement != null) {
                    result = result.replace(key, replacement);
                }
            }
        }

        return plugin.convertColors(result);
    }

    /**
     * Each file is checked for the base name before the full identifier and the first file holding
     * either wins; passing the same text twice, as the priority code does, tests for one exact
     * name.
     */
    private ConfigurationSection findPlaceholder(String fullIdentifier, String baseIdentifier) {
        for (Map.Entry<String, Map<String, ConfigurationSection>> entry : fileManager.getPlaceholdersByFile().entrySet()) {
            Map<String, ConfigurationSection> filePlaceholders = entry.getValue();
            if (filePlaceholders.containsKey(baseIdentifier)) {
                return filePlaceholders.get(baseIdentifier);
            }
            if (filePlaceholders.containsKey(fullIdentifier)) {
                return filePlaceholders.get(fullIdentifier);
            }
        }
        return null;
    }

    /**
     * The shorter overloads pass null for the missing single argument and argument map, so no
     * substitution takes place.
     */
    private boolean evaluateAllConditions(OfflinePlayer player, List<String> conditions) {
        return evaluateAllConditions(player, conditions, null);
    }

    private boolean evaluateAllConditions(OfflinePlayer player, List<String> conditions, String resolvedArgument) {
        return evaluateAllConditions(player, conditions, resolvedArgument, null);
    }

    /**
     * Every condition must pass; a null or empty list passes, and a condition with no recognised
     * operator is skipped. Example: "%player_name%.length() >= 3" computes the name length, say
     * "5", and compares numerically, giving true.
     */
    private boolean evaluateAllConditions(OfflinePlayer player, List<String> conditions, String resolvedArgument, Map<String, String> resolvedArguments) {
        if (conditions == null || conditions.isEmpty()) {
            return true;
        }

        for (String condition : conditions) {
            String[] parts = splitCondition(condition);
            if (parts == null || parts.length != 3) continue;

            String placeholderToCheck = parts[0];
            String operator = parts[1];
            String expectedValue = parts[2];

            // Argument texts are substituted before {#name} expansion and method evaluation, so
            // arguments can feed into method chains.
            placeholderToCheck = substituteAllArguments(placeholderToCheck, resolvedArgument, resolvedArguments);
            expectedValue = substituteAllArguments(expectedValue, resolvedArgument, resolvedArguments);

            placeholderToCheck = processArguments(placeholderToCheck, player);
            expectedValue = processArguments(expectedValue, player);

            // The left side falls back to plain PlaceholderAPI expansion when it holds no method
            // call.
            String methodResult = processMethodCall(placeholderToCheck, player);
            String actualValue = methodResult != null ? methodResult : PlaceholderAPI.setPlaceholders(player, placeholderToCheck);

            // The right side is expanded only when it is a method chain or is wrapped in '%' on
            // both ends; any other text is compared literally.
            String expectedMethodResult = processMethodCall(expectedValue, player);
            String resolvedExpectedValue = expectedMethodResult != null ? expectedMethodResult

                    : expectedValue.startsWith("%") && expectedValue.endsWith("%")
                    ? PlaceholderAPI.setPlaceholders(player, expectedValue) : expectedValue;

            if (!evaluateCondition(placeholderToCheck, operator, resolvedExpectedValue, actualValue)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Expands tokens such as "{#group}" through resolveArgument. With a null player the input is
     * returned untouched, so its tokens stay literal.
     */
    private String processArguments(String input, OfflinePlayer player) {
        if (input == null || player == null) {
            return input;
        }

        Pattern argumentPattern = Pattern.compile("\\{#([a-zA-Z_]+)\\}");
        Matcher matcher = argumentPattern.matcher(input);
        StringBuffer result = new StringBuffer();

        while (matcher.find()) {
            String argumentName = matcher.group(1);
            String replacement = resolveArgument(argumentName, player);

            // An unknown name is written back as the original token, so the text keeps it
            // unchanged.
            if (replacement != null) {
                matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
            } else {
                matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(0)));
            }
        }

        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Only text holding both '{' and '}' is parsed; null, empty or brace-free arguments are
     * returned unchanged.
     */
    private String resolvePlaceholderArgument(String argument, OfflinePlayer player, Player onlinePlayer) {
        if (argument == null || argument.isEmpty()) {
            return argument;
        }

        if (!argument.contains("{") || !argument.contains("}")) {
            return argument;
        }

        return parseBracketPlaceholders(argument, player, onlinePlayer);
    }

    /**
     * Turns each "{name}" into the expansion of "%name%". The expansion is tried for the given
     * player first and then for the online player; a name that stays unexpanded becomes "".
     */
    private String parseBracketPlaceholders(String text, OfflinePlayer player, Player onlinePlayer) {
        StringBuilder builder = new StringBuilder(text);

        // Scanning from the end resolves inner braces before outer ones: "{rank_{player_world}}"
        // first becomes "{rank_nether}" and then the value of "%rank_nether%".
        for (int i = builder.length() - 1; i >= 0; i--) {
            char c = builder.charAt(i);
            boolean escaped = i != 0 && builder.charAt(i - 1) == '\\';

            // A character preceded by a backslash is skipped together with that backslash, so
            // "\{x}" is not expanded; the backslash itself stays in the result.
            if (escaped) {
                i--;
            } else if (c == '{') {
                int end = -1;
                // The search starts two places on, so a name always has at least one character and
                // a lone "{}" stays as written; a '}' preceded by a backslash does not close the
                // name.
                for (int j = i + 2; j < builder.length(); j++) {
                    if (builder.charAt(j) == '}') {
                        if (j == i + 1 || builder.charAt(j - 1) != '\\') {
                            end = j;
                            break;
                        }
                    }
                }

                if (end != -1) {
                    String placeholderName = builder.substring(i + 1, end);
                    String placeholderFormat = "%" + placeholderName + "%";

                    String resolved = PlaceholderAPI.setPlaceholders(player, placeholderFormat);
                    
                    // An unchanged result means no expansion claimed the name, which is why the
                    // online player is tried next before falling back to "".
                    if (resolved == null || resolved.equals(placeholderFormat)) {
                        if (onlinePlayer != null) {
                            resolved = PlaceholderAPI.setPlaceholders(onlinePlayer, placeholderFormat);
                        if (resolved == null || resolved.equals(placeholderFormat)) {
                                resolved = "";
                            }
                        } else {
                            resolved = "";
                        }
                    }
                    
                    // Replacing from the opening to the closing brace changes only text at or
                    // after i, so the backward scan continues safely to the left.
                    builder.replace(i, end + 1, resolved);
                }
            }
        }

        return builder.toString();
    }

    /**
     * Single-argument form: every "{arg}" in the text becomes the resolved value.
     */
    private String substituteArgument(String text, String argumentValue) {
        if (text == null || argumentValue == null) {
            return text;
        }
        return text.replace("{arg}", argumentValue);
    }

    /**
     * List form: each token's literal text is replaced in map order, which follows the order of
     * the requires-arguments list.
     */
    private String substituteArguments(String text, Map<String, String> args) {
        if (text == null || args == null || args.isEmpty()) {
            return text;
        }
        for (Map.Entry<String, String> entry : args.entrySet()) {
            text = text.replace(entry.getKey(), entry.getValue());
        }
        return text;
    }

    /**
     * The argument map takes precedence when present; with neither set the text passes through
     * unchanged.
     */
    private String substituteAllArguments(String text, String resolvedArgument, Map<String, String> resolvedArguments) {
        if (resolvedArguments != null) {
            return substituteArguments(text, resolvedArguments);
        } else if (resolvedArgument != null) {
            return substituteArgument(text, resolvedArgument);
        }
        return text;
    }

    /**
     * Only "group" is known, matched without regard to case; other names return null so the token
     * stays in the text.
     */
    private String resolveArgument(String argumentName, OfflinePlayer player) {
        switch (argumentName.toLowerCase()) {
            case "group":
                // Online players get the expansion of %vault_group%; offline players, or an
                // exception during expansion, get "default".
                if (player != null && player.isOnline()) {
                    try {
                        return PlaceholderAPI.setPlaceholders(player, "%vault_group%");
                    } catch (Exception e) {
                        return "default";
                    }
                }
                return "default";

            default:
                return null;
        }
    }
}
