package com.daltavex.easyplaceholders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.HostPlayer;

/** The kinds of placeholder in placeholders/*.yml, expanded through PlaceholderAPI. */
class PlaceholderTypesTest {
    private static final String CONFIG = """
            placeholders:
              healthy:
                placeholders: ['%test_hp% >= 10']
                output: 'fine at %test_hp%'
              noop:
                placeholders: ['abc']
                output: 'T'
              rank:
                types:
                  - priority: 2
                    placeholders: ['%test_hp% > 5']
                    output: mid
                  - priority: 1
                    placeholders: ['%test_hp% > 50']
                    output: high
                  - priority: 3
                    output: low
              word:
                types:
                  - priority: 1
                    placeholders: ['%test_word%.trim().length() == 5', '%test_word%.contains(tev) == true']
                    output: 'long steve'
                  - priority: 2
                    placeholders: ['%test_word%.substring(1,3) == te', '%test_word%.replace(e,a) == Stava!']
                    output: 'replaced'
                  - priority: 3
                    placeholders: ['{#group} == admin', '%test_word%.length(e) == %test_two%']
                    output: 'group'
                  - priority: 4
                    output: 'none'
              toggle:
                types:
                  - priority: 1
                    placeholders: ['%test_flag%.state() == true']
                    output: 'on'
                  - priority: 2
                    output: 'off'
              slow:
                types:
                  - priority: 1
                    placeholders: ['%test_flag%.state(2) == true']
                    output: 'on'
                  - priority: 2
                    output: 'off'
              quick:
                types:
                  - priority: 1
                    placeholders: ['%test_flag%.state(1) == true']
                    output: 'on'
                  - priority: 2
                    output: 'off'
              code:
                placeholder_splits:
                  '%test_code%':
                    split: ['3_letters', 'before_character', '-']
                    outputs:
                      prefix: '{part_1}'
                      middle: '<{part_2}>'
                      rest: '{part_3}'
                placeholder_combine:
                  placeholders: ['{part_1}', '%test_word%']
                  format: '{2}:{1}'
              phrase:
                placeholder_splits:
                  '%test_phrase%':
                    split: ['before_word', 'world', 'regex', 'x']
                    outputs:
                      head: '{part_1}|{part_2}'
                  '%test_hp%':
                    split: ['greater_than', '50']
                    outputs:
                      big: '{above}/{below}'
                  '%test_code%':
                    split: ['regex', '[0-9]+', '2_letters']
                    outputs:
                      parts: '{part_1}|{part_2}|{part_3}'
              pair:
                placeholder_combine:
                  placeholders: ['%test_word%', '%test_code%']
                  separator: ', '
              calc:
                placeholders: ['%test_num%']
                math_operation: '+5,x2,/4'
                output: 'Result: {result}'
              calczero:
                placeholders: ['%test_num%']
                math_operation: '/0,+%test_bonus%,-1'
                output: '{result}'
              coin:
                chance_outputs:
                  - chance: 70
                    output: heads
                  - chance: 30
                    output: tails
              greet:
                requires-argument: name
                placeholders: ['{arg} != nobody']
                output: 'Hello {arg}!'
              swap:
                requires-arguments: ['{first}', '{second}']
                types:
                  - priority: 1
                    placeholders: ['{first} == {second}']
                    output: 'same {first}'
                  - priority: 2
                    output: '{second} then {first}'
              loop:
                placeholders: []
                output: 'a%easyph_loop%'
            formats:
              prettyrank:
                placeholder: '%test_rank%'
                replace_all:
                  big_boss: 'Boss_Man'
                replace:
                  _: ' '
            """;

    @TempDir
    static File folder;
    static TestServer server;
    static HostPlayer steve;
    static final Map<String, String> VALUES = TestServer.VALUES;

    @BeforeAll
    static void start() throws Exception {
        TestServer.write(new File(folder, "plugins/EasyPlaceholders"), "placeholders/types.yml", CONFIG);
        server = TestServer.start(folder);
        steve = server.op("Steve");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @BeforeEach
    void values() {
        // Cleared first so keys set by a single test, such as `test_flag`, `test_phrase` or
        // `test_rank`, do not carry into the next. `vault_group` is what `{#group}` compares
        // against in the `word` types.
        VALUES.clear();
        VALUES.put("test_hp", "20");
        VALUES.put("test_word", "Steve");
        VALUES.put("test_two", "2");
        VALUES.put("test_code", "abc12-xy");
        VALUES.put("test_num", "10");
        VALUES.put("test_bonus", "3");
        VALUES.put("vault_group", "admin");
    }

    private String expand(String text) {
        return server.expand(steve, text);
    }

    @Test
    void simpleConditionalGivesOutputOrEmpty() {
        assertEquals("fine at 20", expand("%easyph_healthy%"));
        VALUES.put("test_hp", "10");
        // At exactly 10 the condition still holds, so `>=` is read as one operator rather than `>`
        // followed by `=`.
        assertEquals("fine at 10", expand("%easyph_healthy%"), ">= is matched before >");
        VALUES.put("test_hp", "9");
        // A failed simple condition yields the empty string, made visible by the brackets.
        assertEquals("[]", "[" + expand("%easyph_healthy%") + "]");
        assertEquals("T", expand("%easyph_noop%"), "a condition without an operator is skipped");
    }

    @Test
    void operatorsCompareNumbersThenText() throws Exception {
        // The expected results show numbers are compared as numbers: `9 > 10` is false, and `10.0
        // == 10` is true. `abc > abd` falls back to text order. `=~` ignores case, `|-` and `-|`
        // test the start and the end, and `<>` tests containment.
        String[][] cases = {
                {"10.0 == 10", "true"}, {"abc == abc", "true"}, {"abc != abd", "true"}, {"Steve =~ steve", "true"},
                {"Steve !~ steve", "false"}, {"Steve |- St", "true"}, {"Steve -| ve", "true"}, {"Steve <> tev", "true"},
                {"Steve >< tev", "false"}, {"9 > 10", "false"}, {"2 < 10", "true"}, {"10 <= 9", "false"},
                {"abc > abd", "false"}};
        StringBuilder yaml = new StringBuilder("placeholders:\n");
        for (int i = 0; i < cases.length; i++) {
            // Each case becomes a placeholder `cN` whose only condition is that case and whose
            // output is `true`. An empty expansion is therefore read as false.
            yaml.append("  c").append(i).append(":\n    placeholders: ['").append(cases[i][0]).append("']\n    output: 'true'\n");
        }
        TestServer.write(server.data, "placeholders/cond.yml", yaml.toString());
        // The file is written after the server started, so it is loaded only by this reload.
        server.console("easyph reload");
        for (int i = 0; i < cases.length; i++) {
            String result = expand("%easyph_c" + i + "%");
            assertEquals(cases[i][1], result.isEmpty() ? "false" : result, cases[i][0]);
        }
    }

    @Test
    void typesRunInPriorityOrder() {
        VALUES.put("test_hp", "60");
        // The types are listed in the order 2, 1, 3 but are tried by priority number. At 60 both
        // conditions hold, and priority 1 wins with `high`.
        assertEquals("high", expand("%easyph_rank%"));
        VALUES.put("test_hp", "10");
        assertEquals("mid", expand("%easyph_rank%"));
        VALUES.put("test_hp", "1");
        assertEquals("low", expand("%easyph_rank%"));
    }

    @Test
    void methodCallsAndGroupArgument() {
        assertEquals("long steve", expand("%easyph_word%"));
        VALUES.put("test_word", "Steve ");
        assertEquals("long steve", expand("%easyph_word%"), "trim() then length()");
        VALUES.put("test_word", "Steve!");
        assertEquals("replaced", expand("%easyph_word%"));
        VALUES.put("test_word", "Eve");
        assertEquals("none", expand("%easyph_word%"));
        VALUES.put("test_word", "Leeds");
        // `Leeds` fails type 1 because it lacks `tev`, and type 2 because `substring(1,3)` is
        // `ee`. Type 3 matches: the group is `admin`, and `length(e)` gives 2, the count of `e`,
        // which equals `%test_two%`.
        assertEquals("group", expand("%easyph_word%"), "{#group} and length(e)");
        VALUES.put("vault_group", "default");
        assertEquals("none", expand("%easyph_word%"));
    }

    @Test
    void stateTogglesOnEachRiseAndWaitsForItsDelay() {
        StringBuilder plain = new StringBuilder();
        StringBuilder delayed = new StringBuilder();
        StringBuilder oneTick = new StringBuilder();
        // Each flag value is expanded once for all three placeholders, so every update is seen by
        // each of them.
        for (String flag : new String[]{"no", "yes", "yes", "no", "yes", "yes", "yes"}) {
            VALUES.put("test_flag", flag);
            plain.append(expand("%easyph_toggle%")).append(' ');
            delayed.append(expand("%easyph_slow%")).append(' ');
            oneTick.append(expand("%easyph_quick%")).append(' ');
        }
        // Plain `state()` flips on each change from not-true to true. The first `yes` turns it on,
        // it stays on through `no`, and the next rising `yes` turns it off.
        assertEquals("off on on on off off off ", plain.toString());
        assertEquals(plain.toString(), oneTick.toString(), "a delay of 1 toggles on the first true update");
        // `state(2)` flips only on the second consecutive true update. The first `yes` leaves it
        // off, the second turns it on, and the later run of three turns it off on its second
        // `yes`.
        assertEquals("off off on on on off off ", delayed.toString());
    }

    @Test
    void splitsAndCombines() {
        // `abc12-xy` is cut into its first three letters, `abc`, then split before `-` into `12`
        // and `-xy`.
        assertEquals("abc", expand("%easyph_code_prefix%"));
        assertEquals("<12>", expand("%easyph_code_middle%"));
        assertEquals("-xy", expand("%easyph_code_rest%"));
        // The combine's `{2}:{1}` puts `%test_word%` before the split's `{part_1}`, giving
        // `Steve:abc`.
        assertEquals("Steve:abc", expand("%easyph_code%"), "combine with the split's parts");
        VALUES.put("test_phrase", "hello world");
        assertEquals("hello |world", expand("%easyph_phrase_head%"));
        // `{above}`/`{below}` report whether the value is above 50: 20 gives false/true, and 51
        // gives true/false.
        assertEquals("false/true", expand("%easyph_phrase_big%"));
        VALUES.put("test_hp", "51");
        assertEquals("true/false", expand("%easyph_phrase_big%"));
        // Splitting on `[0-9]+` removes `12`, leaving `abc` and `-xy`, and the third part is
        // empty.
        assertEquals("abc|-xy|", expand("%easyph_phrase_parts%"), "regex drops the match");
        assertEquals("Steve, abc12-xy", expand("%easyph_pair%"));
    }

    @Test
    void mathOperationsRunLeftToRight() {
        // The operations run left to right: 10 + 5 = 15, × 2 = 30, / 4 = 7.5.
        assertEquals("Result: 7.5", expand("%easyph_calc%"));
        // `/0` is skipped, leaving 10. Then `+%test_bonus%` adds 3 and `-1` subtracts 1, giving
        // 12.
        assertEquals("12", expand("%easyph_calczero%"), "division by zero is skipped; a placeholder operand");
        VALUES.put("test_num", "many");
        // A value that is not a number passes through the math unchanged.
        assertEquals("Result: many", expand("%easyph_calc%"));
    }

    @Test
    void chanceFollowsWeights() {
        int heads = 0;
        for (int i = 0; i < 1000; i++) {
            heads += expand("%easyph_coin%").equals("heads") ? 1 : 0;
        }
        // The expected count is 700, with a standard deviation of about 14.5 over 1000 draws. A
        // bound of ±100 is nearly seven deviations wide, so a correct weighting practically never
        // fails.
        assertTrue(heads > 600 && heads < 800, heads + " heads of 1000");
    }

    @Test
    void argumentsFillTheirTokens() {
        assertEquals("Hello Alex!", expand("%easyph_greet_Alex%"));
        assertEquals("%easyph_greet%", expand("%easyph_greet%"), "without its argument it isn't answered");
        // An argument written as `{test_word}` is itself resolved as a placeholder before being
        // filled in.
        assertEquals("Hello Steve!", expand("%easyph_greet_{test_word}%"));
        assertEquals("y then x", expand("%easyph_swap:x:y%"));
        // Colon-separated arguments fill `{first}` and `{second}` in order. `x:y` fails the
        // equality type and swaps them; `x:x` matches it.
        assertEquals("same x", expand("%easyph_swap:x:x%"));
    }

    @Test
    void formatsReplaceAllBeforeReplace() {
        VALUES.put("test_rank", "big_boss");
        // `Boss_Man` keeps its underscore, so once `replace_all` has replaced the value, the `_`
        // rule is not applied to the result.
        assertEquals("Boss_Man", expand("%easyph_prettyrank%"));
        VALUES.put("test_rank", "vip_plus_one");
        assertEquals("vip plus one", expand("%easyph_prettyrank%"));
    }

    @Test
    void parseDepthStopsSelfExpansion() {
        // `loop` contains itself. Expansion stops after 32 levels, and the innermost unresolved
        // token does not appear in the result.
        assertEquals("a".repeat(32), expand("%easyph_loop%"));
    }
}
