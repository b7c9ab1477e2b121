/*
 * Saves and restores the place, size and, for watched windows, the open state of HUD windows for
 * each character, driven by repeated calls to tick, which does real work only on every twelfth
 * call. When the world reports a new character name, startSession resets all static state and
 * loads records from that character's layout file, else from the device seed, else from the
 * closest stock windows file. Each working tick collects live windows by key, places each one once
 * per client size, re-checks recent placements, sends configured open commands and now and then
 * writes back windows whose signature changed. The two console methods are called around showing
 * and hiding the console so it keeps its place. All state is static and shared by these paths, and
 * every failure is caught so the client goes on with its own behaviour.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.game.World;
import com.torrodex.client.settings.WindowPosition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.weldator.windowkeeper.Geom;
import org.weldator.windowkeeper.WkConfig;

/**
 * Keeps the place, size and open state of windows per character across
 * sessions, and can run a set of autostart and open commands through the
 * console.
 *
 * Every call catches its faults and falls back to the game's own behaviour;
 * after 20 errors the keeper disables itself.
 */
public final class WindowKeeper {

    private static final String TAG = "[windowkeeper] ";
    private static final String FILE = "windowkeeper-layout.txt";
    /**
     * Matches names such as windows_1920x1080.txt; group 1 is the width and group 2 the height the
     * client wrote that file for.
     */
    private static final Pattern STOCK_FILE = Pattern.compile("windows_(\\d+)x(\\d+)\\.txt");

    /** One stored record. flags are kept without bit 4, which stock files use for the open state. */
    private static final class Rec {
        /**
         * x, y, w, h and flags are taken from the window's position hints; a w or h of zero or
         * below is passed back unchanged when the record is applied.
         */
        int x;
        int y;
        int w;
        int h;
        int flags;
        int open;   /* 1 open at launch, 0 closed at launch, -1 state not watched */
        int refW;   /* client area the record was captured against */
        int refH;
    }

    //<key, record>
    private static final Map<String, Rec> recs = new LinkedHashMap<String, Rec>();
    //<key, last values we saved or read back, to tell our own echoes from changes>
    private static final Map<String, String> applied = new HashMap<String, String>();
    //Components already placed since the last change of client area size.
    private static final Set<Object> handled = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    /**
     * Once set, tick, both console methods and shutdownSave return at once for the rest of the
     * JVM; startSession does not clear it.
     */
    private static boolean failed;
    /**
     * Counts failures caught in tick across all sessions and is never reset, so the limit of 20 is
     * for the whole run.
     */
    private static int errors;
    /**
     * Counts every call to tick; only calls that bring it to a multiple of 12 go on to do work.
     */
    private static int tickCount;
    /**
     * Name of the character whose records are loaded; tick starts a new session whenever the world
     * reports a different name.
     */
    private static String player;
    private static File dir;
    private static File layoutFile;
    //Seed shared by every character on the device, so a character's first
    //session starts from what another left. Lives two levels up from the
    //per-character records.
    private static final String SEED_FILE = "windowkeeper-seed.txt";
    /**
     * Stays null when the records folder has no grandparent, and then no seed is read or written.
     */
    private static File seedFile;
    private static boolean userChanged;     //a known window changed since load
    private static boolean startedFromStock; //this character had no records of its own
    /**
     * True while recs hold changes not yet written; savePass clears it after writeRecs.
     */
    private static boolean dirty;
    /**
     * savePass and shutdownSave do nothing until one apply pass has run, so positions the client
     * set before placement never overwrite the records.
     */
    private static boolean appliedOnce;
    private static boolean hookInstalled;
    private static HeadsUpDisplay lastHud;
    private static int lastW;
    private static int lastH;
    /**
     * Can lie in the future: startSession sets it 3000 ms ahead, which delays the first placement
     * by that much beyond settleMs.
     */
    private static long sizeChangedAt;
    private static long lastSaveAt;
    /**
     * Start of the current session; the autostart delay and the mouse check are both measured from
     * it.
     */
    private static long readyAt;
    /**
     * Stays 0 until the mouse moves after the first reading taken by pollInput.
     */
    private static long lastInputAt;
    /**
     * Integer.MIN_VALUE marks that no mouse position has been read yet this session.
     */
    private static int lastMX = Integer.MIN_VALUE;
    private static int lastMY = Integer.MIN_VALUE;
    private static boolean autostartDone;
    private static boolean autostartWaitLogged;
    /**
     * Set by autostart once its commands are sent; launchPass waits for it and then for
     * launchDelayMs from botReadyAt.
     */
    private static boolean botReady;
    private static long botReadyAt;
    //Lower case names already asked to open this session.
    private static final Set<String> commanded = new HashSet<String>();
    /*Windows just placed: x, y, time of the next check and tries left. If the
    client moves one away from the place we gave it, it is put back.*/
    private static final Map<WindowSerializer, long[]> pending = new IdentityHashMap<WindowSerializer, long[]>();
    /**
     * Key of each pending window for logging and record lookup; removed whenever its pending entry
     * is removed.
     */
    private static final Map<WindowSerializer, String> pendingName = new IdentityHashMap<WindowSerializer, String>();
    //savePosManager and its customers map are private, read by reflection.
    private static Field fSavePos;
    private static Field fCustomers;
    private static Field fRemember;
    private static Field fLX;
    private static Field fLY;
    //The console's place while it was last shown: x, y, width, height, flags.
    //Cleared when the client area changes size or a new session starts.
    private static volatile int[] consoleLast;

    /**
     * Only static members are used; the class is never instantiated.
     */
    private WindowKeeper() {
    }

    private static void log(String msg) {
        System.out.println(TAG + msg);
    }

    /**
     * Looks up a field declared on that exact class, not an inherited one; a missing name throws,
     * which inside startSession reaches tick's catch and counts as an error.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The console among the HUD's components, or null. */
    private static WWindow consoleOf(HeadsUpDisplay hud) {
        // Scans a copy of the component list, so a change to the HUD's list during the scan does
        // not disturb the loop.
        List<WurmComponent> all = new ArrayList<WurmComponent>(hud.getComponents());
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ConsoleComponent) {
                // The cast assumes the console is a WWindow; if it is not, the ClassCastException
                // reaches the caller's catch.
                return (WWindow) all.get(i);
            }
        }
        return null;
    }

    private static void rememberConsole(HeadsUpDisplay hud) {
        try {
            WWindow console = consoleOf(hud);
            // Only a shown console is remembered; a hidden one returns before its hints are read.
            if (console == null || !hud.isComponentEnabled(console)) {
                return;
            }
            WindowPosition p = console.createPositionHints();
            // Sizes of 50 by 20 or smaller are not kept, so a console reported at, for example, 40
            // by 300 leaves the previous value in place.
            if (p.width > 50 && p.height > 20) {
                // Raw flags are stored here and bit value 4 is cleared only when they are
                // restored.
                consoleLast = new int[] {p.x, p.y, p.width, p.height, p.flags};
            }
        } catch (Throwable t) {
        }
    }

    /** Before the console is shown or hidden, while it still has the old place. */
    public static void consoleAboutToToggle(HeadsUpDisplay hud) {
        // When the keeper is off or has failed, console toggling is left entirely to the client.
        if (failed || hud == null || !WkConfig.enabled) {
            return;
        }
        rememberConsole(hud);
    }

    /**
     * After the console is shown or hidden: puts it back at its last remembered
     * place, or at its stored record, and watches that the client leaves it there.
     */
    public static void consoleToggled(HeadsUpDisplay hud) {
        if (failed || hud == null || !WkConfig.enabled) {
            return;
        }
        try {
            WWindow console = consoleOf(hud);
            if (console == null) {
                return;
            }
            // The volatile field is read once, so every value below comes from the same array even
            // if another thread replaces it.
            int[] last = consoleLast;
            if (last != null) {
                // The open bit is cleared from the flags, for example 5 becomes 1, so restoring
                // hints does not carry a stored open state.
                console.restorePositionHints(new WindowPosition(last[0], last[1],
                        last[2], last[3], last[4] & ~4));
            } else {
                Rec r = recs.get("wk:console");
                if (r == null) {
                    return;
                }
                // The stored record is only a fallback, used when no place was remembered since
                // the session began or the client size last changed.
                applyGeometry(console, console, r, hud.getWidth(), hud.getHeight());
            }
            WindowPosition placed = console.createPositionHints();
            // Entry layout is x, y, time of the first check (1000 ms on) and 3 tries; it replaces
            // any earlier entry for the console.
            pending.put(console, new long[] {placed.x, placed.y,
                    System.currentTimeMillis() + 1000L, 3});
            pendingName.put(console, "wk:console");
            log("console toggled: put back at " + placed.x + "," + placed.y
                    + " size " + placed.width + "x" + placed.height);
        } catch (Throwable t) {
            log("console restore failed: " + t);
        }
    }

    public static void tick(HeadsUpDisplay hud) {
        if (failed || hud == null) {
            return;
        }
        try {
            //Work only every 12th tick.
            if (++tickCount % 12 != 0) {
                return;
            }
            // Until the HUD has started and a named player is present, nothing runs, not even
            // startSession, so the previous session's state stays as it was.
            if (!hud.isStarted()) {
                return;
            }
            World world = hud.getWorld();
            String name = world == null ? null : world.getUsername();
            if (name == null || name.length() == 0 || world.getPlayer() == null) {
                return;
            }
            int w = hud.getWidth();
            int h = hud.getHeight();
            long now = System.currentTimeMillis();

            if (!name.equals(player)) {
                startSession(hud, name, w, h, now);
            }
            // Kept for shutdownSave, which has no HUD of its own to work with.
            lastHud = hud;
            // Mouse polling and autostart run even when WkConfig.enabled is off; only placing and
            // saving stop.
            pollInput(hud, now);
            autostart(hud, name, now);
            if (!WkConfig.enabled) {
                return;
            }
            // Below 800 by 500 nothing is placed or saved, and lastW and lastH keep the last
            // usable size, so going back to that same size does not trigger a re-place.
            if (w < 800 || h < 500) {
                return;
            }

            //Every change of size places all windows again once it has settled.
            if (w != lastW || h != lastH) {
                lastW = w;
                lastH = h;
                sizeChangedAt = now;
                handled.clear();
                //The console's last place belongs to the old size.
                consoleLast = null;
                log("client area now " + w + "x" + h + ", will re-place windows");
            }

            // With settleMs at 2000, for example, a size change at time t leads to the first new
            // placement on the first working tick at or after t plus 2000.
            if (now - sizeChangedAt < WkConfig.settleMs) {
                return;
            }

            Map<String, WindowSerializer> live = collect(hud);
            applyPass(hud, live, w, h);
            verifyPass(now);
            launchPass(hud, live, now);
            //The console's place is remembered only while nothing is being verified.
            if (pending.isEmpty()) {
                rememberConsole(hud);
            }
            appliedOnce = true;

            // With saveMs at 30000, for example, savePass runs on the first working tick at least
            // 30 seconds after the previous one.
            if (now - lastSaveAt >= WkConfig.saveMs) {
                lastSaveAt = now;
                savePass(hud, live, w, h);
            }
        } catch (Throwable t) {
            errors++;
            // Only the first five failures are logged with a stack trace, to keep the log short.
            if (errors <= 5) {
                log("error (stock behaviour continues): " + t);
                t.printStackTrace();
            }
            // At the twentieth caught failure the keeper stops for the rest of the JVM.
            if (errors >= 20) {
                failed = true;
                log("disabled after repeated errors");
            }
        }
    }

    //Resets all state and loads the records when a new character shows.
    private static void startSession(HeadsUpDisplay hud, String name, int w, int h, long now) throws Exception {
        // player is set first, so the next tick sees the same name and does not start this session
        // again.
        player = name;
        recs.clear();
        applied.clear();
        handled.clear();
        appliedOnce = false;
        dirty = false;
        autostartDone = false;
        autostartWaitLogged = false;
        botReady = false;
        commanded.clear();
        pending.clear();
        pendingName.clear();
        consoleLast = null;
        // Restarts the autostart clock; autostart waits for autostartDelayMs from here.
        readyAt = now;
        lastInputAt = 0L;
        lastMX = Integer.MIN_VALUE;
        lastMY = Integer.MIN_VALUE;
        // Reflection handles are looked up again each session; a field missing from the client
        // throws out of startSession.
        fSavePos = field(HeadsUpDisplay.class, "savePosManager");
        fCustomers = field(Class.forName("com.torrodex.client.settings.SavePosManager"), "customers");
        fRemember = field(WWindow.class, "rememberOpenStatus");
        fLX = field(HeadsUpDisplay.class, "lastXMouse");
        fLY = field(HeadsUpDisplay.class, "lastYMouse");

        //The records live in the same folder as the client's own window files.
        dir = WurmClientBase.getProfileManager().getWindowPositionsFile(w > 0 ? w : 1920, h > 0 ? h : 1080).getParentFile();
        layoutFile = new File(dir, FILE);
        lastW = w;
        lastH = h;
        // The first placement waits 3000 ms plus settleMs from session start.
        sizeChangedAt = now + 3000L;
        // The first save comes saveFirstMs after the same 3000 ms: with saveFirstMs 5000 and
        // saveMs 30000, lastSaveAt is now minus 22000 and savePass first runs 8000 ms in.
        lastSaveAt = now + 3000L + WkConfig.saveFirstMs - WkConfig.saveMs;

        //The seed sits two levels above the records folder.
        File resFolder = dir.getParentFile();
        // With records in, for example, a/b/windows, resFolder is a/b and the seed goes into a.
        File profilesFolder = resFolder == null ? null : resFolder.getParentFile();
        seedFile = profilesFolder == null ? null : new File(profilesFolder, SEED_FILE);
        userChanged = false;
        startedFromStock = false;
        // Own layout file first, then the device seed, then the stock windows file.
        if (layoutFile.exists()) {
            loadRecs(layoutFile);
            log("loaded " + recs.size() + " window records for " + name + " from " + layoutFile.getName());
        } else if (seedFile != null && seedFile.exists()) {
            //A new character takes the layout of the device seed.
            loadRecs(seedFile);
            // Set so the character's own layout file is written on the first save, even if no
            // window changes.
            dirty = true; //so its own records are written
            log("new character " + name + ": adopted " + recs.size()
                    + " windows from the device seed " + seedFile.getName());
        } else {
            //Nothing of our own yet: start from the client's stock window file.
            startedFromStock = true;
            // Sets startedFromStock so the first real change this character makes can create the
            // device seed in savePass.
            seedFromStock(w, h);
        }
        // The shutdown hook is added once per JVM, not once per session, and saves for whichever
        // HUD was seen last.
        if (!hookInstalled) {
            hookInstalled = true;
            //Save once more when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread("windowkeeper-save") {
                @Override
                public void run() {
                    WindowKeeper.shutdownSave();
                }
            });
        }
        log("session for " + name + " at " + w + "x" + h + ", tolerance " + WkConfig.tolerance + " px");
    }

    /**
     * Reads WWindow's rememberOpenStatus through reflection; any failure, including a null handle
     * before the first session, counts as not remembered.
     */
    private static boolean remembered(Object w) {
        try {
            return w instanceof WWindow && fRemember.getBoolean(w);
        } catch (Throwable t) {
            return false;
        }
    }

    //Whether the open state of a window is watched: remembered windows,
    //non-stock windows, wurmbot_ keys, configured keys and the console.
    private static boolean manage(WurmComponent c, String key) {
        // Any one condition is enough; classes outside the com.torrodex. packages always have
        // their open state watched.
        return remembered(c)
                || WkConfig.manageAll
                || !c.getClass().getName().startsWith("com.torrodex.")
                || key.toLowerCase(Locale.ROOT).startsWith("wurmbot_")
                || WkConfig.matches(WkConfig.manageOpen, key)
                || key.equals("wk:console");
    }

    /**
     * True only for a non-empty all-digit string: "12" is true, "a1" and "" are false.
     */
    private static boolean digits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return s.length() > 0;
    }

    /**
     * Live windows by key: those registered with the SavePosManager, plus the
     * console and non-stock windows under a "wk:" key.
     */
    private static Map<String, WindowSerializer> collect(HeadsUpDisplay hud) throws Exception {
        // Insertion order is kept: windows registered with the SavePosManager come first, then the
        // extra HUD windows in component order.
        Map<String, WindowSerializer> live = new LinkedHashMap<String, WindowSerializer>();
        // With no SavePosManager present only the HUD scan below fills the map.
        Object spm = fSavePos.get(hud);
        if (spm != null) {
            @SuppressWarnings("unchecked")
            Map<WindowSerializer, String> customers = (Map<WindowSerializer, String>) fCustomers.get(spm);
            List<Map.Entry<WindowSerializer, String>> snap;
            // The customers map is copied while holding its lock and then iterated outside it, so
            // the loop never runs over the live map.
            synchronized (customers) {
                snap = new ArrayList<Map.Entry<WindowSerializer, String>>(customers.entrySet());
            }
            for (Map.Entry<WindowSerializer, String> e : snap) {
                String key = e.getValue();
                // Null keys, all-digit keys and keys matching the ignore setting are never
                // managed.
                if (key == null || digits(key) || WkConfig.matches(WkConfig.ignore, key)) {
                    continue;
                }
                live.put(key, e.getKey());
            }
        }
        List<WurmComponent> comps = new ArrayList<WurmComponent>(hud.getComponents());
        for (int i = 0; i < comps.size(); i++) {
            WurmComponent c = comps.get(i);
            // Only components that are both a WWindow and a WindowSerializer can be placed.
            if (!(c instanceof WWindow) || !(c instanceof WindowSerializer)) {
                continue;
            }
            // A window already listed under its SavePosManager key is not added a second time
            // under a wk: key.
            if (live.containsValue(c)) {
                continue;
            }
            String key;
            if (c instanceof ConsoleComponent) {
                key = "wk:console";
            } else if (c.getClass().getName().startsWith("com.torrodex.")) {
                continue;
            } else {
                // The key joins the class's simple name and the window's title, for example
                // wk:Foo:Bar for a class Foo titled Bar.
                key = "wk:" + c.getClass().getSimpleName() + ":" + ((WWindow) c).getTitle();
            }
            if (WkConfig.matches(WkConfig.ignore, key)) {
                continue;
            }
            live.put(key, (WindowSerializer) c);
        }
        return live;
    }

    /**
     * Applies open state and geometry from the records to every window not yet
     * handled, and queues each placed window for verification.
     */
    private static void applyPass(HeadsUpDisplay hud, Map<String, WindowSerializer> live, int w, int h) {
        for (Map.Entry<String, WindowSerializer> e : live.entrySet()) {
            WindowSerializer ser = e.getValue();
            // handled is an identity set, so a window object is placed only once per client size,
            // while a recreated window with the same key counts as new.
            if (handled.contains(ser)) {
                continue;
            }
            handled.add(ser);
            String key = e.getKey();
            Rec r = recs.get(key);
            // A serializer that is not a component gets geometry only; applyOpen returns at once
            // when c is null.
            WurmComponent c = ser instanceof WurmComponent ? (WurmComponent) ser : null;
            try {
                // Open state is applied even for keys without a record, so open-at-launch windows
                // open on their first pass.
                applyOpen(hud, c, key, r);
                if (r != null) {
                    applyGeometry(ser, c, r, w, h);
                    // The signature is taken after placing, so savePass finds no change until the
                    // user or the client moves the window.
                    String sig = signature(hud, ser, c, key);
                    //An unwatched open state stays unwatched.
                    if (r.open < 0) {
                        // Keeps the open state unwatched on save: "10 20 300 200 3 1" becomes "10
                        // 20 300 200 3 -1".
                        sig = sig.substring(0, sig.lastIndexOf(' ') + 1) + "-1";
                    }
                    applied.put(key, sig);
                    WindowPosition pos = ser.createPositionHints();
                    String lk = key.toLowerCase(Locale.ROOT);
                    // Only a few keys are logged when placed, to keep the log short.
                    if (lk.equals("wk:console") || lk.startsWith("wurmbot_") || lk.startsWith("weldator")
                            || lk.equals("character") || lk.equals("creation")) {
                        log("placed " + key + " at " + pos.x + "," + pos.y
                                + " size " + pos.width + "x" + pos.height
                                + " open=" + (c != null && hud.isComponentEnabled(c)));
                    }
                    // Each placed window gets 2 tries, the first check due 1500 ms later.
                    pending.put(ser, new long[] {pos.x, pos.y,
                            System.currentTimeMillis() + 1500L, 2});
                    pendingName.put(ser, key);
                }
            } catch (Throwable t) {
                log("could not place " + key + ": " + t);
            }
        }
    }

    /**
     * Checks placed windows once their time is due; a window the client moved
     * away from our place is put back until its tries run out. The record is
     * not changed.
     */
    private static void verifyPass(long now) {
        if (pending.isEmpty()) {
            return;
        }
        // The keys are copied because the loop removes entries from pending.
        List<WindowSerializer> ours = new ArrayList<WindowSerializer>(pending.keySet());
        for (int i = 0; i < ours.size(); i++) {
            WindowSerializer ser = ours.get(i);
            long[] e = pending.get(ser);
            // Entries not yet due are skipped and checked again on a later tick.
            if (e == null || now < e[2]) {
                continue;
            }
            String key = pendingName.get(ser);
            Rec r = key == null ? null : recs.get(key);
            try {
                WindowPosition pos = ser.createPositionHints();
                // Drift of up to 2 px is accepted: a window placed at x 100 and found at 102
                // passes, while one found at 103 is put back.
                if (r != null && (Math.abs(pos.x - e[0]) > 2 || Math.abs(pos.y - e[1]) > 2)) {
                    log(key + " was moved by the client to " + pos.x + "," + pos.y
                            + " after placement; putting it back at "
                            + e[0] + "," + e[1]);
                    // Only x and y are restored; the window keeps its current size and flags, with
                    // bit value 4 cleared.
                    ser.restorePositionHints(new WindowPosition((int) e[0], (int) e[1],
                            pos.width, pos.height, pos.flags & ~4));
                    // Each put-back uses one try and sets the next check 1500 ms later; with no
                    // tries left the window is dropped from watch wherever it ended up.
                    e[3] -= 1;
                    e[2] = now + 1500L;
                    if (e[3] <= 0) {
                        pending.remove(ser);
                    }
                } else {
                    pending.remove(ser);
                }
            } catch (Throwable t) {
                // A window whose hints cannot be read is dropped from the watch list.
                pending.remove(ser);
            }
            // pendingName is cleared in step with pending, so the two maps always hold the same
            // windows.
            if (!pending.containsKey(ser)) {
                pendingName.remove(ser);
            }
        }
    }

    /**
     * Once autostart has run and the launch delay has passed, sends each open
     * command once per session, for windows that are configured to open at
     * launch or were open by their record, unless already open.
     */
    private static void launchPass(HeadsUpDisplay hud, Map<String, WindowSerializer> live, long now) {
        // Nothing opens before autostart has run, and then not before launchDelayMs after it.
        if (!botReady || WkConfig.openCommands.isEmpty() || now - botReadyAt < WkConfig.launchDelayMs) {
            return;
        }
        for (Map.Entry<String, String> e : WkConfig.openCommands.entrySet()) {
            String key = e.getKey();
            if (commanded.contains(key)) {
                continue;
            }
            // The key is marked before any checks, so each command is considered only once per
            // session, even when it is not wanted or fails.
            commanded.add(key);
            Rec r = null;
            WindowSerializer ser = null;
            // Keys are compared in lower case; if several records match, the last one in map order
            // wins.
            for (Map.Entry<String, Rec> en : recs.entrySet()) {
                if (en.getKey().toLowerCase(Locale.ROOT).equals(key)) {
                    r = en.getValue();
                }
            }
            for (Map.Entry<String, WindowSerializer> en : live.entrySet()) {
                if (en.getKey().toLowerCase(Locale.ROOT).equals(key)) {
                    ser = en.getValue();
                }
            }
            // A window opens when its key matches openAtLaunch or its record says it was open;
            // unwatched (-1) and closed (0) records do not count.
            boolean wanted = WkConfig.matches(WkConfig.openAtLaunch, key)
                    || (r != null && r.open == 1);
            if (!wanted) {
                continue;
            }
            // A window not found live, or not a component, counts as not open, so its command is
            // sent.
            boolean already = ser instanceof WurmComponent
                    && hud.isComponentEnabled((WurmComponent) ser);
            if (already) {
                log(key + " is already open");
                continue;
            }
            try {
                log("opening " + key + " with: " + e.getValue());
                hud.console.handleInput(e.getValue(), false);
            } catch (Throwable t) {
                log("could not open " + key + ": " + t);
            }
        }
    }

    /**
     * Places a window from its record, fitted to the current client area, with
     * its size capped to that area.
     */
    private static void applyGeometry(WindowSerializer ser, WurmComponent c, Rec r, int w, int h) {
        // The live component's size is used for fitting; the record's size is used only when there
        // is no component, with negatives taken as 0.
        int width = c != null ? c.width : Math.max(r.w, 0);
        int height = c != null ? c.height : Math.max(r.h, 0);
        // Geom.place receives the record's place, the window size, the reference area, the current
        // area and the tolerance; its first two values are used as the new x and y.
        int[] p = Geom.place(r.x, r.y, width, height, r.refW, r.refH, w, h, WkConfig.tolerance);
        // A stored width of 2000 on a 1600 wide area becomes 1600; zero or negative sizes pass
        // through unchanged.
        int outW = r.w > 0 ? Math.min(r.w, w) : r.w;
        int outH = r.h > 0 ? Math.min(r.h, h) : r.h;
        ser.restorePositionHints(new WindowPosition(p[0], p[1], outW, outH,
                r.flags & ~4));
    }

    /** Opens or closes a window to match its record or the open-at-launch setting. */
    private static void applyOpen(HeadsUpDisplay hud, WurmComponent c, String key, Rec r) {
        if (c == null) {
            return;
        }
        //Windows with an open command are opened by launchPass.
        if (WkConfig.openCommands.containsKey(key.toLowerCase(Locale.ROOT))) {
            return;
        }
        //The open state of wurmbot_ windows is never forced.
        if (key.toLowerCase(Locale.ROOT).startsWith("wurmbot_")) {
            return;
        }
        boolean want;
        // openAtLaunch wins over the record and over manage, and can only open a window, never
        // close it.
        if (WkConfig.matches(WkConfig.openAtLaunch, key)) {
            want = true;
        } else if (r == null || r.open < 0 || !manage(c, key)) {
            //Not watched: the state stays as it is.
            return;
        } else {
            want = r.open == 1;
        }
        // The window is toggled only when its state differs, since toggleComponent flips it.
        if (hud.isComponentEnabled(c) != want) {
            hud.toggleComponent(c);
        }
    }

    /** Position, size, flags and open state of one window as one line. */
    private static String signature(HeadsUpDisplay hud, WindowSerializer ser, WurmComponent c, String key) {
        WindowPosition pos = ser.createPositionHints();
        // Windows whose state is not watched get -1, so opening or closing them never counts as a
        // change.
        int open = c != null && manage(c, key) ? (hud.isComponentEnabled(c) ? 1 : 0) : -1;
        // Six space-separated fields, for example "10 20 300 200 3 1", in the order savePass
        // splits them.
        return pos.x + " " + pos.y + " " + pos.width + " " + pos.height + " "
                + (pos.flags & ~4) + " " + open;
    }

    /**
     * Records every window that differs from what was last applied or saved,
     * and writes the layout file when anything changed.
     */
    private static void savePass(HeadsUpDisplay hud, Map<String, WindowSerializer> live, int w, int h) {
        // The same size floor as tick applies, so a layout seen at a small size is never recorded.
        if (!appliedOnce || w < 800 || h < 500) {
            return;
        }
        for (Map.Entry<String, WindowSerializer> e : live.entrySet()) {
            String key = e.getKey();
            WindowSerializer ser = e.getValue();
            try {
                WurmComponent c = ser instanceof WurmComponent ? (WurmComponent) ser : null;
                String sig = signature(hud, ser, c, key);
                Rec have = recs.get(key);
                //Unchanged since our own write, or a known window not placed yet.
                if (have != null && (sig.equals(applied.get(key)) || !handled.contains(ser))) {
                    continue;
                }
                String[] f = sig.split(" ");
                Rec n = new Rec();
                n.x = Integer.parseInt(f[0]);
                n.y = Integer.parseInt(f[1]);
                n.w = Integer.parseInt(f[2]);
                n.h = Integer.parseInt(f[3]);
                n.flags = Integer.parseInt(f[4]);
                n.open = Integer.parseInt(f[5]);
                // The record's reference area is the client size at save time, which applyGeometry
                // later fits against.
                n.refW = w;
                n.refH = h;
                recs.put(key, n);
                applied.put(key, sig);
                dirty = true;
                // Only a change to an existing record counts as a user change; adding new keys
                // does not.
                if (have != null) {
                    userChanged = true;
                }
            } catch (Throwable t) {
                log("could not read " + key + ": " + t);
            }
        }
        if (dirty) {
            writeRecs(layoutFile);
            dirty = false;
            //A character that started from stock files and then changed a known
            //window writes the device seed, once.
            if (startedFromStock && userChanged
                    && seedFile != null && !seedFile.exists()) {
                writeRecs(seedFile);
                log("device seed created from " + player + "'s revised layout: "
                        + seedFile.getName());
            }
        }
    }

    /** Saves the layout once more at JVM exit. */
    private static void shutdownSave() {
        try {
            HeadsUpDisplay hud = lastHud;
            if (hud == null || !appliedOnce || failed || !WkConfig.enabled) {
                return;
            }
            if (lastW < 800 || lastH < 500) {
                return;
            }
            // Runs on the shutdown thread with the last HUD and the last usable size seen by tick.
            savePass(hud, collect(hud), lastW, lastH);
        } catch (Throwable t) {
        }
    }

    private static void writeRecs(File target) {
        // Records are written to a .tmp file next to the target and then moved over it, so an
        // interrupted write does not touch the existing file.
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        Writer out = null;
        try {
            out = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8");
            out.write("# Tir Anferth windowkeeper layout. name<TAB>x y w h flags open(1/0/-1) refW refH\n");
            for (Map.Entry<String, Rec> en : recs.entrySet()) {
                Rec r = en.getValue();
                out.write(en.getKey() + "\t" + r.x + " " + r.y + " " + r.w + " " + r.h + " "
                        + r.flags + " " + r.open + " " + r.refW + " " + r.refH + "\n");
            }
            out.close();
            out = null;
            // If the rename fails, for example because the target exists, the old file is deleted
            // and the rename tried once more.
            if (!tmp.renameTo(target)) {
                if (target.exists() && !target.delete()) {
                    log("could not replace " + target);
                }
                if (!tmp.renameTo(target)) {
                    log("could not write " + target);
                }
            }
            log("layout saved (" + recs.size() + " windows)");
        } catch (IOException ex) {
            log("write failed: " + ex);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Records are added to what recs already holds; a key found again later in the file replaces
     * the earlier one.
     */
    private static void loadRecs(File source) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(source), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                // Blank lines and lines starting with # are skipped.
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                int tab = line.indexOf('\t');
                // Lines with no tab, or with an empty name before it, are skipped.
                if (tab < 1) {
                    continue;
                }
                String[] f = line.substring(tab + 1).trim().split(" ");
                // Lines with fewer than eight numbers are skipped; extra fields are ignored.
                if (f.length < 8) {
                    continue;
                }
                Rec n = new Rec();
                n.x = Integer.parseInt(f[0]);
                n.y = Integer.parseInt(f[1]);
                n.w = Integer.parseInt(f[2]);
                n.h = Integer.parseInt(f[3]);
                n.flags = Integer.parseInt(f[4]);
                n.open = Integer.parseInt(f[5]);
                n.refW = Integer.parseInt(f[6]);
                n.refH = Integer.parseInt(f[7]);
                recs.put(line.substring(0, tab), n);
            }
        } catch (Throwable t) {
            log("could not read " + source + ": " + t);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    //Adopts the records of the stock windows_WxH.txt closest to the given size,
    //the newest one on a tie. Numeric keys are skipped.
    private static void seedFromStock(int w, int h) {
        // A folder that cannot be listed leaves recs empty.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        File best = null;
        long bestGap = Long.MAX_VALUE;
        int bestW = 0;
        int bestH = 0;
        for (int i = 0; i < files.length; i++) {
            Matcher m = STOCK_FILE.matcher(files[i].getName());
            if (!m.matches()) {
                continue;
            }
            int fw = Integer.parseInt(m.group(1));
            int fh = Integer.parseInt(m.group(2));
            // For a 1920x1080 area, windows_1920x1080.txt has gap 0 and windows_1600x900.txt has
            // gap 320 plus 180, that is 500.
            long gap = Math.abs(fw - w) + Math.abs(fh - h);
            // Stock files written for areas under 800 by 500 are never adopted, matching the floor
            // used for placing and saving.
            if (fw < 800 || fh < 500) {
                continue;
            }
            // Among equal gaps the file modified last wins.
            if (best == null || gap < bestGap
                    || (gap == bestGap && files[i].lastModified() > best.lastModified())) {
                best = files[i];
                bestGap = gap;
                bestW = fw;
                bestH = fh;
            }
        }
        if (best == null) {
            return;
        }
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(best), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                // Stock lines are name=values; a line with no = or an empty name is skipped.
                int eq = line.indexOf('=');
                if (eq < 1) {
                    continue;
                }
                String key = line.substring(0, eq);
                // Numeric keys are skipped, as collect also skips them.
                if (digits(key)) {
                    continue;
                }
                String[] f = line.substring(eq + 1).trim().split(" ");
                // At least five numbers are needed: x, y, width, height and flags.
                if (f.length < 5) {
                    continue;
                }
                Rec n = new Rec();
                n.x = Integer.parseInt(f[0]);
                n.y = Integer.parseInt(f[1]);
                n.w = Integer.parseInt(f[2]);
                n.h = Integer.parseInt(f[3]);
                int flags = Integer.parseInt(f[4]);
                // Flags 6 give stored flags 2 and open 1; flags 2 give stored flags 2 and open -1,
                // so a closed stock window is left unwatched rather than closed.
                n.flags = flags & ~4;
                n.open = (flags & 4) != 0 ? 1 : -1;
                // The stock file's own size becomes the reference area for fitting.
                n.refW = bestW;
                n.refH = bestH;
                recs.put(key, n);
            }
            // Set even if no line was adopted, so the character's own layout file is written on
            // the first save.
            dirty = true;
            log("first run: adopted " + recs.size() + " windows from " + best.getName());
        } catch (Throwable t) {
            log("could not seed from " + best + ": " + t);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /** Notes the time of the last mouse movement over the HUD. */
    private static void pollInput(HeadsUpDisplay hud, long now) throws Exception {
        // Reads the HUD's last mouse position through reflection; a failure here reaches tick's
        // catch.
        int mx = fLX.getInt(hud);
        int my = fLY.getInt(hud);
        // The first reading only sets the baseline, so the position found at session start never
        // counts as movement.
        if (lastMX == Integer.MIN_VALUE) {
            lastMX = mx;
            lastMY = my;
            return;
        }
        if (mx != lastMX || my != lastMY) {
            lastMX = mx;
            lastMY = my;
            lastInputAt = now;
        }
    }

    /**
     * Qualifies the character, waits for the delay and, if required, recent
     * mouse movement, then sends each autostart line through the console.
     */
    private static void autostart(HeadsUpDisplay hud, String name, long now) {
        if (autostartDone || WkConfig.autostartCommands.isEmpty()) {
            return;
        }
        // A character not listed ends autostart for the session, and since botReady stays false
        // launchPass never sends open commands either.
        if (!WkConfig.matches(WkConfig.autostartCharacters, name)) {
            autostartDone = true;
            log("autostart: " + name + " is not in autostart.characters, nothing started");
            return;
        }
        if (now - readyAt < WkConfig.autostartDelayMs) {
            return;
        }
        // With the check on, the mouse must have moved after session start and within the last 60
        // seconds: movement 70 seconds ago keeps it waiting.
        if (WkConfig.autostartRequireInput
                && (lastInputAt <= readyAt || now - lastInputAt > 60000L)) {
            if (!autostartWaitLogged) {
                autostartWaitLogged = true;
                log("autostart: waiting for you to use the mouse before starting");
            }
            return;
        }
        // Marked done before sending, so a failing command is not retried on later ticks; each
        // command gets its own catch so the rest are still sent.
        autostartDone = true;
        botReady = true;
        botReadyAt = now;
        for (String cmd : WkConfig.autostartCommands) {
            try {
                log("autostart: " + cmd);
                hud.console.handleInput(cmd, false);
            } catch (Throwable t) {
                log("autostart command failed (" + cmd + "): " + t);
            }
        }
    }
}
