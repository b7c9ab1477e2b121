/*
 * Keeps one floating text window per heads-up display and redraws it from CombatState. install
 * runs once per HUD: it creates the window, registers it for position saving and may show it at
 * once. tick is then called on every HUD game tick. On every twelfth tick it feeds the player's
 * damage, stamina, current target and fight flag into CombatState, then auto-opens the window or
 * beeps as configured, and repaints at most every 700 ms when the text has changed. toggle,
 * setOpen and say act on the most recently installed HUD. The static map, reflective fields and
 * error counters are shared by all calls.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.game.PlayerObj;
import com.torrodex.client.game.World;

import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.weldator.combat.CombatConfig;
import org.weldator.combat.CombatState;

/**
 * Floating combat window, opened with the chud command (toggle). Its text
 * lines come from CombatState.
 */
public final class CombatWindow extends WWindow {
    private static final Logger LOG = Logger.getLogger("WeldatorCombat");
    private static final String KEY = "tiranferthcombat";
    /**
     * Weak keys let an entry go once its HUD is no longer otherwise referenced; only install
     * writes to the map, and it is read through forHud.
     */
    private static final Map<HeadsUpDisplay, CombatWindow> WINDOWS = new WeakHashMap<HeadsUpDisplay, CombatWindow>();
    /**
     * toggle, setOpen and say all go through this HUD, so they do nothing until install has run.
     */
    private static HeadsUpDisplay theHud;
    /**
     * Reflective handle on HUD's private targetWindow, looked up on the first install and reused
     * by every tickOnce.
     */
    private static Field fTarget;
    /**
     * Set once errors reaches 25; from then on tick returns at once for every HUD for the rest of
     * the session.
     */
    private static boolean failed;
    /**
     * Tick failures counted across all windows and never reset; only the first five are logged.
     */
    private static int errors;

    private WurmTextPanel panel;
    /**
     * Time of the last close-button press in ms; it stays 0 until then, which makes the reopen
     * check in tickOnce pass at once.
     */
    private long userClosedAt;

    private CombatWindow() {
        super("Combat");
        this.setTitle("Combat");
        this.resizable = true;
        this.closeable = true;
        this.panel = newPanel();
        this.setComponent(this.panel);
        // Near the right screen edge.
        this.setLocation(Math.max(0, SCREEN_WIDTH - 420), 140, 400, 540);
    }

    private static WurmTextPanel newPanel() {
        WurmTextPanel t = new WurmTextPanel(true);
        t.maxLines = 300;
        return t;
    }

    @Override
    void closePressed() {
        // Recorded before closing so tickOnce can hold off auto-reopening for reopenSuppressMs.
        this.userClosedAt = System.currentTimeMillis();
        super.closePressed();
        // Also hide the window through the HUD. Guarded so it can never break
        // the close button itself.
        try {
            if (this.owner != null) {
                this.owner.hideComponent(this);
            }
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "close failed: " + t, t);
        }
    }

    /**
     * Set by install right after construction, so it is still null while the constructor runs.
     */
    private HeadsUpDisplay owner;

    private static synchronized CombatWindow forHud(HeadsUpDisplay hud) {
        return hud == null ? null : WINDOWS.get(hud);
    }

    public static synchronized void install(HeadsUpDisplay hud) throws Exception {
        // A second install for the same HUD is ignored, so a repeated init hook does not create a
        // duplicate window.
        if (hud == null || WINDOWS.containsKey(hud)) return;
        if (fTarget == null) {
            fTarget = HeadsUpDisplay.class.getDeclaredField("targetWindow");
            fTarget.setAccessible(true);
        }
        CombatWindow win = new CombatWindow();
        // The window is stored before the reflective position-manager step below, so if that step
        // throws, the window still ticks and toggles and the exception reaches the caller.
        WINDOWS.put(hud, win);
        win.owner = hud;
        theHud = hud;
        Field savePos = HeadsUpDisplay.class.getDeclaredField("savePosManager");
        savePos.setAccessible(true);
        Object manager = savePos.get(hud);
        if (manager != null) {
            // The method is looked up by name on the manager's runtime class, so it must have a
            // public registerAndRefresh(WindowSerializer, String); the window is stored under KEY.
            manager.getClass()
                    .getMethod("registerAndRefresh", WindowSerializer.class, String.class)
                    .invoke(manager, win, KEY);
        }
        if (CombatConfig.openAtStart) {
            hud.showComponent(win);
        }
        LOG.info("combat window installed");
    }

    public static void say(String msg) {
        try {
            // With no HUD yet the message is dropped; if console output throws, the message goes
            // to the log instead.
            if (theHud != null) {
                theHud.consoleOutput(msg);
            }
        } catch (Throwable t) {
            LOG.info(msg);
        }
    }

    public static void toggle() {
        try {
            HeadsUpDisplay hud = theHud;
            CombatWindow win = forHud(hud);
            if (win != null) {
                if (hud.isComponentEnabled(win)) hud.hideComponent(win);
                else {
                    hud.showComponent(win);
                    // Clearing lastKey makes the next repaint write the panel even if the text has
                    // not changed while the window was hidden.
                    win.lastKey = "";
                }
            }
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "toggle failed: " + t, t);
        }
    }

    // Explicitly show or hide the window (chud on/off).
    public static void setOpen(boolean open) {
        try {
            HeadsUpDisplay hud = theHud;
            CombatWindow win = forHud(hud);
            // Toggles only when the current state differs, so chud on for an already open window
            // does nothing.
            if (win != null && hud.isComponentEnabled(win) != open) {
                toggle();
            }
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "setOpen failed: " + t, t);
        }
    }

    private long lastPaint;
    private String lastKey = "";
    private int tickCount;
    // When set, repaint rewrites the panel in place instead of swapping in a new one.
    private boolean swapBroken = true;

    public static void tick(HeadsUpDisplay hud) {
        // A null window, meaning not installed or disabled after failures, makes the call a no-op.
        CombatWindow win = failed ? null : forHud(hud);
        if (win == null) return;
        try {
            win.tickOnce(hud);
        } catch (Throwable t) {
            errors++;
            // Example: errors 1 to 5 are logged, 6 to 24 are only counted, and the 25th sets
            // failed.
            if (errors <= 5) LOG.log(Level.WARNING, "combat window tick error (shown up to 5 times): " + t, t);
            if (errors >= 25) {
                failed = true;
                LOG.warning("combat window disabled after repeated errors");
            }
        }
    }

    private void tickOnce(HeadsUpDisplay hud) throws Exception {
        // Ticks 1 to 11 are skipped, so the update runs on ticks 12, 24, 36 and so on; the counter
        // is kept per window.
        if (++this.tickCount % 12 != 0) return; // only every 12th tick

        World world = hud.getWorld();
        PlayerObj player = world == null ? null : world.getPlayer();
        if (player == null) return;

        long now = System.currentTimeMillis();
        String name = "";
        // -1 stands for no target health when the target window is absent or its name is empty.
        double health = -1;
        TargetWindow gtw = (TargetWindow) fTarget.get(hud);
        if (gtw != null && gtw.targetName != null && gtw.targetName.length() > 0) {
            name = gtw.targetName;
            health = gtw.targetHealth;
        }
        boolean fighting = hud.fightWindow != null && hud.fightWindow.getFighting();
        CombatState.vanilla(player.getDamage(), player.getStamina(), name, health, fighting, now);

        boolean open = hud.isComponentEnabled(this);
        // Auto-open only if the user did not close it recently.
        if (!open && CombatConfig.autoOpen && CombatState.isFighting()
                && now - this.userClosedAt > CombatConfig.reopenSuppressMs) {
            hud.showComponent(this);
            open = true;
            this.lastKey = "";
        }
        // Checked on every update whether or not the window is open, so the beep still plays while
        // the window is hidden.
        if (CombatConfig.lowHealthSound && CombatState.lowHealthCrossed()) {
            try {
                Toolkit.getDefaultToolkit().beep();
            } catch (Throwable ignored) {
            }
        }
        if (!open) return;
        // Repaint at most every 700 ms.
        if (now - this.lastPaint < 700L) return;
        this.lastPaint = now;
        this.repaint(now);
    }

    private void repaint(long now) {
        List<CombatState.Line> lines = CombatState.render(now);
        // The key is the lines' text joined with newlines; colour is not part of it, so a change
        // of colour alone does not cause a redraw.
        StringBuilder sig = new StringBuilder();
        for (CombatState.Line l : lines) sig.append(l.text).append('\n');
        String key = sig.toString();
        // If render returns no lines, the key is empty and matches a cleared lastKey, so nothing
        // is written.
        if (key.equals(this.lastKey)) return;
        this.lastKey = key;

        // swapBroken starts true, so repaint takes the in-place rewrite below unless the flag is
        // cleared; the swap path builds a whole new panel and installs it.
        if (!this.swapBroken) {
            try {
                WurmTextPanel fresh = newPanel();
                for (CombatState.Line l : lines) fresh.addLine(l.text, l.r, l.g, l.b);
                this.setComponent(fresh);
                this.panel = fresh;
                return;
            } catch (Throwable t) {
                // Use the in-place rewrite for the rest of the session.
                this.swapBroken = true;
                LOG.log(Level.WARNING, "panel swap failed, falling back to in-place rewrite: " + t, t);
            }
        }
        // removeAllLines is followed by a reflective clear of the private lines list so that old
        // rows do not stay visible; if that clear fails it is only logged at FINE, and the new
        // lines are still added.
        this.panel.removeAllLines();
        try {
            if (fLines == null) {
                fLines = WurmTextPanel.class.getDeclaredField("lines");
                fLines.setAccessible(true);
            }
            ((List<?>) fLines.get(this.panel)).clear();
        } catch (Throwable t) {
            LOG.log(Level.FINE, "could not clear visible lines: " + t);
        }
        for (CombatState.Line l : lines) this.panel.addLine(l.text, l.r, l.g, l.b);
        try {
            // Called so the panel rebuilds from the lines just added; a failure here is only
            // logged.
            this.panel.gameTick();
        } catch (Throwable t) {
            LOG.log(Level.FINE, "panel rebuild: " + t);
        }
    }

    /**
     * Cached handle on WurmTextPanel's private lines field, looked up on the first in-place
     * repaint.
     */
    private static Field fLines;
}
