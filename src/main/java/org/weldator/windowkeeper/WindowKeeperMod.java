/*
 * Copies the mod's properties into the static fields of WkConfig. It also registers two hooks on
 * HeadsUpDisplay through the mod loader's HookManager. The gameTick hook runs the original tick
 * and then hands the display to WindowKeeper.tick. The toggleConsoleVisible hook wraps the
 * original toggle with WindowKeeper.consoleAboutToToggle before it and WindowKeeper.consoleToggled
 * after it. Neither hook reads WkConfig here, so both pass the display on and leave every decision
 * to WindowKeeper.
 */
package org.weldator.windowkeeper;

import com.torrodex.client.renderer.gui.HeadsUpDisplay;
import com.torrodex.client.renderer.gui.WindowKeeper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.classhooks.HookManager;
import org.gotti.wurmunlimited.modloader.classhooks.InvocationHandlerFactory;
import org.gotti.wurmunlimited.modloader.interfaces.Configurable;
import org.gotti.wurmunlimited.modloader.interfaces.Initable;
import org.gotti.wurmunlimited.modloader.interfaces.WurmClientMod;

/**
 * WindowKeeper — hooks the HUD's game tick and console toggle so that
 * {@link WindowKeeper} can keep track of the client's windows.
 */
public class WindowKeeperMod implements WurmClientMod, Initable, Configurable {
    private static final Logger LOG = Logger.getLogger("WeldatorWindowKeeper");

    @Override
    public void configure(Properties p) {
        // Boolean.parseBoolean gives true only for "true" in any letter case, so any other value,
        // including a typo, turns the mod off.
        WkConfig.enabled = Boolean.parseBoolean(p.getProperty("enabled", "true"));
        WkConfig.tolerance = intProp(p, "tolerance", 250, 0, 4000);
        // Values are clamped before they are turned into milliseconds, and the bounds keep the
        // product inside int range: the largest is 1440 minutes * 60000 = 86,400,000.
        WkConfig.saveFirstMs = intProp(p, "saveFirstMinutes", 5, 1, 120) * 60000;
        WkConfig.saveMs = intProp(p, "saveMinutes", 60, 1, 1440) * 60000;
        WkConfig.settleMs = intProp(p, "settleSeconds", 2, 1, 30) * 1000;
        WkConfig.openAtLaunch = WkConfig.list(p.getProperty("openAtLaunch", ""), true);
        WkConfig.manageOpen = WkConfig.list(p.getProperty("manageOpen", ""), true);
        // A value set for this key replaces the three default types rather than adding to them.
        WkConfig.ignore = WkConfig.list(p.getProperty("ignore", "trade,notification,menuwindow"), true);
        WkConfig.autostartCharacters = WkConfig.list(
                p.getProperty("autostart.characters", ""), true);
        WkConfig.autostartCommands = WkConfig.list(
                p.getProperty("autostart.commands", ""), false);  // keep args as typed
        WkConfig.autostartDelayMs = intProp(p, "autostart.delaySeconds", 20, 5, 600) * 1000;
        WkConfig.autostartRequireInput = Boolean.parseBoolean(
                p.getProperty("autostart.requireInput", "true"));
        WkConfig.manageAll = Boolean.parseBoolean(p.getProperty("manageAllOpen", "true"));
        WkConfig.launchDelayMs = intProp(p, "launchDelaySeconds", 6, 1, 300) * 1000;
        Map<String, String> cmdMap = new LinkedHashMap<String, String>();
        // Each property named openCommand.<type> becomes an entry from the trimmed, lowercased
        // type to the trimmed command. Entries with an empty type or command are dropped. Two keys
        // that lowercase to the same type overwrite each other, and stringPropertyNames gives no
        // fixed order, so which one wins is not defined.
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith("openCommand.")) {
                String type = key.substring("openCommand.".length()).trim().toLowerCase(Locale.ROOT);
                String cmd = p.getProperty(key, "").trim();
                if (type.length() > 0 && cmd.length() > 0) cmdMap.put(type, cmd);
            }
        }
        // The map is filled completely before it is assigned to the volatile field, so a reader
        // never sees it half built.
        WkConfig.openCommands = cmdMap;
    }

    /**
     * Parses the trimmed property and clamps it to [min, max]. A missing key parses def, and a
     * non-numeric value returns def directly. For example, tolerance "9999" gives 4000 and "abc"
     * gives 250.
     */
    private static int intProp(Properties p, String key, int def, int min, int max) {
        try {
            int v = Integer.parseInt(p.getProperty(key, String.valueOf(def)).trim());
            return Math.max(min, Math.min(max, v));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public void init() {
        // Any failure while registering is caught and logged, so the mod still loads without
        // hooks. If the first registration throws, the second is never attempted.
        try {
            HookManager.getInstance().registerHook(
                    "com.torrodex.client.renderer.gui.HeadsUpDisplay", "gameTick", "()V",
                    new InvocationHandlerFactory() {
                        @Override
                        public InvocationHandler createInvocationHandler() {
                            return new InvocationHandler() {
                                @Override
                                public Object invoke(Object proxy, Method method, Object[] args)
                                        throws Throwable {
                                    Object result;
                                    try {
                                        // The original gameTick runs first, and WindowKeeper.tick
                                        // is reached only when it returns normally.
                                        result = method.invoke(proxy, args);
                                    } catch (InvocationTargetException e) {
                                        Throwable c = e.getCause();
                                        // A concurrent modification during the original tick
                                        // only skips this frame instead of failing the hook.
                                        if (c instanceof ConcurrentModificationException) {
                                            LOG.log(Level.FINE, "skipped one frame after CME", c);
                                            // Returning null here also skips WindowKeeper.tick for
                                            // this frame. Null is the only result a ()V method
                                            // produces anyway.
                                            return null;
                                        }
                                        // Other failures are rethrown unwrapped, so callers of
                                        // gameTick see the tick's own exception rather than the
                                        // reflective wrapper. The wrapper itself is thrown only
                                        // when it has no cause.
                                        throw (c != null ? c : e);
                                    }
                                    // A proxy that is not a HeadsUpDisplay still gets its original
                                    // tick, but it is never passed to WindowKeeper.
                                    if (proxy instanceof HeadsUpDisplay) {
                                        WindowKeeper.tick(
                                                (HeadsUpDisplay) proxy);
                                    }
                                    return result;
                                }
                            };
                        }
                    });
            // Notify WindowKeeper right before and right after every console show/hide.
            HookManager.getInstance().registerHook(
                    "com.torrodex.client.renderer.gui.HeadsUpDisplay", "toggleConsoleVisible", "()V",
                    new InvocationHandlerFactory() {
                        @Override
                        public InvocationHandler createInvocationHandler() {
                            return new InvocationHandler() {
                                @Override
                                public Object invoke(Object proxy, Method method, Object[] args)
                                        throws Throwable {
                                    if (proxy instanceof HeadsUpDisplay)
                                        WindowKeeper.consoleAboutToToggle(
                                                (HeadsUpDisplay) proxy);
                                    // Unlike the tick hook, an exception from the original toggle
                                    // propagates still wrapped in InvocationTargetException. In
                                    // that case consoleToggled is not called after
                                    // consoleAboutToToggle has run.
                                    Object result = method.invoke(proxy, args);
                                    if (proxy instanceof HeadsUpDisplay)
                                        WindowKeeper.consoleToggled(
                                                (HeadsUpDisplay) proxy);
                                    return result;
                                }
                            };
                        }
                    });
            // Reached only when both registrations succeed.
            LOG.info("tiranferthwindowkeeper loaded");
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "windowkeeper hook failed: " + t, t);
        }
    }
}
