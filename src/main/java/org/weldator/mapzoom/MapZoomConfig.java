/*
 * Holds the four settings as volatile statics; MapZoomMod.configure writes them and MapZoom reads
 * them.
 */
package org.weldator.mapzoom;

/**
 * Plain static holder for the settings, shared by
 * {@code com.torrodex.client.renderer.gui.MapZoom} and the
 * config host ({@link MapZoomMod}).
 */
public final class MapZoomConfig {
    public static volatile boolean enabled = true;
    public static volatile boolean invertWheel = true;
    public static volatile float step = 1.25f;
    public static volatile float maxZoom = 8.0f;

    private MapZoomConfig() {
    }
}
