/*
 * Draws the current route on the game's map panel. It runs once per frame from a caller that
 * passes in the map GUI object and a render queue. On the first call, init looks up the reflective
 * field and method handles and builds a white texture. Every call then reads the map geometry,
 * projects the route tiles to pixels, and draws legs, a guide line and node markers through the
 * line and square helpers, which clip everything to the panel. All of this state is static and
 * shared; init must finish before draw reads any handle.
 */
package org.weldator.guide;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.Renderer;
import com.torrodex.client.resources.textures.ImageTexture;
import com.torrodex.client.resources.textures.ImageTextureLoader;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Draws the planned route as an overlay on the game's Live Map.
 *
 * <p>The map GUI's position, {@code size}, centre tile {@code px/py} and the
 * surface {@code zoom} are read by reflection each frame. Every route tile is
 * projected to a screen pixel from these, and anything not fully inside the map
 * panel is skipped. Drawing uses a small white texture of its own, tinted per
 * quad. Any reflection failure disables the overlay instead of breaking the map.
 */
public final class LiveMapOverlay {

    private static final Logger LOG = Logger.getLogger("WeldatorGuide");

    /**
     * Volatile so a change made on another thread is seen at the next draw; its start value comes
     * from GuideConfig.showMapRoute.
     */
    public static volatile boolean enabled = GuideConfig.showMapRoute;
    /**
     * Set on the first Throwable in draw and never cleared here, so one failure turns the overlay
     * off for the rest of the run.
     */
    private static boolean broken;

    // Map GUI and map surface reflection
    private static Field fX, fY, fSize, fPx, fPy, fWorld, fSurface, fZoom, fType;
    private static Method mMapSize;
    private static ImageTexture white;

    private static Field field(Class<?> c, String name) throws Exception {
        Field fd = c.getDeclaredField(name);
        fd.setAccessible(true);
        return fd;
    }

    /**
     * Handles are resolved from the runtime classes of this first map object, its surface and its
     * type, and are reused for every later map object.
     */
    private static void init(Object mapDraw) throws Exception {
        Class<?> mc = mapDraw.getClass();
        fX = field(mc, "x");
        fY = field(mc, "y");
        fSize = field(mc, "size");
        fPx = field(mc, "px");
        fPy = field(mc, "py");
        fWorld = field(mc, "world");
        fSurface = field(mc, "surface");
        Object ms = fSurface.get(mapDraw);
        fZoom = field(ms.getClass(), "zoom");
        fType = field(ms.getClass(), "type");
        Object mtype = fType.get(ms);
        mMapSize = mtype.getClass().getMethod("getMapSize");
        mMapSize.setAccessible(true);

        BufferedImage img = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 2; y++) {
                img.setRGB(x, y, Color.WHITE.getRGB());
            }
        }
        // Assigned last, so a non-null white tells draw that every handle above is ready.
        white = ImageTextureLoader.loadNowrapNearestTexture(img, false);
    }

    /** Draws the current route onto the given map GUI. */
    public static void draw(Object mapDraw, Queue queue) {
        if (!enabled || broken) return;
        GuideState s = GuideState.get();
        // An empty route returns before any reflection runs.
        if (s == null || s.tx.length == 0) return;
        try {
            if (white == null) init(mapDraw);

            // Nothing is drawn while the player layer is negative.
            if (((World) fWorld.get(mapDraw)).getPlayerLayer() < 0) return;

            int x = fX.getInt(mapDraw), y = fY.getInt(mapDraw), size = fSize.getInt(mapDraw);
            int px = fPx.getInt(mapDraw), py = fPy.getInt(mapDraw); // the map centre tile
            Object ms = fSurface.get(mapDraw);
            // The zoom is clamped to at least 1 so the division below cannot be by zero.
            int zoom = Math.max(1, fZoom.getInt(ms));
            int mapSize = ((Number) mMapSize.invoke(fType.get(ms))).intValue();
            // The number of tiles visible across the panel, never fewer than 4. For example,
            // mapSize 2048 at zoom 8 gives 256 tiles, and a 512-pixel panel then gives
            // pixelsPerTile = 2.
            int visibleTiles = Math.max(4, mapSize / zoom);

            // Pixels per tile; the visible window spans visibleTiles tiles centred on px/py.
            float pixelsPerTile = (float) size / visibleTiles;
            int mapOff = visibleTiles / 2;

            final int n = s.tx.length;
            final float[] sx = new float[n], sy = new float[n];
            for (int i = 0; i < n; i++) {
                // The tile's offset from the window's first tile (px - mapOff), plus 0.5 to reach
                // the tile's centre. With px=1000 and mapOff=128, tile 1000 gives (1000.5-872)*2 =
                // 257, near the middle of a 512-pixel panel.
                sx[i] = x + (s.tx[i] + 0.5f - (px - mapOff)) * pixelsPerTile;
                sy[i] = y + (s.ty[i] + 0.5f - (py - mapOff)) * pixelsPerTile;
            }
            // Reduces to x + (mapOff+0.5)*pixelsPerTile, the pixel of the centre tile.
            final float centreX = x + (px + 0.5f - (px - mapOff)) * pixelsPerTile;
            final float centreY = y + (py + 0.5f - (py - mapOff)) * pixelsPerTile;
            final float gx0 = x, gy0 = y, gx1 = x + size, gy1 = y + size;

            // Route legs (gold line). Legs before the active target leg are "done"
            // (muted grey), the active leg onward is bright.
            for (int i = 0; i + 1 < n; i++) {
                // A leg is muted when its end node index is below s.next. With next=3, legs 0-1
                // and 1-2 are grey and leg 2-3 is bright.
                boolean done = (i + 1) <= s.next - 1;
                line(queue, sx[i], sy[i], sx[i + 1], sy[i + 1], gx0, gy0, gx1, gy1,
                        done ? 0.55f : 1f, done ? 0.55f : 0.82f, done ? 0.55f : 0f, done ? 0.7f : 0.95f, 3);
            }
            // Map centre -> next node (cyan guide line).
            if (s.hasTarget()) {
                // s.next is used as an index, and this line is drawn only when hasTarget() returns
                // true.
                line(queue, centreX, centreY, sx[s.next], sy[s.next], gx0, gy0, gx1, gy1,
                        0.2f, 0.9f, 1f, 0.9f, 2);
            }
            // Route nodes: a black square underneath as outline, then
            //   • the current target -> big gold with a white centre dot
            //   • already passed     -> small grey
            //   • upcoming           -> small orange
            for (int i = 0; i < n; i++) {
                boolean current = i == s.next;
                boolean passed = i < s.next;
                // The value is a radius. The outline has radius box+2, so the current node is a
                // 17-pixel black square under a 13-pixel gold one with a 5-pixel white dot.
                int box = current ? 6 : 3;
                square(queue, sx[i], sy[i], box + 2, 0.0f, 0.0f, 0.0f, 1f, gx0, gy0, gx1, gy1);
                if (current) {
                    square(queue, sx[i], sy[i], box, 1.00f, 0.84f, 0.00f, 1f, gx0, gy0, gx1, gy1);
                    square(queue, sx[i], sy[i], 2, 1.00f, 1.00f, 1.00f, 1f, gx0, gy0, gx1, gy1);
                } else if (passed) {
                    square(queue, sx[i], sy[i], box, 0.6f, 0.6f, 0.6f, 1f, gx0, gy0, gx1, gy1);
                } else {
                    square(queue, sx[i], sy[i], box, 1.0f, 0.7f, 0.1f, 1f, gx0, gy0, gx1, gy1);
                }
            }
        } catch (Throwable t) {
            broken = true;
            LOG.log(Level.WARNING, "Live Map route overlay disabled: " + t, t);
        }
    }

    /** Solid coloured square centred at a map position; skipped unless fully inside the bounds. */
    private static void square(Queue q, float cx, float cy, int rad,
                               float r, float g, float b, float a,
                               float gx0, float gy0, float gx1, float gy1) {
        // The side is 2*rad+1, an odd width centred on the pixel. A square that lies partly
        // outside the bounds is dropped whole, not cropped.
        float x = cx - rad, y = cy - rad, w = rad * 2 + 1, h = rad * 2 + 1;
        if (x < gx0 || y < gy0 || x + w > gx1 || y + h > gy1) return;
        Renderer.texturedQuadAlphaBlend(q, white, r, g, b, a, x, y, w, h, 0, 0, 1, 1);
    }

    /** Line drawn as a run of small squares, each skipped unless inside the bounds. */
    private static void line(Queue q, float ax, float ay, float bx, float by,
                             float gx0, float gy0, float gx1, float gy1,
                             float r, float g, float b, float a, int w) {
        float dx = bx - ax, dy = by - ay;
        final float dist = (float) Math.sqrt(dx * dx + dy * dy);
        // Legs shorter than one pixel draw nothing.
        if (dist < 1) return;
        // About one dot every 2 pixels, with a cap of 600 steps. A distance of 100 gives 51 steps
        // and 52 dots. Past about 1200 pixels the dots spread further apart.
        final int steps = Math.min(600, (int) (dist / 2) + 1);
        for (int s = 0; s <= steps; s++) {
            float t = s / (float) steps, px = ax + dx * t, py = ay + dy * t;
            // Each dot is tested on its own, so a line that crosses the panel edge is clipped dot
            // by dot.
            if (px < gx0 || py < gy0 || px + w > gx1 || py + w > gy1) continue;
            Renderer.texturedQuadAlphaBlend(q, white, r, g, b, a,
                    px - w / 2f, py - w / 2f, w, w, 0, 0, 1, 1);
        }
    }
}
