/*
 * Walks a player through in-game Paper dialogs that create new placeholder entries and write them
 * into placeholders/config.yml. The menu dialog branches to simple, conditional and chance forms.
 * Each form's Create buttons trim the inputs and pass them to a create method, which validates
 * them and then hands a section writer to savePlaceholder. savePlaceholder rewrites the YAML file,
 * reloads every config through the FileManager and records the name in the player's session, and
 * that reload is what lets later name checks see the new placeholder. Sessions are keyed by player
 * UUID, begin on the first menu open or save, and end only through a Finish button.
 */
package com.daltavex.easyplaceholders;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class PlaceholderDialogBuilder {
    /**
     * Names must be one or more lowercase letters, digits, underscores or hyphens, so an empty
     * name from trimToEmpty fails, as do names with uppercase letters or spaces.
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("^[a-z0-9_-]+$");
    /**
     * isValidCondition scans these in this order and uses only the first one found. The
     * two-character operators therefore come before the single > and < they contain: with > listed
     * first, "a >= 5" would split into "a " and "= 5".
     */
    private static final String[] CONDITION_OPERATORS = {">=", "<=", "==", "!=", "=~", "!~", "><", "<>", ">", "<", "|-", "-|"};

    private final EasyPlaceholders plugin;
    private final FileManager fileManager;
    private final LangManager langManager;
    /**
     * Holds, per player, the names saved since the session began. An entry is removed only by
     * finishSession, so closing a dialog keeps the session and its count.
     */
    private final Map<UUID, BuilderSession> sessions = new HashMap<>();

    public PlaceholderDialogBuilder(EasyPlaceholders plugin, FileManager fileManager, LangManager langManager) {
        this.plugin = plugin;
        this.fileManager = fileManager;
        this.langManager = langManager;
    }

    /**
     * Entry point; it only shows the menu, which starts or resumes the caller's session.
     */
    public void openSimplePlaceholderBuilder(Player player) {
        openBuilderMenu(player);
    }

    private void openBuilderMenu(Player player) {
        // Calling getSession here starts a session on the first visit, so the summary reads the
        // same list that savePlaceholder appends to.
        BuilderSession session = getSession(player);
        List<String> created = session.created;

        // Names are listed in save order, for example "Created in this session (2): gold, rank".
        String summary = created.isEmpty()
                ? "No placeholders created in this session yet."
                : "Created in this session (" + created.size() + "): " + String.join(", ", created);

        // Five buttons in two columns. The Close button carries no action and only dismisses the
        // dialog, leaving the session in the map.
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(Component.text("EasyPlaceholders GUI Builder"))
                        .body(java.util.List.of(
                                DialogBody.plainMessage(Component.text("Choose a builder mode. You can create multiple placeholders in one session.")),
                                DialogBody.plainMessage(Component.text(summary))
                        ))
                        .build())
                .type(DialogType.multiAction(
                        java.util.List.of(
                                actionButton("Simple", "Name + output", (view, audience) -> openSimpleCreateDialog(player)),
                                actionButton("Conditional", "Condition + true/false outputs", (view, audience) -> openConditionalCreateDialog(player)),
                                actionButton("Chance", "Two weighted random outputs", (view, audience) -> openChanceCreateDialog(player)),
                                actionButton("Help", "Condition format examples", (view, audience) -> openHelpDialog(player)),
                                actionButton("Finish", "End session and show summary", (view, audience) -> finishSession(player))
                        ),
                        ActionButton.builder(Component.text("Close")).action(null).build(),
                        2
                ))
        );

        player.showDialog(dialog);
    }

    private void openSimpleCreateDialog(Player player) {
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(Component.text("Create Simple Placeholder"))
                        .body(java.util.List.of(
                                DialogBody.plainMessage(Component.text("Creates: placeholders.<name>.output"))
                        ))
                        .inputs(java.util.List.of(
                                DialogInput.text("name", Component.text("Placeholder name")).width(360).maxLength(64).labelVisible(true).initial("").build(),
                                DialogInput.text("output", Component.text("Output text")).width(360).maxLength(256).labelVisible(true).initial("").build()
                        ))
                        .build())
                .type(DialogType.multiAction(
                        java.util.List.of(
                                actionButton("Create + Menu", "Save and return to menu", (view, audience) -> {
                                    // Inputs are trimmed before validation, so surrounding spaces
                                    // never reach the key pattern or the saved output. A null
                                    // reading becomes an empty string and fails the name check.
                                    String name = trimToEmpty(view.getText("name"));
                                    String output = trimToEmpty(view.getText("output"));
                                    // Only a successful save moves on. On a failed check the
                                    // create method has already sent the chat message, and nothing
                                    // further happens here.
                                    if (createSimplePlaceholder(player, name, output)) {
                                        openPostCreateDialog(player, name);
                                    }
                                }),
                                actionButton("Create + Another", "Save and reopen this form", (view, audience) -> {
                                    String name = trimToEmpty(view.getText("name"));
                                    String output = trimToEmpty(view.getText("output"));
                                    if (createSimplePlaceholder(player, name, output)) {
                                        // Reopening builds a fresh dialog whose inputs start empty
                                        // again, because every field's initial value is an empty
                                        // string.
                                        openSimpleCreateDialog(player);
                                    }
                                }),
                                actionButton("Back", "Return without saving", (view, audience) -> openBuilderMenu(player))
                        ),
                        ActionButton.builder(Component.text("Close")).action(null).build(),
                        2
                ))
        );

        player.showDialog(dialog);
    }

    /**
     * Same flow as the simple form, but with a condition and two outputs. The condition text is
     * only syntax-checked by isValidCondition, never evaluated here.
     */
    private void openConditionalCreateDialog(Player player) {
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(Component.text("Create Conditional Placeholder"))
                        .body(java.util.List.of(
                                DialogBody.plainMessage(Component.text("Condition example: %player_health% > 10")),
                                DialogBody.plainMessage(Component.text("Operator examples: >= <= == != =~ !~ >< <> |- -|"))
                        ))
                        .inputs(java.util.List.of(
                                DialogInput.text("name", Component.text("Placeholder name")).width(360).maxLength(64).labelVisible(true).initial("").build(),
                                DialogInput.text("condition", Component.text("Condition expression")).width(360).maxLength(220).labelVisible(true).initial("").build(),
                                DialogInput.text("output_true", Component.text("Output when true")).width(360).maxLength(256).labelVisible(true).initial("").build(),
                                DialogInput.text("output_false", Component.text("Output when false")).width(360).maxLength(256).labelVisible(true).initial("").build()
                        ))
                        .build())
                .type(DialogType.multiAction(
                        java.util.List.of(
                                actionButton("Create + Menu", "Save and return to menu", (view, audience) -> {
                                    String name = trimToEmpty(view.getText("name"));
                                    String condition = trimToEmpty(view.getText("condition"));
                                    String outputTrue = trimToEmpty(view.getText("output_true"));
                                    String outputFalse = trimToEmpty(view.getText("output_false"));
                                    if (createConditionalPlaceholder(player, name, condition, outputTrue, outputFalse)) {
                                        openPostCreateDialog(player, name);
                                    }
                                }),
                                actionButton("Create + Another", "Save and reopen this form", (view, audience) -> {
                                    String name = trimToEmpty(view.getText("name"));
                                    String condition = trimToEmpty(view.getText("condition"));
                                    String outputTrue = trimToEmpty(view.getText("output_true"));
                                    String outputFalse = trimToEmpty(view.getText("output_false"));
                                    if (createConditionalPlaceholder(player, name, condition, outputTrue, outputFalse)) {
                                        openConditionalCreateDialog(player);
                                    }
                                }),
                                actionButton("Back", "Return without saving", (view, audience) -> openBuilderMenu(player))
                        ),
                        ActionButton.builder(Component.text("Close")).action(null).build(),
                        2
                ))
        );

        player.showDialog(dialog);
    }

    /**
     * The slider is limited to 1–99 in steps of 1, with 50 preselected. The label format fills in
     * the label and the value and adds a literal percent sign.
     */
    private void openChanceCreateDialog(Player player) {
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(Component.text("Create Chance Placeholder"))
                        .body(java.util.List.of(
                                DialogBody.plainMessage(Component.text("Creates two weighted outputs. Chance #2 = 100 - chance #1"))
                        ))
                        .inputs(java.util.List.of(
                                DialogInput.text("name", Component.text("Placeholder name")).width(360).maxLength(64).labelVisible(true).initial("").build(),
                                DialogInput.text("output_one", Component.text("Output #1")).width(360).maxLength(256).labelVisible(true).initial("").build(),
                                DialogInput.numberRange("chance_one", 360, Component.text("Chance for output #1"), "%s: %s%%", 1.0f, 99.0f, 50.0f, 1.0f),
                                DialogInput.text("output_two", Component.text("Output #2")).width(360).maxLength(256).labelVisible(true).initial("").build()
                        ))
                        .build())
                .type(DialogType.multiAction(
                        java.util.List.of(
                                actionButton("Create + Menu", "Save and return to menu", (view, audience) -> {
                                    String name = trimToEmpty(view.getText("name"));
                                    String outputOne = trimToEmpty(view.getText("output_one"));
                                    String outputTwo = trimToEmpty(view.getText("output_two"));
                                    // getFloat can return null when no slider value is read, so 50
                                    // is used instead, matching the slider's initial value.
                                    Float chanceOne = view.getFloat("chance_one");
                                    float chance = chanceOne != null ? chanceOne : 50.0f;
                                    if (createChancePlaceholder(player, name, outputOne, outputTwo, chance)) {
                                        openPostCreateDialog(player, name);
                                    }
                                }),
                                actionButton("Create + Another", "Save and reopen this form", (view, audience) -> {
                                    String name = trimToEmpty(view.getText("name"));
                                    String outputOne = trimToEmpty(view.getText("output_one"));
                                    String outputTwo = trimToEmpty(view.getText("output_two"));
                                    Float chanceOne = view.getFloat("chance_one");
                                    float chance = chanceOne != null ? chanceOne : 50.0f;
                                    if (createChancePlaceholder(player, name, outputOne, outputTwo, chance)) {
                                        openChanceCreateDialog(player);
                                    }
                                }),
                                actionButton("Back", "Return without saving", (view, audience) -> openBuilderMenu(player))
                        ),
                        ActionButton.builder(Component.text("Close")).action(null).build(),
                        2
                ))
        );

        player.showDialog(dialog);
    }

    /**
     * Notice-type dialog with a single button whose callback, like actionButton's, is limited to
     * one use.
     */
    private void openHelpDialog(Player player) {
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(Component.text("Builder Help"))
                        .body(java.util.List.of(
                                DialogBody.plainMessage(Component.text("Simple: outputs static/dynamic text with normal PlaceholderAPI tokens.")),
                                DialogBody.plainMessage(Component.text("Conditional condition format: <left><operator><right>")),
                                DialogBody.plainMessage(Component.text("Example: %vault_eco_balance% >= 1000")),
                                DialogBody.plainMessage(Component.text("Chance: output #1 uses selected chance, output #2 gets the remaining percent."))
                        ))
                        .build())
                .type(DialogType.notice(
                        ActionButton.builder(Component.text("Back to Menu"))
                                .action(DialogAction.customClick(
                                        (view, audience) -> openBuilderMenu(player),
                                        ClickCallback.Options.builder().uses(1).build()
                                ))
                                .build()
                ))
        );

        player.showDialog(dialog);
    }

    /**
     * Shows the token form %easyph_<name>%, which is the same form containsSelfReference searches
     * outputs for.
     */
    private void openPostCreateDialog(Player player, String placeholderName) {
        Dialog dialog = Dialog.create(factory -> factory.empty()
                .base(DialogBase.builder(Component.text("Placeholder Created"))
                        .body(java.util.List.of(
                                DialogBody.plainMessage(Component.text("Created: %easyph_" + placeholderName + "%")),
                                DialogBody.plainMessage(Component.text("Would you like to create more placeholders?"))
                        ))
                        .build())
                .type(DialogType.multiAction(
                        java.util.List.of(
                                actionButton("Create More", "Open builder menu", (view, audience) -> openBuilderMenu(player)),
                                actionButton("Finish", "End this builder session", (view, audience) -> finishSession(player))
                        ),
                        ActionButton.builder(Component.text("Close")).action(null).build(),
                        2
                ))
        );

        player.showDialog(dialog);
    }

    private void finishSession(Player player) {
        // Removing the entry ends the session, so the next menu open starts an empty list. A
        // player with no session is reported with a count of 0.
        BuilderSession session = sessions.remove(player.getUniqueId());
        int count = session == null ? 0 : session.created.size();
        java.util.Map<String, String> placeholders = new HashMap<>();
        placeholders.put("count", String.valueOf(count));
        langManager.sendMessage(player, "builder-session-finished", placeholders);
    }

    /**
     * A simple entry stores an empty placeholders list beside its output, the same empty-condition
     * shape that the conditional fallback entry uses.
     */
    private boolean createSimplePlaceholder(Player player, String name, String output) {
        if (!validateNameAndOutput(player, name, output)) {
            return false;
        }

        return savePlaceholder(player, name, section -> {
            section.set("placeholders", Collections.emptyList());
            section.set("output", output);
        });
    }

    /**
     * The true output gets the full shared check (name, blank, duplicate, self-reference); the
     * false output is checked for being blank and for a self-reference.
     */
    private boolean createConditionalPlaceholder(Player player, String name, String condition, String outputTrue, String outputFalse) {
        // When the shared check fails, a blank false output still triggers its own empty-output
        // message, so one click can produce two messages.
        if (!validateNameAndOutput(player, name, outputTrue)) {
            if (outputFalse.isBlank()) {
                langManager.sendMessage(player, "builder-empty-output");
            }
            return false;
        }

        if (outputFalse.isBlank()) {
            langManager.sendMessage(player, "builder-empty-output");
            return false;
        }

        if (containsSelfReference(name, outputFalse)) {
            langManager.sendMessage(player, "builder-self-reference");
            return false;
        }

        // The condition is checked last, so name and output problems are reported before a
        // malformed condition.
        if (!isValidCondition(condition)) {
            langManager.sendMessage(player, "builder-invalid-condition");
            return false;
        }

        // Two type entries are written. Priority 1 holds the condition as its only placeholder,
        // with the true output. Priority 2 has an empty placeholders list and carries the false
        // output.
        return savePlaceholder(player, name, section -> {
            List<Map<String, Object>> types = new ArrayList<>();

            Map<String, Object> matchType = new HashMap<>();
            matchType.put("priority", 1);
            matchType.put("placeholders", List.of(condition));
            matchType.put("output", outputTrue);
            types.add(matchType);

            Map<String, Object> fallbackType = new HashMap<>();
            fallbackType.put("priority", 2);
            fallbackType.put("placeholders", Collections.emptyList());
            fallbackType.put("output", outputFalse);
            types.add(fallbackType);

            section.set("types", types);
        });
    }

    /**
     * Same shape as the conditional builder: output one gets the full check, output two the blank
     * and self-reference checks.
     */
    private boolean createChancePlaceholder(Player player, String name, String outputOne, String outputTwo, float chanceOne) {
        if (!validateNameAndOutput(player, name, outputOne)) {
            if (outputTwo.isBlank()) {
                langManager.sendMessage(player, "builder-empty-output");
            }
            return false;
        }

        if (outputTwo.isBlank()) {
            langManager.sendMessage(player, "builder-empty-output");
            return false;
        }

        if (containsSelfReference(name, outputTwo)) {
            langManager.sendMessage(player, "builder-self-reference");
            return false;
        }

        // Rounds, then clamps into 1–99, so both weights stay positive and always sum to 100. For
        // example, 72.6 rounds to 73, giving 73/27; 0.3 rounds to 0 and is raised to 1, giving
        // 1/99.
        int chanceA = Math.max(1, Math.min(99, Math.round(chanceOne)));
        int chanceB = 100 - chanceA;

        // chanceA and chanceB are effectively final, which lets the writer lambda capture them.
        // The list keeps output one first.
        return savePlaceholder(player, name, section -> {
            List<Map<String, Object>> chanceOutputs = new ArrayList<>();

            Map<String, Object> one = new HashMap<>();
            one.put("chance", chanceA);
            one.put("output", outputOne);
            chanceOutputs.add(one);

            Map<String, Object> two = new HashMap<>();
            two.put("chance", chanceB);
            two.put("output", outputTwo);
            chanceOutputs.add(two);

            section.set("chance_outputs", chanceOutputs);
        });
    }

    /**
     * Checks run in a fixed order and stop at the first failure, each sending one chat message:
     * key pattern, blank output, a name already loaded from any file, then self-reference.
     */
    private boolean validateNameAndOutput(Player player, String name, String output) {
        if (!KEY_PATTERN.matcher(name).matches()) {
            langManager.sendMessage(player, "builder-invalid-name");
            return false;
        }

        if (output.isBlank()) {
            langManager.sendMessage(player, "builder-empty-output");
            return false;
        }

        // Relies on the FileManager's loaded data, which savePlaceholder refreshes after every
        // save, so a name created earlier in the session is rejected here.
        if (placeholderExists(name)) {
            java.util.Map<String, String> placeholders = new HashMap<>();
            placeholders.put("placeholder", name);
            langManager.sendMessage(player, "builder-placeholder-exists", placeholders);
            return false;
        }

        if (containsSelfReference(name, output)) {
            langManager.sendMessage(player, "builder-self-reference");
            return false;
        }

        return true;
    }

    private boolean savePlaceholder(Player player, String name, PlaceholderSectionWriter writer) {
        // Builder placeholders always go to this one file under the plugin's data folder.
        File configFile = new File(plugin.getDataFolder(), "placeholders/config.yml");
        // The file is read from disk on each call, so its current contents are kept when the new
        // section is added and saved back.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);

        org.bukkit.configuration.ConfigurationSection placeholdersSection = config.getConfigurationSection("placeholders");
        // Creates the top-level placeholders section when the file is new or lacks it.
        if (placeholdersSection == null) {
            placeholdersSection = config.createSection("placeholders");
        }

        // createSection replaces any section of the same name in this file. validateNameAndOutput
        // has already rejected names present in the loaded configs.
        org.bukkit.configuration.ConfigurationSection section = placeholdersSection.createSection(name);
        writer.write(section);

        // The file is written first and all configs are reloaded next. Only after both does the
        // name join the session list, so a failed write leaves the session count unchanged.
        try {
            config.save(configFile);
            fileManager.loadAllConfigs();
            getSession(player).created.add(name);
            java.util.Map<String, String> values = new HashMap<>();
            values.put("placeholder", name);
            langManager.sendMessage(player, "builder-created", values);
            return true;
        } catch (IOException e) {
            java.util.Map<String, String> values = new HashMap<>();
            // An IOException message can be null, so "unknown" fills the error value.
            values.put("error", e.getMessage() != null ? e.getMessage() : "unknown");
            langManager.sendMessage(player, "builder-save-failed", values);
            plugin.getLogger().warning("Failed to save builder placeholder: " + e.getMessage());
            return false;
        }
    }

    /**
     * Every button built here wraps its callback in a click action allowed one use, so the
     * callback runs at most once for the shown dialog.
     */
    private ActionButton actionButton(String label, String tooltip, io.papermc.paper.registry.data.dialog.action.DialogActionCallback callback) {
        return ActionButton.builder(Component.text(label))
                .tooltip(Component.text(tooltip))
                .action(DialogAction.customClick(
                        callback,
                        ClickCallback.Options.builder().uses(1).build()
                ))
                .build();
    }

    private BuilderSession getSession(Player player) {
        // Creates a session on first access and returns the same instance afterwards, so names
        // added through it persist until finishSession removes the key.
        return sessions.computeIfAbsent(player.getUniqueId(), ignored -> new BuilderSession());
    }

    private boolean containsSelfReference(String name, String output) {
        // Plain substring match on the full token. For the name rank, an output containing
        // %easyph_rank% is rejected, while %easyph_ranks% is not.
        return output.contains("%easyph_" + name + "%");
    }

    /**
     * Requires non-blank text on both sides of the first listed operator that appears.
     * "%player_health% > 10" contains no two-character operator, splits on > into "%player_health%
     * " and " 10", and passes. "> 10" fails because its left side is empty, and text with no
     * operator returns false.
     */
    private boolean isValidCondition(String condition) {
        if (condition == null || condition.isBlank()) {
            return false;
        }

        for (String operator : CONDITION_OPERATORS) {
            if (condition.contains(operator)) {
                // Pattern.quote keeps characters such as | from acting as regex syntax. The limit
                // of 2 leaves any later repeats of the operator inside the right side.
                String[] parts = condition.split(Pattern.quote(operator), 2);
                if (parts.length != 2) {
                    return false;
                }
                return !parts[0].trim().isEmpty() && !parts[1].trim().isEmpty();
            }
        }

        return false;
    }

    private boolean placeholderExists(String name) {
        // Searches every file's name-to-section map that the FileManager holds, so a name taken in
        // any placeholder file counts as existing.
        for (Map<String, org.bukkit.configuration.ConfigurationSection> placeholdersByFile : fileManager.getPlaceholdersByFile().values()) {
            if (placeholdersByFile.containsKey(name)) {
                return true;
            }
        }
        return false;
    }

    private String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    @FunctionalInterface
    private interface PlaceholderSectionWriter {
        void write(org.bukkit.configuration.ConfigurationSection section);
    }

    private static final class BuilderSession {
        private final List<String> created = new ArrayList<>();
    }
}
