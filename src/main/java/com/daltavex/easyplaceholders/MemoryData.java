/*
 * Holds six maps of remembered values, and the storage providers fill and save them in place.
 * Three maps are split per player, keyed first by a player key: placeholder overrides and priority
 * overrides as strings, and math memory as doubles. The other three are global maps with the same
 * kinds of values. The constructor keeps the caller's map objects rather than copying them, so a
 * getter returns the same map the caller passed in. clear empties all six maps, which are those
 * same caller-owned maps.
 */
package com.daltavex.easyplaceholders;

import java.util.Map;

/**
 * Mutable container for EasyPlaceholders' user-created memory.
 *
 * Storage providers fill these maps during load and write them out during save.
 */
public class MemoryData {
    /**
     * The outer key is the player key, and the inner map goes from a placeholder name to its
     * override text.
     */
    private final Map<String, Map<String, String>> playerPlaceholderOverrides;
    private final Map<String, String> globalPlaceholderOverrides;
    private final Map<String, Map<String, String>> playerPriorityOverrides;
    private final Map<String, String> globalPriorityOverrides;
    /**
     * Per-player numeric memory, where the outer key is the player key and the inner map goes from
     * a memory key to its value.
     */
    private final Map<String, Map<String, Double>> mathMemory;
    private final Map<String, Double> globalMathMemory;

    public MemoryData(
            Map<String, Map<String, String>> playerPlaceholderOverrides,
            Map<String, String> globalPlaceholderOverrides,
            Map<String, Map<String, String>> playerPriorityOverrides,
            Map<String, String> globalPriorityOverrides,
            Map<String, Map<String, Double>> mathMemory,
            Map<String, Double> globalMathMemory) {
        this.playerPlaceholderOverrides = playerPlaceholderOverrides;
        this.globalPlaceholderOverrides = globalPlaceholderOverrides;
        this.playerPriorityOverrides = playerPriorityOverrides;
        this.globalPriorityOverrides = globalPriorityOverrides;
        this.mathMemory = mathMemory;
        this.globalMathMemory = globalMathMemory;
    }

    public Map<String, Map<String, String>> getPlayerPlaceholderOverrides() {
        return playerPlaceholderOverrides;
    }

    public Map<String, String> getGlobalPlaceholderOverrides() {
        return globalPlaceholderOverrides;
    }

    public Map<String, Map<String, String>> getPlayerPriorityOverrides() {
        return playerPriorityOverrides;
    }

    public Map<String, String> getGlobalPriorityOverrides() {
        return globalPriorityOverrides;
    }

    public Map<String, Map<String, Double>> getMathMemory() {
        return mathMemory;
    }

    public Map<String, Double> getGlobalMathMemory() {
        return globalMathMemory;
    }

    /**
     * The maps are emptied rather than replaced, so every holder of these map references sees them
     * empty afterwards.
     */
    public void clear() {
        playerPlaceholderOverrides.clear();
        globalPlaceholderOverrides.clear();
        playerPriorityOverrides.clear();
        globalPriorityOverrides.clear();
        mathMemory.clear();
        globalMathMemory.clear();
    }
}
