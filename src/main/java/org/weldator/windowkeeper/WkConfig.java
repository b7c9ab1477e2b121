/*
 * Holds the mod's settings in static volatile fields, which configure writes and any thread can
 * read. Until configure assigns a field, it keeps the default shown here. Two helpers support the
 * settings: list turns comma-separated text into a list, and matches tests a window type against
 * exact patterns or patterns ending in '*' that match a prefix.
 */
package org.weldator.windowkeeper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Configuration snapshot, set from the mod's properties in configure. */
public final class WkConfig {
    private WkConfig() {}

    public static volatile boolean enabled = true;
    public static volatile int tolerance = 250;
    public static volatile int saveFirstMs = 5 * 60 * 1000;  // first save after 5 min
    public static volatile int saveMs = 60 * 60 * 1000;      // then every 60 min

    // Windows opened automatically at launch. Patterns may end with '*' (prefix match).
    public static volatile List<String> openAtLaunch = new ArrayList<String>();
    // Window type patterns to manage.
    public static volatile List<String> manageOpen = new ArrayList<String>();

    // Window type patterns never touched by WindowKeeper.
    public static volatile List<String> ignore = new ArrayList<String>();

    // Open commands keyed by the lowercased suffix of the "openCommand." properties.
    public static volatile Map<String, String> openCommands = new LinkedHashMap<String, String>();
    // Commands run by the autostart.
    public static volatile List<String> autostartCommands = new ArrayList<String>();

    // Characters the autostart applies to (lowercased names). A trailing '*' is a prefix match.
    public static volatile List<String> autostartCharacters = new ArrayList<String>();

    // Manage every open window, not just the ones in the manageOpen/openAtLaunch lists.
    public static volatile boolean manageAll = true;

    // Delay between consecutive auto-launched windows.
    public static volatile int launchDelayMs = 6000;
    // Delay before the autostart commands begin.
    public static volatile int autostartDelayMs = 20000;
    // Whether the autostart waits for player input.
    public static volatile boolean autostartRequireInput = true;

    public static volatile int settleMs = 2000;              // settle time after a resize

    /**
     * Splits on commas, trims each piece and drops empty pieces, so "a, ,B" with lowercase set
     * gives [a, b]. Null gives an empty list, and repeated entries are kept.
     */
    public static List<String> list(String csv, boolean lowercase) {
        List<String> out = new ArrayList<String>();
        if (csv == null) return out;
        for (String t : csv.split(",")) {
            t = t.trim();
            if (t.length() == 0) continue;
            out.add(lowercase ? t.toLowerCase(Locale.ROOT) : t);
        }
        return out;
    }

    /**
     * The type is lowercased again, so callers may pass any case. Patterns are compared exactly as
     * stored, so only lowercase patterns can match, which list guarantees when lowercase is true.
     * For example, "inv*" matches "Inventory", while "trade" matches only "trade" in any case.
     */
    public static boolean matches(List<String> patterns, String type) {
        String t = type.toLowerCase(Locale.ROOT);
        for (String p : patterns) {
            if (p.endsWith("*")) {
                if (t.startsWith(p.substring(0, p.length() - 1))) return true;
            } else if (t.equals(p)) return true;
        }
        return false;
    }
}
