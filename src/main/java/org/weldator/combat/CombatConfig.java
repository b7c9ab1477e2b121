/*
 * Holds the settings as static volatile fields, which CombatMod.configure writes from the mod's
 * properties and the window and combat state read on the client threads.
 */
package org.weldator.combat;

/** User-tunable settings. */
public final class CombatConfig {
    private CombatConfig() {}

    // Auto-open the combat window when a fight starts.
    public static volatile boolean autoOpen = true;
    // Open the combat window when it is installed.
    public static volatile boolean openAtStart = false;
    // After the user closes the window, do not auto-reopen for this many ms.
    public static volatile int reopenSuppressMs = 10 * 60 * 1000;
    // Ms of inactivity before a fight is considered over.
    public static volatile int fightIdleMs = 10000;
    // How many recent hit lines to show.
    public static volatile int hitLines = 10;
    // Show armour information.
    public static volatile boolean showArmour = true;
    // Play a system beep when the player's own health becomes low.
    public static volatile boolean lowHealthSound = true;
    // Health percentage counted as low.
    public static volatile int lowHealthPercent = 25;

    // Health band names and strength rating phrases, overridable via the band.N and rating.N properties.
    public static volatile String[] bandNames = {"unknown", "unhurt", "scratched", "hurt", "badly hurt", "near death"};
    /**
     * Five entries, which configure reads under the keys rating.-2 to rating.2; bandNames holds
     * six, read under band.0 to band.5.
     */
    public static volatile String[] ratingPhrases = {"far weaker than you", "weaker than you", "an even match", "stronger than you", "far stronger than you"};
}
