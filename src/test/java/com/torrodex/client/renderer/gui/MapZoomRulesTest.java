/*
 * Exercises map zoom's wheel and drag rules on a real WorldMap, reading and writing its private
 * cursor and texture offset fields by reflection. Each test starts from a fresh map with zoom
 * enabled, after a 1280x800 heads-up display has been initialised. Expected offsets take 2048 and
 * 1536 as the image size: zooming to scale s with the cursor at fraction f of the view gives an
 * offset of f * size * (1 - s), clamped to between 0 and size * (1 - s). The last two tests define
 * WorldMap and MapZoom again in a separate javassist Loader, so their statics and class changes
 * stay apart from the copies used above.
 */
package com.torrodex.client.renderer.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrodex.client.game.World;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.Loader;

import org.gotti.wurmunlimited.modloader.classhooks.HookManager;
import org.gotti.wurmunlimited.modloader.interfaces.Initable;
import org.junit.Before;
import org.junit.Test;

/** Map zoom's rules, called directly on a world map (its 920x620 view starts at 103,101). */
public class MapZoomRulesTest {
    private WorldMap map;

    @Before
    public void map() {
        MapZoom.enabled = true;
        new HeadsUpDisplay(new World("Alice")).init(1280, 800);
        map = new WorldMap();
    }

    /**
     * getDeclaredField looks only at the object's exact class, so the name must be declared on
     * that class itself. The value is widened to float whatever numeric type the field has.
     */
    private static float get(Object map, String name) throws Exception {
        Field f = map.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(map)).floatValue();
    }

    private static void put(Object map, String name, int value) throws Exception {
        Field f = map.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(map, value);
    }

    private void wheelAt(int x, int y, int clicks) throws Exception {
        put(map, "lastMouseX", x);
        put(map, "lastMouseY", y);
        // True means map zoom took the wheel rather than leaving it to the stock handler.
        assertTrue(MapZoom.wheel(map, clicks));
    }

    @Test
    public void zoomStaysBetweenTheWholeMapAndOneOverMaxZoom() throws Exception {
        // 563,411 is the view's centre (103 + 460, 101 + 310). Zooming out at scale 1 has nowhere
        // to go, so the scale stays at the whole map.
        wheelAt(563, 411, 1);
        assertEquals(1f, map.textureScale, 0f);
        for (int i = 0; i < 20; i++) wheelAt(563, 411, -1);
        // Twenty clicks in are more than enough to reach the lower bound of 1/8.
        assertEquals(1f / 8, map.textureScale, 1e-6);
        for (int i = 0; i < 20; i++) wheelAt(563, 411, 1);
        assertEquals(1f, map.textureScale, 0f);
        // Back at scale 1 the offset returns to 0 and isZoomed is cleared.
        assertEquals(0f, get(map, "textureX"), 0f);
        Field zoomed = WorldMap.class.getDeclaredField("isZoomed");
        zoomed.setAccessible(true);
        assertFalse(zoomed.getBoolean(map));
    }

    @Test
    public void theMapPointUnderTheCursorStaysUnderIt() throws Exception {
        // The cursor is a quarter across (230 of 920) and three quarters down (465 of 620). One
        // click in gives 0.8, so X = 0.25 * 2048 * 0.2 = 102.4 and Y = 0.75 * 1536 * 0.2 = 230.4.
        wheelAt(103 + 230, 101 + 465, -1);
        assertEquals(0.8f, map.textureScale, 1e-6);
        assertEquals(0.25f * 2048 * 0.2f, get(map, "textureX"), 1e-3);
        assertEquals(0.75f * 1536 * 0.2f, get(map, "textureY"), 1e-3);
        // A cursor far outside the view counts as the far corner, fraction 1. At 0.64 the offset
        // grows by (0.8 - 0.64) * 2048 = 327.68, to 430.08.
        wheelAt(3000, 3000, -1);
        assertEquals("the far corner stays", 102.4f + (0.8f - 0.64f) * 2048, get(map, "textureX"), 1e-2);
        // Zooming out at the top-left corner would leave X at 430.08, which is past the 409.6
        // limit for scale 0.8, so it is clamped to 2048 * 0.2.
        wheelAt(103, 101, 1);
        assertEquals("zooming out keeps the view inside the image", 2048 * 0.2f, get(map, "textureX"), 1e-2);
        assertEquals(1536 * 0.2f, get(map, "textureY"), 1e-2);
    }

    @Test
    public void panningIsKeptInsideTheImage() throws Exception {
        // Zooming in at the centre first gives scale 0.8 and an X of 204.8.
        wheelAt(563, 411, -1);
        Field down = WorldMap.class.getDeclaredField("isLeftDown");
        down.setAccessible(true);
        down.setBoolean(map, true);
        // Dragging 46 pixels left moves the offset right by those pixels converted to texture
        // units: 46 * 0.8 * 2048 / 920 = 81.92, giving 286.72.
        assertTrue(MapZoom.drag(map, 563 - 46, 411));
        assertEquals(204.8f + 46 * 0.8f * 2048 / 920, get(map, "textureX"), 1e-2);
        // A huge drag pins both offsets at their maxima, 409.6 and 307.2.
        assertTrue(MapZoom.drag(map, -5000, -5000));
        assertEquals(2048 * 0.2f, get(map, "textureX"), 1e-2);
        assertEquals(1536 * 0.2f, get(map, "textureY"), 1e-2);
        down.setBoolean(map, false);
        // The drag still reports true with the button up, but the offset does not move.
        assertTrue(MapZoom.drag(map, 5000, 5000));
        assertEquals("no pan without the left button", 2048 * 0.2f, get(map, "textureX"), 1e-2);
    }

    /** Loads the world map and map zoom from a pool of its own through a javassist Loader. */
    private static Loader loader(ClassPool pool) {
        // Only the modloader and javassist packages come from the parent loader. Every other
        // class, WorldMap and MapZoom included, is defined by this loader from the given pool.
        Loader loader = new Loader(MapZoomRulesTest.class.getClassLoader(), pool);
        loader.delegateLoadingOf("org.gotti.wurmunlimited.modloader.");
        loader.delegateLoadingOf("javassist.");
        return loader;
    }

    @Test
    public void aMissingFieldTurnsZoomOffAndLeavesTheWheelToTheStockHandler() throws Exception {
        // A fresh pool built on the system path, so removing a field here leaves the HookManager
        // pool as it was.
        ClassPool pool = new ClassPool(true);
        CtClass worldMap = pool.get(WorldMap.class.getName());
        worldMap.removeField(worldMap.getDeclaredField("rightClickXMouse"));
        Loader loader = loader(pool);
        Object otherMap = loader.loadClass(WorldMap.class.getName()).getDeclaredConstructor().newInstance();
        Class<?> zoom = loader.loadClass(MapZoom.class.getName());
        Method wheel = zoom.getMethod("wheel", otherMap.getClass(), int.class);
        // With rightClickXMouse gone, wheel declines, switches its own copy of enabled off and
        // leaves the scale at 1.
        assertFalse((Boolean) wheel.invoke(null, otherMap, -1));
        assertFalse(zoom.getField("enabled").getBoolean(null));
        assertEquals(1f, otherMap.getClass().getField("textureScale").getFloat(otherMap), 0f);
    }

    @Test
    public void theZoomedOffsetsComeBackAfterAFailingUpdate() throws Exception {
        ClassPool pool = HookManager.getInstance().getClassPool();
        pool.get(WorldMap.class.getName()).getDeclaredMethod("update").setBody("throw new IllegalStateException();");
        // The mod's init runs before WorldMap is loaded through this loader, because the loader
        // defines each class from the pool only when it is first loaded.
        Loader loader = loader(pool);
        ((Initable) loader.loadClass("org.weldator.mapzoom.MapZoomMod").getDeclaredConstructor().newInstance()).init();
        Object otherMap = loader.loadClass(WorldMap.class.getName()).getDeclaredConstructor().newInstance();
        put(otherMap, "lastMouseX", 563);
        put(otherMap, "lastMouseY", 411);
        // One click in at the centre gives offsets of 204.8 and 153.6 (0.5 * 1536 * 0.2).
        loader.loadClass(MapZoom.class.getName()).getMethod("wheel", otherMap.getClass(), int.class).invoke(null, otherMap, -1);
        try {
            // The IllegalStateException from the replaced update body arrives wrapped by
            // reflection and is swallowed. Only the offsets left behind afterwards are checked.
            otherMap.getClass().getMethod("update").invoke(otherMap);
        } catch (InvocationTargetException expected) {
        }
        assertEquals(204.8f, get(otherMap, "textureX"), 1e-3);
        assertEquals(153.6f, get(otherMap, "textureY"), 1e-3);
    }
}
