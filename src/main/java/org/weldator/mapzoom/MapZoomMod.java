/*
 * Connects the zoom logic to the client through the mod loader. configure reads four properties
 * into MapZoomConfig, clamping the numeric ones. init registers hooks on
 * HeadsUpDisplay.mouseWheeled and on WorldMap's mouseDragged, update and openContextMenu. The
 * wheel and drag handlers skip the original method when MapZoom reports the event as consumed, and
 * otherwise invoke it. The update and menu handlers always invoke the original, wrapping it in
 * MapZoom calls whose saved state is put back in a finally block.
 */
package org.weldator.mapzoom;

import com.torrodex.client.renderer.gui.HeadsUpDisplay;
import com.torrodex.client.renderer.gui.MapZoom;
import com.torrodex.client.renderer.gui.WorldMap;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.classhooks.HookManager;
import org.gotti.wurmunlimited.modloader.classhooks.InvocationHandlerFactory;
import org.gotti.wurmunlimited.modloader.interfaces.Configurable;
import org.gotti.wurmunlimited.modloader.interfaces.Initable;
import org.gotti.wurmunlimited.modloader.interfaces.WurmClientMod;

/**
 * The mod-loader host. GUI class names are passed to {@link HookManager}
 * as plain strings.
 *
 * <p>The wheel is hooked on HeadsUpDisplay, which finds the world map
 * under the cursor and hands the event to {@link MapZoom}.
 */
public class MapZoomMod implements WurmClientMod, Initable, Configurable {

    private static final Logger LOG = Logger.getLogger("WeldatorMapZoom");
    /**
     * Package prefix, joined with each simple class name to form the name of the class to hook.
     */
    private static final String GUI = "com.torrodex.client.renderer.gui.";

    // ------------------------------------------------------------------
    //      Config
    // ------------------------------------------------------------------

    @Override
    public void configure(final Properties properties) {
        // Missing keys fall back to the defaults. Boolean.parseBoolean treats any text other than
        // "true" (in any case) as false.
        MapZoomConfig.enabled = Boolean.parseBoolean(properties.getProperty("wheelZoom", "true"));
        MapZoomConfig.invertWheel = Boolean.parseBoolean(properties.getProperty("invertWheel", "true"));
        MapZoomConfig.step = floatProp(properties, "zoomStep", 1.25f, 1.05f, 3.0f);
        MapZoomConfig.maxZoom = floatProp(properties, "maxZoom", 8.0f, 2.0f, 32.0f);
    }

    /**
     * Returns the parsed value clamped to [min, max], or def when the text is not a number; a
     * missing key parses String.valueOf(def). Examples for maxZoom: "50" gives 32, "abc" gives 8,
     * and " 4 " gives 4 after the trim.
     */
    private static float floatProp(final Properties p, final String key, final float def,
                                   final float min, final float max) {
        try {
            return Math.max(min, Math.min(max, Float.parseFloat(p.getProperty(key, String.valueOf(def)).trim())));
        } catch (final NumberFormatException e) {
            return def;
        }
    }

    // ------------------------------------------------------------------
    //      Hooks
    // ------------------------------------------------------------------

    private static void hook(final String simpleName, final String method, final String desc,
                             final InvocationHandlerFactory factory) {
        // Failures are logged and swallowed, so a hook that cannot be registered does not stop the
        // others from being tried.
        try {
            HookManager.getInstance().registerHook(GUI + simpleName, method, desc, factory);
        } catch (final Throwable t) {
            LOG.log(Level.WARNING, "hook " + simpleName + "." + method + " failed: " + t, t);
        }
    }

    @Override
    public void init() {
        // wheel: consumed here when it zooms the world map
        hook("HeadsUpDisplay", "mouseWheeled", "(III)V", new InvocationHandlerFactory() {
            public InvocationHandler createInvocationHandler() {
                return new InvocationHandler() {
                    public Object invoke(final Object object, final Method method,
                                         final Object[] args) throws Throwable {
                        // Arguments arrive boxed in descriptor order: mouse x, mouse y, wheel
                        // clicks. Returning null stands for the void result and skips the original
                        // method.
                        if (object instanceof HeadsUpDisplay
                                && MapZoom.hudWheel((HeadsUpDisplay) object, (Integer) args[0],
                                (Integer) args[1], (Integer) args[2])) {
                            return null;
                        }
                        return method.invoke(object, args);
                    }
                };
            }
        });

        // drag pans the zoomed view
        hook("WorldMap", "mouseDragged", "(II)V", new InvocationHandlerFactory() {
            public InvocationHandler createInvocationHandler() {
                return new InvocationHandler() {
                    public Object invoke(final Object object, final Method method,
                                         final Object[] args) throws Throwable {
                        // The two ints of (II)V are the drag position; when MapZoom consumes the
                        // drag, the stock drag code never runs.
                        if (object instanceof WorldMap
                                && MapZoom.drag((WorldMap) object, (Integer) args[0], (Integer) args[1])) {
                            return null;
                        }
                        return method.invoke(object, args);
                    }
                };
            }
        });

        // protect the zoomed offsets around the stock update
        hook("WorldMap", "update", "()V", new InvocationHandlerFactory() {
            public InvocationHandler createInvocationHandler() {
                return new InvocationHandler() {
                    public Object invoke(final Object object, final Method method,
                                         final Object[] args) throws Throwable {
                        // old stays null for targets that are not a WorldMap and when the map is
                        // not zoomed, so restore does nothing.
                        float[] old = null;
                        if (object instanceof WorldMap) {
                            old = MapZoom.beforeUpdate((WorldMap) object);
                        }
                        try {
                            return method.invoke(object, args);
                        } finally {
                            // Being in finally, this puts the original offsets back even if the
                            // stock update throws, so the converted values are never left in
                            // place.
                            MapZoom.restore((WorldMap) object, old);
                        }
                    }
                };
            }
        });

        // While zoomed, the context menu runs at scale 0.5 with offsets placed around the
        // right-click point, and afterMenu then puts the offsets and scale back.
        hook("WorldMap", "openContextMenu", "()V", new InvocationHandlerFactory() {
            public InvocationHandler createInvocationHandler() {
                return new InvocationHandler() {
                    public Object invoke(final Object object, final Method method,
                                         final Object[] args) throws Throwable {
                        float[] old = null;
                        if (object instanceof WorldMap) {
                            old = MapZoom.beforeMenu((WorldMap) object);
                        }
                        try {
                            return method.invoke(object, args);
                        } finally {
                            MapZoom.afterMenu((WorldMap) object, old);
                        }
                    }
                };
            }
        });

        // Logged once all hooks have been attempted, including any that failed and were only
        // warned about.
        LOG.info("tiranferthmapzoom loaded");
    }
}
