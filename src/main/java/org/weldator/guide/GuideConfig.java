/*
 * Holds the startup values of the guide settings; GuideMod.configure overwrites them from the mod
 * properties. GuideHud copies the arrow settings into its own fields when it loads, so changes
 * made here afterwards do not reach the arrow.
 */
package org.weldator.guide;

/** Settings read from the mod properties in GuideMod.configure. */
public final class GuideConfig {

    /** Guide icon (arrow) on screen. */
    public static volatile boolean showArrow = true;
    /** Route overlay over the Live Map. */
    public static volatile boolean showMapRoute = true;
    /** Toggle if the arrow points the wrong way. */
    public static volatile boolean flipRotation = false;
    /** Guide icon size in pixels (it is rendered from a 128px base, mip-mapped). */
    public static volatile int arrowSize = 112;
    /** Distance from the screen top in pixels. */
    public static volatile int topOffset = 110;
    /** Label text size in points. */
    public static volatile int textSize = 22;

    private GuideConfig() {
    }
}
