package com.daltavex.easyplaceholders;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

/**
 * Toggle states per player and placeholder expression. The outer map is keyed by player name; the
 * inner one by expression plus the inverted flag and delay.
 */
public class StateManager {
    private final Map<String, Map<String, StateData>> playerStates = new ConcurrentHashMap<>();

    public static class StateData {
        private boolean currentState;
        private String lastValue;
        private boolean initialized;
        private final int delayTicks;
        private int trueValueTicks;
        private boolean wasTrueLastCheck;
        
        /**
         * Creates the state data.
         * 
         * @param startInverted The initial state.
         */
        public StateData(boolean startInverted, int delayTicks) {
            // An inverted state starts true, so its first toggle makes it false.
            this.currentState = startInverted; // Start inverted if requested
            this.lastValue = null;
            this.initialized = false;
            this.delayTicks = delayTicks;
            this.trueValueTicks = 0;
            this.wasTrueLastCheck = false;
        }
        
        /**
         * Updates the state with a new placeholder value.
         * The state toggles each time the value changes FROM false TO true.
         * When delayTicks is specified, it waits for the value to be true for that many ticks
         * before toggling the state.
         * 
         * @param newValue The new value from the placeholder
         * @return The current state after considering the new value
         */
        public boolean updateAndGetState(String newValue) {
            if (newValue == null) {
                newValue = "";
            }
            
            // Trim for comparison
            String normalizedValue = newValue.trim();
            // Only truthiness is compared between updates, so going from "5" to "7" is not a
            // change.
            boolean isTrue = isValueTrue(normalizedValue);
            
            // First call: initialize tracking from the current value
            if (!initialized) {
                lastValue = normalizedValue;
                initialized = true;
                wasTrueLastCheck = isTrue;
                
                // With a delay, a true first update is already tick 1 of the count, so it toggles
                // only for a delay of 1.
                if (isTrue) {
                    trueValueTicks = 1; // Start counting ticks at 1 when first true
                } else {
                    trueValueTicks = 0;
                }
                
                // If starting with a true value and no delay or a delay of 1, toggle immediately
                if (isTrue && delayTicks <= 1) {
                    currentState = !currentState; // Always toggle when becoming true, regardless of current state
                }
                
                return currentState;
            }
            
            // If delay is specified, handle the tick counting
            if (delayTicks > 0) {
                // Delay mode toggles once per unbroken run of true updates, on the update where
                // the count equals delayTicks; later true updates keep counting but never toggle
                // again. Example with delay 3: true, true, true flips on the third update; a false
                // in between resets the count.
                if (isTrue) {
                    if (wasTrueLastCheck) {
                        // Continue counting ticks while value remains true
                        trueValueTicks++;
                        
                        // When we reach exactly the delay threshold, toggle
                        if (trueValueTicks >= delayTicks && trueValueTicks == delayTicks) {
                            currentState = !currentState; // Toggle after delay has been reached
                        }
                    } else {
                        // Value just became true, start counting
                        trueValueTicks = 1; // Start counting at 1
                        wasTrueLastCheck = true;
                        if (trueValueTicks == delayTicks) {
                            currentState = !currentState; // A delay of 1 is reached at once
                        }
                    }
                } else {
                    // Value is false, reset counter
                    if (wasTrueLastCheck) {
                        trueValueTicks = 0;
                        wasTrueLastCheck = false;
                    }
                }
            } else {
                // No delay - toggle immediately when value changes from false to true
                boolean wasTrue = isValueTrue(lastValue);
                
                if (wasTrue == isTrue) {
                    // No transition, keep current state
                    return currentState;
                }
                
                if (!wasTrue && isTrue) {
                    // Transition from false to true, toggle the state
                    currentState = !currentState;
                }
                // If transitioning from true to false, keep the current state unchanged
            }
            
            // Update last value for next comparison
            lastValue = normalizedValue;
            return currentState;
        }
        
        /**
         * Determines if a value is "true" for state checking purposes.
         * Empty values and common "false" representations are false; anything else is true.
         */
        private boolean isValueTrue(String value) {
            // Trimmed and case-insensitive: "False" and " OFF " are false, "2" and "yes" are true.
            if (value == null || value.isEmpty()) {
                return false;
            }
            
            // Convert to lowercase for case-insensitive comparison
            String lower = value.toLowerCase().trim();
            
            // Check common "false" representations
            if (lower.equals("false") || lower.equals("0") || lower.equals("no") || 
                    lower.equals("off") || lower.equals("disabled") || lower.equals("none")) {
                return false;
            }
            
            // Any other non-empty value is considered "true"
            return true;
        }
        
        public boolean getCurrentState() {
            return currentState;
        }
    }

    /**
     * Gets or creates the state data for the given player and placeholder.
     */
    public StateData getStateData(OfflinePlayer player, String placeholderExpression, boolean inverted, int delayTicks) {
        // Every null player shares the single bucket named "null".
        String playerName = player != null ? player.getName() : "null";
        
        Map<String, StateData> playerMap = playerStates.computeIfAbsent(playerName, k -> new ConcurrentHashMap<>());
        
        // Create a unique key that includes the inverted setting and delay
        String key = placeholderExpression + (inverted ? ":!" : "") + ":delay:" + delayTicks;
        
        // The same expression with other inverted or delay settings gets its own state;
        // computeIfAbsent keeps one instance per key.
        return playerMap.computeIfAbsent(key, k -> new StateData(inverted, delayTicks));
    }
    
    /**
     * Clears stored states for a specific player.
     */
    public void clearPlayerStates(String playerName) {
        // The next lookup for this name builds a new state that initializes from whatever value it
        // sees first.
        playerStates.remove(playerName);
    }
    
    /**
     * Clears all stored states.
     */
    public void clearAllStates() {
        playerStates.clear();
    }
}
