/*
 * Adds mouse-wheel zoom and drag panning to the world map by reading and writing WorldMap state
 * through cached reflective fields. hudWheel passes a wheel event to wheel, which computes a new
 * textureScale and texture offsets that keep the point under the cursor fixed, and drag pans the
 * view while zoomed. beforeUpdate/restore and beforeMenu/afterMenu bracket stock WorldMap calls:
 * they rewrite the offsets for the call (the menu pair also rewrites the scale) and then put the
 * saved values back. All entry points share the static enabled flag. Any thrown error clears it,
 * and from then on every entry point returns false or null so the caller falls back to stock
 * handling.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.gui.maps.ClusterMap;

import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.weldator.mapzoom.MapZoomConfig;

/**
 * Mouse-wheel zoom for the world map. Lives in com.torrodex.client.renderer.gui so it can
 * reach WorldMap's textureScale directly; the other WorldMap state is read and written
 * through reflection. Any failure sets enabled=false, after which the map behaves as stock.
 *
 * Zoom model: textureScale is the fraction of the full map shown (1 = whole map,
 * min 1/maxZoom). textureX/Y hold the top-left source offset while zoomed.
 */
public final class MapZoom {

    private static final Logger LOG = Logger.getLogger("WeldatorMapZoom");

    /** Config, taken from MapZoomConfig. */
    public static boolean enabled = MapZoomConfig.enabled;
    /**
     * These values are copied once, when this class initializes, so later writes to MapZoomConfig
     * do not reach them. step is the factor that textureScale is divided by (zoom in) or
     * multiplied by (zoom out) on each wheel event.
     */
    public static float step = MapZoomConfig.step;
    public static float maxZoom = MapZoomConfig.maxZoom;
    public static boolean invertWheel = MapZoomConfig.invertWheel;

    /**
     * Pixel size of the map view, used to turn cursor offsets into fractions from 0 to 1 and pixel
     * drags into map units.
     */
    private static final float VIEW_W = 920f;
    private static final float VIEW_H = 620f;

    // reflection cache
    private static boolean ready = false;
    /**
     * Resolved once by ensure and then reused by every entry point; they are only valid while
     * ready is true.
     */
    private static Field textureXField, textureYField;
    private static Field lastMouseXField, lastMouseYField;
    private static Field isLeftDownField, isZoomedField, currentClusterField;
    private static Field rightClickXField, rightClickYField;

    private MapZoom() {
    }

    /**
     * Looks up a declared WorldMap field and makes it accessible; a missing name throws, and
     * ensure turns that into disabling the feature.
     */
    private static Field field(final String name) throws Exception {
        final Field f = WorldMap.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Resolves every reflective field on first use. After a success, later calls return at once;
     * on a failure, enabled is cleared and false is returned, so callers leave the event to the
     * stock code.
     */
    private static boolean ensure() {
        if (ready) {
            return true;
        }
        try {
            textureXField = field("textureX");
            textureYField = field("textureY");
            lastMouseXField = field("lastMouseX");
            lastMouseYField = field("lastMouseY");
            isLeftDownField = field("isLeftDown");
            isZoomedField = field("isZoomed");
            currentClusterField = field("currentCluster");
            rightClickXField = field("rightClickXMouse");
            rightClickYField = field("rightClickYMouse");
            ready = true;
        } catch (final Throwable t) {
            enabled = false;
            LOG.log(Level.WARNING, "map zoom disabled (field lookup failed): " + t, t);
        }
        return ready;
    }

    /**
     * Clears enabled, so wheel, drag and the before methods return false or null from then on.
     * restore and afterMenu do not check enabled, so a pending restore still runs.
     */
    private static void fail(final Throwable t) {
        enabled = false; // self-healing kill switch
        LOG.log(Level.WARNING, "map zoom disabled after error: " + t, t);
    }

    private static float clamp(final float v, final float lo, final float hi) {
        // Assumes lo <= hi. Callers pass upper bounds such as mapW*(1-next), which are never
        // negative because the scale is at most 1.
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * @return true = consumed, the stock wheel handling is skipped
     */
    public static boolean hudWheel(final HeadsUpDisplay hud, final int mouseX, final int mouseY,
                                   final int clicks) {
        if (!enabled) {
            return false;
        }
        try {
            // walk up to the world map window under the cursor (depth-guarded)
            WurmComponent c = hud.getComponentAt(mouseX, mouseY);
            int depth = 0;
            // The check depth++ < 16 lets at most 16 components be examined: the hit component and
            // its ancestors. A null parent ends the walk earlier.
            while (c != null && depth++ < 16) {
                if (c instanceof WorldMap) {
                    if (!ensure()) {
                        return false;
                    }
                    // record the cursor so the zoom centres on it
                    lastMouseXField.setInt(c, mouseX);
                    lastMouseYField.setInt(c, mouseY);
                    // wheel's result is returned unchanged, so over the overview map the event
                    // still goes to the stock handler.
                    return wheel((WorldMap) c, clicks);
                }
                c = c.parent;
            }
            return false;
        } catch (final Throwable t) {
            fail(t);
            return false;
        }
    }

    /**
     * Zooms in or out around the last mouse position. Only active on a non-overview view;
     * otherwise false = the wheel is left to the stock handling.
     */
    public static boolean wheel(final WorldMap m, final int clicks) {
        if (!enabled || !ensure()) {
            return false;
        }
        try {
            // When no cluster is loaded, or the overview is showing, false is returned and the
            // stock wheel behaviour applies.
            final ClusterMap cm = (ClusterMap) currentClusterField.get(m);
            if (cm == null || cm.getShowingOverViewMap()) {
                return false;
            }
            if (clicks == 0) {
                return true; // nothing to do, but still consumed
            }
            // With invertWheel true (the default), negative clicks zoom in. Only the sign of
            // clicks matters: each event is one step, however large the count.
            final boolean zoomIn = (clicks > 0) != invertWheel;
            final float mapW = cm.getCurrentMapWidth();
            final float mapH = cm.getCurrentMapHeight();
            final float cur = m.textureScale;
            // Example with maxZoom 8 and step 1.25: minScale is 0.125, and zooming in from 1 gives
            // 0.8, then 0.64, and so on down to 0.125. The 1.5 floor keeps minScale at or below
            // 2/3 even when maxZoom is smaller.
            final float minScale = 1f / Math.max(1.5f, maxZoom);
            final float next = clamp(zoomIn ? cur / step : cur * step, minScale, 1f);
            // At a limit the event is still consumed, but no state changes.
            if (next == cur) {
                return true;
            }
            // keep the world point under the cursor fixed (zoom-to-cursor)
            final float fx = clamp((lastMouseXField.getInt(m) - m.x - 3) / VIEW_W, 0f, 1f);
            final float fy = clamp((lastMouseYField.getInt(m) - m.y - 21) / VIEW_H, 0f, 1f);
            final float tx = textureXField.getFloat(m);
            final float ty = textureYField.getFloat(m);
            final float wx = tx + fx * cur * mapW;
            final float wy = ty + fy * cur * mapH;
            final float ntx = wx - fx * next * mapW;
            final float nty = wy - fy * next * mapH;
            // keep the new offsets inside the image
            final boolean nowZoomed = next < 0.999f;
            final float finalScale;
            final float finalTx;
            final float finalTy;
            if (!nowZoomed) {
                // fully zoomed out: whole map from the origin
                finalScale = 1f;
                finalTx = 0f;
                finalTy = 0f;
            } else {
                finalScale = next;
                // The upper bound mapW*(1-next) keeps the visible window, which is next*mapW wide,
                // inside the image. In the example the bound is 200, so 100 is kept.
                finalTx = clamp(ntx, 0f, mapW * (1f - next));
                finalTy = clamp(nty, 0f, mapH * (1f - next));
            }
            // Reading the old flag before writing the new one means setZoomButton runs only when
            // the zoom state changes.
            final boolean wasZoomed = isZoomedField.getBoolean(m);
            isZoomedField.setBoolean(m, nowZoomed);
            m.textureScale = finalScale;
            textureXField.setFloat(m, finalTx);
            textureYField.setFloat(m, finalTy);
            if (nowZoomed != wasZoomed) {
                cm.setZoomButton(nowZoomed);
            }
            return true;
        } catch (final Throwable t) {
            fail(t);
            return false;
        }
    }

    /**
     * Once a cluster exists, every drag is consumed. The view pans only while the left button is
     * down and the map is zoomed, but the cursor is always recorded, so the next drag and the next
     * wheel event measure from it.
     */
    public static boolean drag(final WorldMap m, final int mouseX, final int mouseY) {
        if (!enabled || !ensure()) {
            return false;
        }
        try {
            final ClusterMap cm = (ClusterMap) currentClusterField.get(m);
            if (cm == null) {
                return false;
            }
            final float mapW = cm.getCurrentMapWidth();
            final float mapH = cm.getCurrentMapHeight();
            final float scale = m.textureScale;
            // dx is the previous position minus the current one, so dragging right lowers
            // textureX. One pixel moves the offset by scale*mapW/VIEW_W map units; for example
            // 0.5*1000/920 is about 0.54.
            final int dx = lastMouseXField.getInt(m) - mouseX;
            final int dy = lastMouseYField.getInt(m) - mouseY;
            if (isLeftDownField.getBoolean(m) && isZoomedField.getBoolean(m)) {
                // pan the zoomed view, kept inside the image
                final float nx = textureXField.getFloat(m) + dx * scale * mapW / VIEW_W;
                final float ny = textureYField.getFloat(m) + dy * scale * mapH / VIEW_H;
                textureXField.setFloat(m, clamp(nx, 0f, mapW * (1f - scale)));
                textureYField.setFloat(m, clamp(ny, 0f, mapH * (1f - scale)));
            }
            lastMouseXField.setInt(m, mouseX);
            lastMouseYField.setInt(m, mouseY);
            return true;
        } catch (final Throwable t) {
            fail(t);
            return false;
        }
    }

    /**
     * While zoomed, rescales textureX/Y for the stock WorldMap.update pass; returns the
     * original values to restore afterwards (null = nothing changed).
     */
    public static float[] beforeUpdate(final WorldMap m) {
        if (!enabled || !ensure()) {
            return null;
        }
        try {
            if (!isZoomedField.getBoolean(m)) {
                return null;
            }
            final ClusterMap cm = (ClusterMap) currentClusterField.get(m);
            final float mapW = cm.getCurrentMapWidth();
            final float mapH = cm.getCurrentMapHeight();
            final float scale = m.textureScale;
            final float itx = textureXField.getFloat(m);
            final float ity = textureYField.getFloat(m);
            textureXField.setFloat(m, itx * (VIEW_W / mapW) * 0.5f / scale);
            textureYField.setFloat(m, ity * (VIEW_H / mapH) * 0.5f / scale);
            return new float[]{itx, ity};
        } catch (final Throwable t) {
            fail(t);
            return null;
        }
    }

    /**
     * A non-null array only comes from beforeUpdate after ensure succeeded, so the fields are
     * resolved. This runs even after enabled was cleared, so the saved offsets are not lost.
     */
    public static void restore(final WorldMap m, final float[] old) {
        if (old == null) {
            return;
        }
        try {
            textureXField.setFloat(m, old[0]);
            textureYField.setFloat(m, old[1]);
        } catch (final Throwable t) {
            fail(t);
        }
    }

    // context menu: run it at scale 0.5 around the right-click point, then restore the zoom
    public static float[] beforeMenu(final WorldMap m) {
        if (!enabled || !ensure()) {
            return null;
        }
        try {
            if (!isZoomedField.getBoolean(m)) {
                return null;
            }
            final ClusterMap cm = (ClusterMap) currentClusterField.get(m);
            final float mapW = cm.getCurrentMapWidth();
            final float mapH = cm.getCurrentMapHeight();
            final float prev = m.textureScale; // zoomed value
            final float itx = textureXField.getFloat(m);
            final float ity = textureYField.getFloat(m);
            // px/py is the right-click offset inside the view. sourceX/Y is that point in the
            // converted offset units at the zoomed scale, and the new offsets put the same point
            // under the click at scale 0.5.
            final float px = rightClickXField.getInt(m) - m.x - 3;
            final float py = rightClickYField.getInt(m) - m.y - 21;
            final float sourceX = itx * (VIEW_W / mapW) + px * prev;
            final float sourceY = ity * (VIEW_H / mapH) + py * prev;
            m.textureScale = 0.5f;
            textureXField.setFloat(m, sourceX - 0.5f * px);
            textureYField.setFloat(m, sourceY - 0.5f * py);
            // prev is kept as the third value because this method, unlike beforeUpdate, also
            // changes textureScale.
            return new float[]{itx, ity, prev};
        } catch (final Throwable t) {
            fail(t);
            return null;
        }
    }

    /**
     * Puts back the offsets and the scale saved by beforeMenu; null means nothing was changed.
     */
    public static void afterMenu(final WorldMap m, final float[] old) {
        if (old == null) {
            return;
        }
        try {
            textureXField.setFloat(m, old[0]);
            textureYField.setFloat(m, old[1]);
            m.textureScale = old[2];
        } catch (final Throwable t) {
            fail(t);
        }
    }
}
