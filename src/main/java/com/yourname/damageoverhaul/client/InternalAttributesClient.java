/*
 * Keeps a client-side snapshot of integer levels and double experience values keyed by string,
 * replaced whole by set and emptied by clear. Each field is swapped by its own volatile write, so
 * a reader may briefly see new levels with old xp.
 */
package com.yourname.damageoverhaul.client;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class InternalAttributesClient {

    private static volatile Map<String, Integer> levels = Collections.emptyMap();
    private static volatile Map<String, Double> xp = Collections.emptyMap();

    private InternalAttributesClient() {}

    /**
     * A null map becomes empty; any other map is copied in iteration order and wrapped read-only,
     * so later caller edits don't leak in.
     */
    public static void set(Map<String, Integer> newLevels,
                           Map<String, Double> newXp) {
        levels = newLevels == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(newLevels));
        xp = newXp == null
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(newXp));
    }

    public static Map<String, Integer> getLevels() {
        return levels;
    }

    public static Map<String, Double> getXp() {
        return xp;
    }

    public static void clear() {
        levels = Collections.emptyMap();
        xp = Collections.emptyMap();
    }
}
