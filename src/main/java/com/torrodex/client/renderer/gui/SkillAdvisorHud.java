/*
 * Shows a resizable, closable window that lists the per-skill rows supplied by AdvisorState, with
 * one window per HeadsUpDisplay. install must run first. It creates the window, records the HUD as
 * theHud for say, toggle and setOpen, registers the window with the HUD's position saver through
 * reflection, and opens it when AdvisorState.openAtStart is set. tick is called repeatedly with a
 * HUD. On every 12th call, if the window is shown and a second has passed, refresh pulls the title
 * and rows from AdvisorState and merges them into the tree list by skill name. Row adapts one
 * AdvisorState.Row to the list and sorts by numeric keys where they exist.
 */
package com.torrodex.client.renderer.gui;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.weldator.skilladvisor.AdvisorState;

public final class SkillAdvisorHud extends WWindow {

    private static final Logger LOG = Logger.getLogger("WeldatorSkillAdvisor");
    private static final String KEY = "tiranferthskilladvisor";

    /**
     * Weak keys mean the map does not keep a HUD alive. It is read and written only through the
     * synchronized static methods forHud and install.
     */
    private static final Map<HeadsUpDisplay, SkillAdvisorHud> WINDOWS =
            new WeakHashMap<HeadsUpDisplay, SkillAdvisorHud>();
    /**
     * Holds the most recently installed HUD; say, toggle and setOpen act only on this HUD and its
     * window.
     */
    private static HeadsUpDisplay theHud;
    /**
     * Once tick sets this after 25 errors, every later tick returns at once; no shown code clears
     * it.
     */
    private static boolean failed;
    /**
     * Shared by all windows, so errors from any HUD count toward the same limit.
     */
    private static int errors;

    private final WurmTreeList<Row> list;
    /**
     * Mirrors the items added to list, keyed by skill name, so a known skill's row is updated in
     * place instead of being added a second time.
     */
    private final Map<String, Row> rowsByName = new LinkedHashMap<String, Row>();
    private long lastPaint;
    private int lastVersion = -1;
    /**
     * The counter advances on every call, even while the window is hidden, so only one call in
     * twelve reaches the visibility and time checks.
     */
    private int tickCount;          // tick() may run often; the window is refreshed sparsely
    private HeadsUpDisplay owner;
    private String lastTitle = "";

    private SkillAdvisorHud() {
        super("Skill Advisor");
        setTitle("Skill Advisor");
        resizable = true;
        closeable = true;
        // The sample array below has one entry per title returned by columns(), eight in all; the
        // two must stay the same length, or sample[i] throws.
        final String[] cols = AdvisorState.columns();
        final int[] widths = new int[cols.length];
        final String[] sample = {
                "9999.9999", "9999.9999/hr", "99.9h", "9999",
                "99.9h (9.999 to 99)", "99.9h (9.999 to 99)",
                "Improve Long Sword Blade 9999.9999/hr (n=99)",
                "Improve Long Sword Blade 9999.9999/hr (n=99)"
        };
        int total = 0;
        for (int i = 0; i < cols.length; ++i) {
            // Each column gets the wider of its sample text and its title plus 24 pixels, and then
            // 8 pixels of padding.
            widths[i] = Math.max(text.getWidth(sample[i]), text.getWidth(cols[i]) + 24) + 8;
            total += widths[i];
        }
        list = new WurmTreeList<Row>("Skill Advisor treelist", widths, cols);
        list.setKeepAutoSorted(true);
        setComponent(list);
        // The width is the column total plus 30, capped at the larger of 400 and the screen width
        // minus 200; for example, a total of 900 on a 1024-wide screen gives min(930, 824) = 824.
        setLocation(160, 140, Math.min(total + 30, Math.max(400, SCREEN_WIDTH - 200)), 320);
        // Column 1 is "Per hour", and Row.compareTo reverses it, so the fastest-gaining skill is
        // listed first.
        list.setSortOn(1);
    }

    /**
     * Hides through owner rather than theHud, so the window closes on the HUD it was installed
     * for.
     */
    void closePressed() {
        try {
            if (owner != null) {
                owner.hideComponent(this);
            }
        } catch (final Throwable t) {
            LOG.log(Level.WARNING, "close failed: " + t, t);
        }
    }

    private static synchronized SkillAdvisorHud forHud(final HeadsUpDisplay hud) {
        return hud == null ? null : WINDOWS.get(hud);
    }

    /**
     * Does nothing for null or for a HUD that already has a window. The window is mapped before
     * the reflective lookup, so if that lookup throws, later calls for the same HUD still return
     * early.
     */
    public static synchronized void install(final HeadsUpDisplay hud) throws Exception {
        if (hud == null || WINDOWS.containsKey(hud)) {
            return;
        }
        final SkillAdvisorHud w = new SkillAdvisorHud();
        WINDOWS.put(hud, w);
        w.owner = hud;
        theHud = hud;
        // Reads HeadsUpDisplay's declared field savePosManager and calls its
        // registerAndRefresh(WindowSerializer, String) with KEY; this is skipped when the field
        // holds null.
        final Field saveField = HeadsUpDisplay.class.getDeclaredField("savePosManager");
        saveField.setAccessible(true);
        final Object mgr = saveField.get(hud);
        if (mgr != null) {
            mgr.getClass().getMethod("registerAndRefresh", WindowSerializer.class, String.class)
                    .invoke(mgr, w, KEY);
        }
        if (AdvisorState.openAtStart) {
            hud.showComponent(w);
        }
        LOG.info("skill advisor window installed");
    }

    /** Prints a line in the in-game chat console via consoleOutput. */
    public static void say(final String msg) {
        try {
            if (theHud != null) {
                theHud.consoleOutput(msg);
            }
        } catch (final Throwable t) {
            // If the console call throws, the message still reaches the log. When no HUD is
            // installed, nothing is printed anywhere.
            LOG.info(msg);
        }
    }

    public static void toggle() {
        try {
            final SkillAdvisorHud w = forHud(theHud);
            if (w == null) {
                return;
            }
            // A shown window is hidden, and a hidden one is shown; showing also resets lastVersion
            // to -1.
            if (theHud.isComponentEnabled(w)) {
                theHud.hideComponent(w);
            } else {
                theHud.showComponent(w);
                w.lastVersion = -1;
            }
        } catch (final Throwable t) {
            LOG.log(Level.WARNING, "toggle failed: " + t, t);
        }
    }

    public static void setOpen(final boolean open) {
        try {
            final SkillAdvisorHud w = forHud(theHud);
            if (w == null) {
                return;
            }
            final boolean shown = theHud.isComponentEnabled(w);
            // Toggles only when the current state differs, so calling setOpen(true) on an open
            // window changes nothing.
            if (shown != open) {
                toggle();
            }
        } catch (final Throwable t) {
            LOG.log(Level.WARNING, "setOpen failed: " + t, t);
        }
    }

    /** Refreshes the window of the given HUD at most once a second, checking every 12th call. */
    public static void tick(final HeadsUpDisplay hud) {
        if (failed) {
            return;
        }
        final SkillAdvisorHud w = forHud(hud);
        if (w == null) {
            return;
        }
        try {
            if (++w.tickCount % 12 != 0) {
                return;
            }
            if (!hud.isComponentEnabled(w)) {
                return;
            }
            final long now = System.currentTimeMillis();
            // For example, at 60 calls a second the visibility check runs five times a second, but
            // this gate lets only one refresh through each second.
            if (now - w.lastPaint < 1000L) {
                return;
            }
            w.lastPaint = now;
            w.refresh(now);
        } catch (final Throwable t) {
            // Only the first five failures are logged with a stack trace, but every failure counts
            // toward the limit of 25.
            if (++errors <= 5) {
                LOG.log(Level.WARNING, "skill advisor tick error (shown up to 5 times): " + t, t);
            }
            if (errors >= 25) {
                failed = true;            // give up rather than tick a broken window every frame
                LOG.warning("skill advisor window disabled after repeated errors");
            }
        }
    }

    private void refresh(final long now) {
        final String title = AdvisorState.title();
        // The title is set only when its text changes.
        if (!title.equals(lastTitle)) {
            lastTitle = title;
            setTitle(title);
        }
        final List<AdvisorState.Row> data = AdvisorState.rows(now);
        for (final AdvisorState.Row r : data) {
            final Row existing = rowsByName.get(r.name);
            if (existing != null) {
                existing.update(r.cells, r.sortKeys);
            } else {
                final Row nr = new Row(r.name, r.cells, r.sortKeys);
                rowsByName.put(r.name, nr);
                list.addTreeListItem(nr, null);
            }
        }
        // Merging by name never removes rows, so when more rows are held than AdvisorState
        // returned, every item is removed and the list is rebuilt from data.
        if (rowsByName.size() > data.size()) {
            for (final Row it : rowsByName.values()) {
                list.removeTreeListItem(it);
            }
            rowsByName.clear();
            for (final AdvisorState.Row r : data) {
                final Row nr = new Row(r.name, r.cells, r.sortKeys);
                rowsByName.put(r.name, nr);
                list.addTreeListItem(nr, null);
            }
        }
        // Called after every add or update so the list redraws with the new cell texts.
        list.recalcLines();
    }

    /**
     * cells and sortKeys are replaced as whole arrays, each through its own volatile field. The
     * readers copy the reference into a local first, so an update cannot swap an array in the
     * middle of a bounds check.
     */
    private static final class Row extends TreeListItem {
        private final String skillName;
        private volatile String[] cells;
        private volatile Double[] sortKeys;

        Row(final String skillName, final String[] cells, final Double[] sortKeys) {
            this.skillName = skillName;
            this.cells = cells;
            this.sortKeys = sortKeys;
        }

        void update(final String[] cells, final Double[] sortKeys) {
            this.cells = cells;
            this.sortKeys = sortKeys;
        }

        @Override String getName() {
            return skillName;
        }

        @Override String getParameter(final int ind) {
            final String[] c = cells;
            // Returns an empty string for a missing array or an index outside it, so a short cell
            // array shows blank columns and does not throw.
            return c == null || ind < 0 || ind >= c.length ? "" : c[ind];
        }

        /**
         * Returns 0 for items that are not Rows, and compares names without regard to case for a
         * negative sortOn. Otherwise it compares the numeric keys of column sortOn. Columns 6 and
         * 7 carry null keys, so they fall back to a case-insensitive text comparison.
         */
        @Override int compareTo(final TreeListItem ti, final int sortOn) {
            if (!(ti instanceof Row)) {
                return 0;
            }
            final Row o = (Row) ti;
            if (sortOn == -2 || sortOn < 0) {
                return skillName.compareToIgnoreCase(o.skillName);
            }
            final Double[] a = sortKeys;
            final Double[] b = o.sortKeys;
            final Double da = a != null && sortOn < a.length ? a[sortOn] : null;
            final Double db = b != null && sortOn < b.length ? b[sortOn] : null;
            final int cmp;
            if (da != null && db != null) {
                cmp = Double.compare(da, db);
            } else {
                cmp = getParameter(sortOn).compareToIgnoreCase(o.getParameter(sortOn));
            }
            return sortOn == 1 || sortOn == 3 ? -cmp : cmp;   // per-hour and gains columns sort high to low
        }
    }
}
