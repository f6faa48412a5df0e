/*
 * Reads animation definitions from the "animations" section of each loaded config file into a
 * keyed map, then runs a scheduler task that advances every animation by the real time elapsed
 * since its last update. Callers ask for an animation by key and get its current rendering. Text
 * animations pick one frame string. Colour animations recolour a configured output string
 * character by character with hex colour codes, blending between neighbouring colours for the
 * gradient types. The map is filled in the constructor before the task starts, and after that the
 * shown code only reads it.
 */
package com.daltavex.easyplaceholders;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class AnimationManager {

    private final EasyPlaceholders plugin;
    private final FileManager fileManager;
    private final Map<String, AnimationData> animations;
    private BukkitTask animationTask;
    /**
     * Matched with matches(), so an entry must be exactly "<#RRGGBB>" with six hex digits, as in
     * "<#FF8800>".
     */
    private final Pattern hexPattern = Pattern.compile("<#([A-Fa-f0-9]{6})>");
    /**
     * Named colour tag such as "<gold>" or "<dark_red>": letters and underscores only, looked up
     * in upper case.
     */
    private final Pattern colorTagPattern = Pattern.compile("<([a-zA-Z_]+)>");
    /**
     * Wall-clock time in milliseconds of the last update run; starting at 0 makes the first timer
     * run update at once.
     */
    private long lastTick = 0;
    /**
     * Minimum number of milliseconds between two update runs, compared against
     * System.currentTimeMillis in the timer.
     */
    private static final long TICK_RATE = 10;
    private static final List<Color> RAINBOW_COLORS;
    private static final Map<String, String> COLOR_MAP;

    static {
        // Fifteen colours used when an animation sets rainbow to true; each animation gets its own
        // copy, so shuffling never touches this list.
        RAINBOW_COLORS = Arrays.asList(
            Color.decode("#FF0000"), Color.decode("#FF4500"), Color.decode("#FF7F00"),
            Color.decode("#FFBF00"), Color.decode("#FFFF00"), Color.decode("#9ACD32"),
            Color.decode("#00FF00"), Color.decode("#00FFFF"), Color.decode("#007FFF"),
            Color.decode("#0000FF"), Color.decode("#8A2BE2"), Color.decode("#4B0082"),
            Color.decode("#9400D3"), Color.decode("#FF00FF"), Color.decode("#FF007F")
        );
        // Upper-case tag names mapped to hex strings; parseColors and convertChatColorToHex both
        // look here first, so an entry added here wins over the ChatColor fallback.
        COLOR_MAP = new HashMap<>();
        COLOR_MAP.put("BLACK", "#000000");
        COLOR_MAP.put("DARK_BLUE", "#0000AA");
        COLOR_MAP.put("DARK_GREEN", "#00AA00");
        COLOR_MAP.put("DARK_AQUA", "#00AAAA");
        COLOR_MAP.put("DARK_RED", "#AA0000");
        COLOR_MAP.put("DARK_PURPLE", "#AA00AA");
        COLOR_MAP.put("GOLD", "#FFAA00");
        COLOR_MAP.put("GRAY", "#AAAAAA");
        COLOR_MAP.put("DARK_GRAY", "#555555");
        COLOR_MAP.put("BLUE", "#5555FF");
        COLOR_MAP.put("GREEN", "#55FF55");
        COLOR_MAP.put("AQUA", "#55FFFF");
        COLOR_MAP.put("RED", "#FF5555");
        COLOR_MAP.put("LIGHT_PURPLE", "#FF55FF");
        COLOR_MAP.put("YELLOW", "#FFFF55");
        COLOR_MAP.put("WHITE", "#FFFFFF");
        COLOR_MAP.put("ORANGE", "#FF7F00");
        COLOR_MAP.put("PINK", "#FFAFAF");
        COLOR_MAP.put("PURPLE", "#A020F0");
        COLOR_MAP.put("LIME", "#32CD32");
        COLOR_MAP.put("MAGENTA", "#FF00FF");
        COLOR_MAP.put("CYAN", "#00FFFF");
        COLOR_MAP.put("SILVER", "#C0C0C0");
        COLOR_MAP.put("MAROON", "#800000");
        COLOR_MAP.put("OLIVE", "#808000");
        COLOR_MAP.put("NAVY", "#000080");
        COLOR_MAP.put("TEAL", "#008080");
    }

    /**
     * Loading happens before the task starts, so the first update already sees every animation.
     */
    public AnimationManager(EasyPlaceholders plugin, FileManager fileManager) {
        this.plugin = plugin;
        this.fileManager = fileManager;
        this.animations = new HashMap<>();
        loadAnimations();
        startAnimationTask();
    }

    private void startAnimationTask() {
        // Runs on the server thread every tick from the first tick; only this lambda reads and
        // writes lastTick.
        animationTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastTick >= TICK_RATE) {
                updateAnimations();
                lastTick = currentTime;
            }
        }, 0L, 1L);
    }

    /**
     * Setting the field to null makes a second call do nothing.
     */
    public void shutdown() {
        if (animationTask != null) {
            animationTask.cancel();
            animationTask = null;
        }
    }

    /**
     * Files are read in the order getConfigFiles returns them, so on a key clash the earlier file
     * keeps the plain key. For example, if "wave" is already loaded and "anims/extra.yml" also
     * defines "wave", the second one is stored as "extra_wave".
     */
    private void loadAnimations() {
        for (String filePath : fileManager.getConfigFiles()) {
            FileConfiguration config = fileManager.getConfigFilesMap().get(filePath);
            if (config == null) continue;
            ConfigurationSection animSection = config.getConfigurationSection("animations");
            if (animSection == null) continue;
            for (String key : animSection.getKeys(false)) {
                ConfigurationSection animConfig = animSection.getConfigurationSection(key);
                if (animConfig == null) continue;
                String animationKey = key;
                if (animations.containsKey(key)) {
                    // lastIndexOf returns -1 when the path has no '/', so adding 1 keeps the whole
                    // path.
                    String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
                    if (fileName.endsWith(".yml")) {
                        fileName = fileName.substring(0, fileName.length() - 4);
                    }
                    animationKey = fileName + "_" + key;
                    plugin.getLogger().info("Animation name conflict detected: " + key + " in " + filePath + " renamed to " + animationKey);
                }
                String type = animConfig.getString("type", "text");
                double speed = animConfig.getDouble("speed", 1.0);
                String playback = animConfig.getString("playback", "loop");
                // Seconds in the config become milliseconds here, for example 1.5 becomes 1500.
                long delay = (long)(animConfig.getDouble("delay", 0.0) * 1000);
                long pause = (long)(animConfig.getDouble("pause", 0.0) * 1000);
                boolean random = animConfig.getBoolean("random", false);
                AnimationData animation = new AnimationData(animationKey, type, speed, playback, delay, pause, random);
                // Any type not listed gets neither frames nor colours, so rendering takes the
                // colour branch, finds no output or colours, and returns "".
                switch (type.toLowerCase()) {
                    case "text":
                        List<String> frames = animConfig.getStringList("frames");
                        animation.setFrames(frames);
                        break;
                    case "gradient_all":
                    case "gradient_letters":
                    case "gradient_center":
                    case "static_all":
                    case "static_letters":
                    case "static_center":
                        List<Color> colorList;
                        // When rainbow is true, any colors entry is ignored.
                        if (animConfig.getBoolean("rainbow", false)) {
                            colorList = new ArrayList<>(RAINBOW_COLORS);
                        } else {
                            String colors = animConfig.getString("colors", "<white>,<gray>");
                            colorList = parseColors(colors);
                        }
                        animation.setColors(colorList);
                        String output = animConfig.getString("output", "");
                        animation.setOutput(output);
                        break;
                }
                animations.put(animationKey, animation);
            }
        }
    }

    /**
     * Splits on commas and trims each part. Hex entries decode directly. Tag entries resolve
     * through COLOR_MAP, then through ChatColor, and fall back to white. Parts matching neither
     * pattern are dropped. For example "<#FF0000>, <gold>, foo" yields red and #FFAA00, and an
     * input with no usable part yields just white.
     */
    private List<Color> parseColors(String colorString) {
        List<Color> colors = new ArrayList<>();
        String[] parts = colorString.split(",");
        for (String part : parts) {
            part = part.trim();
            Matcher hexMatcher = hexPattern.matcher(part);
            Matcher colorTagMatcher = colorTagPattern.matcher(part);
            if (hexMatcher.matches()) {
                String hex = hexMatcher.group(1);
                colors.add(Color.decode("#" + hex));
            } else if (colorTagMatcher.matches()) {
                String colorName = colorTagMatcher.group(1).toUpperCase();
                String hexColor = COLOR_MAP.get(colorName);
                if (hexColor != null) {
                    colors.add(Color.decode(hexColor));
                } else {
                    try {
                        // ChatColor.valueOf throws IllegalArgumentException for an unknown
                        // constant name; that case adds white.
                        ChatColor chatColor = ChatColor.valueOf(colorName);
                        String hex = convertChatColorToHex(chatColor);
                        colors.add(Color.decode(hex));
                    } catch (IllegalArgumentException ignored) {
                        colors.add(Color.WHITE);
                    }
                }
            }
        }
        if (colors.isEmpty()) {
            colors.add(Color.WHITE);
        }
        return colors;
    }

    /**
     * Any name in COLOR_MAP returns from the map. Any other ChatColor constant, such as a
     * formatting code, reaches the switch default of white.
     */
    private String convertChatColorToHex(ChatColor color) {
        String hexColor = COLOR_MAP.get(color.name());
        if (hexColor != null) {
            return hexColor;
        }
        switch (color) {
            case RED: return "#FF5555";
            case DARK_RED: return "#AA0000";
            case GOLD: return "#FFAA00";
            case YELLOW: return "#FFFF55";
            case GREEN: return "#55FF55";
            case DARK_GREEN: return "#00AA00";
            case AQUA: return "#55FFFF";
            case DARK_AQUA: return "#00AAAA";
            case BLUE: return "#5555FF";
            case DARK_BLUE: return "#0000AA";
            case LIGHT_PURPLE: return "#FF55FF";
            case DARK_PURPLE: return "#AA00AA";
            case WHITE: return "#FFFFFF";
            case GRAY: return "#AAAAAA";
            case DARK_GRAY: return "#555555";
            case BLACK: return "#000000";
            default: return "#FFFFFF";
        }
    }

    /**
     * Called from the timer at most once per TICK_RATE milliseconds; each animation tracks its own
     * elapsed time.
     */
    private void updateAnimations() {
        for (AnimationData animation : animations.values()) {
            animation.update();
        }
    }

    /**
     * Returns null for an unknown key, so callers can tell a missing animation from one that
     * renders as "".
     */
    public String getCurrentFrame(String animationKey, Player player) {
        AnimationData animation = animations.get(animationKey);
        return animation != null ? animation.getCurrentFrame(player) : null;
    }

    /**
     * With no player, PlaceholderAPI placeholders are left unexpanded.
     */
    public String getCurrentFrame(String animationKey) {
        return getCurrentFrame(animationKey, null);
    }

    /**
     * Per-animation playback state. animationPosition is measured in frames or colours: its
     * integer part selects the frame or colour, and for gradients its fraction drives the blend
     * toward the next colour.
     */
    private class AnimationData {
        private final String name;
        private final String type;
        private final double speed;
        private final String playback;
        private final long delay;
        private final long pause;
        private final boolean random;
        /**
         * The original lists keep the loaded order, so each random reshuffle starts from them;
         * rendering reads only the working lists.
         */
        private List<String> originalFrames;
        private List<String> workingFrames;
        private List<Color> originalColors;
        private List<Color> workingColors;
        private String output;
        /**
         * Kept within zero to the frame or colour count by handleCycleCompletion for the three
         * known playback modes.
         */
        private double animationPosition;
        /**
         * True for a backward pass; set at construction only for playback "reverse", and toggled
         * by boomerang.
         */
        private boolean reverse;
        private long lastUpdate;
        private long startTime;
        /**
         * Starts at construction, so a nonzero pause also holds the first pass for that long from
         * load, overlapping the delay.
         */
        private long lastCycle;
        private final Random randomGen;

        public AnimationData(String name, String type, double speed, String playback, long delay, long pause, boolean random) {
            this.name = name;
            this.type = type;
            this.speed = speed;
            this.playback = playback;
            this.delay = delay;
            this.pause = pause;
            this.random = random;
            this.animationPosition = 0.0;
            this.reverse = playback.equalsIgnoreCase("reverse");
            this.lastUpdate = System.currentTimeMillis();
            this.startTime = System.currentTimeMillis();
            this.lastCycle = System.currentTimeMillis();
            this.randomGen = new Random();
        }

        public void setFrames(List<String> frames) {
            this.originalFrames = new ArrayList<>(frames);
            resetFrames();
        }

        private void resetFrames() {
            this.workingFrames = new ArrayList<>(originalFrames);
            if (random) {
                Collections.shuffle(workingFrames, randomGen);
            }
        }

        public void setColors(List<Color> colors) {
            this.originalColors = new ArrayList<>(colors);
            resetColors();
        }

        private void resetColors() {
            this.workingColors = new ArrayList<>(originalColors);
            if (random) {
                Collections.shuffle(workingColors, randomGen);
            }
        }

        public void setOutput(String output) {
            this.output = output;
        }

        public void update() {
            long currentTime = System.currentTimeMillis();
            // Delay counts from construction, so it applies once. Pause counts from the last
            // completed cycle and holds the animation at the position where that cycle left it.
            // lastUpdate moves on while held, so the frames go on from there afterwards.
            if (currentTime - startTime < delay) {
                lastUpdate = currentTime;
                return;
            }
            if (pause > 0 && (currentTime - lastCycle) < pause) {
                lastUpdate = currentTime;
                return;
            }
            // Elapsed seconds times speed gives frames to advance; for example 50 ms at speed 2
            // moves 0.1.
            long timeDelta = currentTime - lastUpdate;
            double progressDelta = (timeDelta / 1000.0) * speed;
            // Returning without touching lastUpdate lets very small deltas add up over later calls
            // instead of being lost.
            if (progressDelta < 0.001) {
                return;
            }
            if (!reverse) {
                animationPosition += progressDelta;
                double maxPosition = getMaxPosition();
                // With an empty list the maximum is 0, so every forward step counts as a completed
                // cycle.
                if (animationPosition >= maxPosition) {
                    handleCycleCompletion();
                }
            } else {
                animationPosition -= progressDelta;
                if (animationPosition < 0.0) {
                    handleCycleCompletion();
                }
            }
            lastUpdate = currentTime;
        }

        private double getMaxPosition() {
            if (type.equalsIgnoreCase("text")) {
                return workingFrames != null ? workingFrames.size() : 0;
            } else {
                return workingColors != null ? workingColors.size() : 0;
            }
        }

        /**
         * Records the completion time that the pause in update counts from. Any overshoot is
         * dropped rather than carried over: with 3 frames, 2.95 plus 0.1 gives 3.05, and loop
         * resets it to 0.0. A playback value not listed here changes nothing, so the position
         * keeps growing and rendering clamps it to the last frame or colour.
         */
        private void handleCycleCompletion() {
            lastCycle = System.currentTimeMillis();
            switch (playback.toLowerCase()) {
                case "loop":
                    animationPosition = 0.0;
                    if (random) {
                        if (type.equalsIgnoreCase("text")) {
                            resetFrames();
                        } else {
                            resetColors();
                        }
                    }
                    break;
                case "boomerang":
                    reverse = !reverse;
                    if (reverse) {
                        // Subtracting 0.001 keeps the position below the count, so its integer
                        // part is the last index: with 3 colours, 2.999 selects index 2.
                        animationPosition = getMaxPosition() - 0.001;
                    } else {
                        animationPosition = 0.0;
                        if (random) {
                            if (type.equalsIgnoreCase("text")) {
                                resetFrames();
                            } else {
                                resetColors();
                            }
                        }
                    }
                    break;
                case "reverse":
                    // With playback "reverse" the animation is constructed with reverse set, so
                    // each pass drops below zero and lands here, starting again from the last.
                    if (random) {
                        if (type.equalsIgnoreCase("text")) {
                            resetFrames();
                        } else {
                            resetColors();
                        }
                    }
                    animationPosition = getMaxPosition() - 0.001;
                    break;
            }
        }

        /**
         * Text animations expand placeholders after a frame is chosen. Colour animations expand
         * them before colouring, so the expanded text is what gets coloured.
         */
        public String getCurrentFrame(Player player) {
            String result;
            if (type.equalsIgnoreCase("text")) {
                if (workingFrames == null || workingFrames.isEmpty()) return "";
                // Clamped to a valid index: with 3 frames, position 2.7 gives 2, and 3.4 from an
                // unrecognised playback also gives 2.
                int frameIndex = Math.min(Math.max((int)animationPosition, 0), workingFrames.size() - 1);
                result = workingFrames.get(frameIndex);
            } else {
                if (output == null || output.isEmpty() || workingColors == null || workingColors.isEmpty()) return "";
                // Kept just under the colour count so truncation in the static types and in the
                // gradient helpers never indexes past the list.
                double position = Math.min(Math.max(animationPosition, 0.0), workingColors.size() - 0.001);
                String processedOutput = output;
                if (player != null && !output.isEmpty()) {
                    processedOutput = PlaceholderAPI.setPlaceholders(player, output);
                }
                switch (type.toLowerCase()) {
                    case "gradient_all":
                        result = applyGradientAll(workingColors, position, processedOutput);
                        break;
                    case "gradient_letters":
                        result = applyGradientLetters(workingColors, position, processedOutput);
                        break;
                    case "gradient_center":
                        result = applyGradientCenter(workingColors, position, processedOutput);
                        break;
                    case "static_all":
                        // Static types truncate to a whole colour step, so colours change in jumps
                        // with no blending.
                        result = applyStaticAll(workingColors, (int)position, processedOutput);
                        break;
                    case "static_letters":
                        result = applyStaticLetters(workingColors, (int)position, processedOutput);
                        break;
                    case "static_center":
                        result = applyStaticCenter(workingColors, (int)position, processedOutput);
                        break;
                    default:
                        result = processedOutput;
                }
            }
            if (type.equalsIgnoreCase("text") && player != null && result != null && !result.isEmpty()) {
                result = PlaceholderAPI.setPlaceholders(player, result);
            }
            return result;
        }

        public String getCurrentFrame() {
            return getCurrentFrame(null);
        }

        /**
         * The integer part picks a colour and its successor, wrapping from last to first, and the
         * fraction shifts the sweep. With 3 colours and position 1.25, the text blends from colour
         * 1 toward colour 2, starting a quarter of the way.
         */
        private String applyGradientAll(List<Color> colors, double position, String textToProcess) {
            int index = (int)position;
            double fraction = position - index;
            Color color1 = colors.get(index);
            Color color2 = colors.get((index + 1) % colors.size());
            return processOutputWithMarkers(textToProcess, text -> colorizeText(text, color1, color2, fraction));
        }

        /**
         * Spreads the whole colour list across the text once and shifts it by position. With 4
         * characters, 2 colours and position 0.5, the characters sit at 0.5, 1.0, 1.5 and 0.0
         * after the modulo.
         */
        private String applyGradientLetters(List<Color> colors, double position, String textToProcess) {
            return processOutputWithMarkers(textToProcess, text -> {
                StringBuilder result = new StringBuilder();
                char[] chars = text.toCharArray();
                if (chars.length == 0) return "";
                for (int i = 0; i < chars.length; i++) {
                    double letterPosition = (double)i / chars.length * colors.size() + position;
                    letterPosition = letterPosition % colors.size();
                    Color color = getInterpolatedColor(colors, letterPosition);
                    result.append(colorize(String.valueOf(chars[i]), color));
                }
                return result.toString();
            });
        }

        /**
         * Colour depends on normalised distance from the middle character, doubled, so it covers
         * up to two colour steps from centre to edge. For "abcde", middle is 2 and the offsets
         * before adding position are 2, 1, 0, 1, 2. A single character uses a divisor of 1, which
         * avoids dividing by zero.
         */
        private String applyGradientCenter(List<Color> colors, double position, String textToProcess) {
            return processOutputWithMarkers(textToProcess, text -> {
                StringBuilder result = new StringBuilder();
                char[] chars = text.toCharArray();
                if (chars.length == 0) return "";
                int middle = chars.length / 2;
                double maxDistance = Math.max(1, middle);
                for (int i = 0; i < chars.length; i++) {
                    double distance = Math.abs(i - middle) / maxDistance;
                    double colorPosition = distance * 2.0 + position;
                    colorPosition = colorPosition % colors.size();
                    Color color = getInterpolatedColor(colors, colorPosition);
                    result.append(colorize(String.valueOf(chars[i]), color));
                }
                return result.toString();
            });
        }

        /**
         * One colour for all the text, chosen by the step index modulo the list size.
         */
        private String applyStaticAll(List<Color> colors, int index, String textToProcess) {
            if (colors.isEmpty()) return textToProcess;
            Color color = colors.get(index % colors.size());
            return processOutputWithMarkers(textToProcess, text -> colorize(text, color));
        }

        /**
         * Successive characters take successive colours, offset by index; with 3 colours and index
         * 1 they get colours 1, 2, 0, 1 and so on.
         */
        private String applyStaticLetters(List<Color> colors, int index, String textToProcess) {
            if (colors.isEmpty()) return textToProcess;
            return processOutputWithMarkers(textToProcess, text -> {
                StringBuilder result = new StringBuilder();
                char[] chars = text.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    Color color = colors.get((i + index) % colors.size());
                    result.append(colorize(String.valueOf(chars[i]), color));
                }
                return result.toString();
            });
        }

        /**
         * Characters at the same whole distance from the middle share a colour, giving rings that
         * shift outward as index grows.
         */
        private String applyStaticCenter(List<Color> colors, int index, String textToProcess) {
            if (colors.isEmpty()) return textToProcess;
            return processOutputWithMarkers(textToProcess, text -> {
                StringBuilder result = new StringBuilder();
                char[] chars = text.toCharArray();
                if (chars.length == 0) return "";
                int middle = chars.length / 2;
                for (int i = 0; i < chars.length; i++) {
                    int distance = Math.abs(i - middle);
                    Color color = colors.get((distance + index) % colors.size());
                    result.append(colorize(String.valueOf(chars[i]), color));
                }
                return result.toString();
            });
        }

        /**
         * Only the first "{start}" and first "{end}" count, and 7 and 5 are their lengths. If
         * either is missing or they are out of order, the whole text is animated. The markers are
         * removed: "Hi {start}Bob{end}!" becomes "Hi " plus the animated "Bob" plus "!".
         */
        private String processOutputWithMarkers(String text, Function<String, String> animator) {
            int startIndex = text.indexOf("{start}");
            int endIndex = text.indexOf("{end}");
            if (startIndex == -1 || endIndex == -1 || startIndex >= endIndex) {
                return animator.apply(text);
            }
            String before = text.substring(0, startIndex);
            String animated = animator.apply(text.substring(startIndex + 7, endIndex));
            String after = text.substring(endIndex + 5);
            return before + animated + after;
        }

        /**
         * Each character adds i/length to progress and wraps once above 1.0. With progress 0.5 and
         * 4 characters this gives 0.5, 0.75, 1.0 and 0.25; exactly 1.0 is kept.
         */
        private String colorizeText(String text, Color color1, Color color2, double progress) {
            if (text.isEmpty()) return "";
            StringBuilder result = new StringBuilder();
            char[] chars = text.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                double charProgress = progress + (double)i / chars.length;
                if (charProgress > 1.0) charProgress -= 1.0;
                Color interpolated = interpolateColor(color1, color2, charProgress);
                result.append(colorize(String.valueOf(chars[i]), interpolated));
            }
            return result.toString();
        }

        private Color interpolateColor(Color color1, Color color2, double progress) {
            // Input is clamped to 0..1 before easing. The channels are linear in the eased value,
            // truncated to int, and kept in 0..255.
            progress = Math.max(0, Math.min(1, progress));
            double easedProgress = cubicEaseInOut(progress);
            int red = (int)(color1.getRed() + (color2.getRed() - color1.getRed()) * easedProgress);
            int green = (int)(color1.getGreen() + (color2.getGreen() - color1.getGreen()) * easedProgress);
            int blue = (int)(color1.getBlue() + (color2.getBlue() - color1.getBlue()) * easedProgress);
            red = Math.max(0, Math.min(255, red));
            green = Math.max(0, Math.min(255, green));
            blue = Math.max(0, Math.min(255, blue));
            return new Color(red, green, blue);
        }

        /**
         * Cubic ease-in-out maps 0, 0.5 and 1 to themselves and slows both ends; t = 0.25 gives
         * 0.0625.
         */
        private double cubicEaseInOut(double t) {
            return t < 0.5 ? 4 * t * t * t : 1 - Math.pow(-2 * t + 2, 3) / 2;
        }

        private Color getInterpolatedColor(List<Color> colors, double position) {
            // A single colour has nothing to blend with. Otherwise the position is wrapped, and
            // the colour at its integer part is blended toward the next, wrapping at the end.
            if (colors.size() == 1) return colors.get(0);
            double scaledPosition = position % colors.size();
            int index = (int)scaledPosition;
            double remainder = scaledPosition - index;
            Color color1 = colors.get(index);
            Color color2 = colors.get((index + 1) % colors.size());
            return interpolateColor(color1, color2, remainder);
        }

        /**
         * Builds the §x hex colour sequence, one § and lowercase hex digit per nibble, followed by
         * the text. For example #FFAA00 gives "§x§f§f§a§a§0§0". The gradient methods call this for
         * each character, so every character carries its own colour code.
         */
        private String colorize(String text, Color color) {
            if (text.isEmpty()) return "";
            return String.format("§x§%x§%x§%x§%x§%x§%x%s", 
                (color.getRed() >> 4) & 0xF, (color.getRed() & 0xF),
                (color.getGreen() >> 4) & 0xF, (color.getGreen() & 0xF),
                (color.getBlue() >> 4) & 0xF, (color.getBlue() & 0xF),
                text);
        }
    }
}
