/*
 * Shows a per-HUD text window listing the status kept by VigilState, refreshed from the HUD's game
 * tick. install creates one window per HeadsUpDisplay, stores it in a weak map and records that
 * HUD as theHud, which the static say, setOpen and toggle calls act on. tick decides once per
 * character whether to show the window at start, blinks the title while a question is open, and
 * rebuilds the panel at most once a second when the rendered text has changed. A per-character
 * flag file in the working directory remembers a closed window, so the start decision respects it
 * on the next run.
 */
package com.torrodex.client.renderer.gui;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.weldator.vigil.VigilConfig;
import org.weldator.vigil.VigilState;

public final class VigilWindow extends WWindow {

	private static final Logger LOG = Logger.getLogger("WeldatorVigil");
	private static final String KEY = "tiranferthvigil";
	/**
	 * Weak keys let a discarded HUD and its window be collected; install and forHud reach the map
	 * only under the class lock.
	 */
	private static final Map<HeadsUpDisplay, VigilWindow> WINDOWS =
			new WeakHashMap<HeadsUpDisplay, VigilWindow>();
	/**
	 * say, setOpen and toggle only ever target this most recent HUD, while older HUDs still in the
	 * map keep ticking through tick.
	 */
	private static HeadsUpDisplay theHud; // last HUD initialized

	private final WurmTextPanel panel;
	private long lastPaint;
	/**
	 * render always returns at least one line, so the joined text is never empty, and resetting
	 * this to "" makes the next repaint rebuild the panel.
	 */
	private String lastKey = "";
	private String lastTitle = "";
	/**
	 * Counts every HUD tick; only each 6th one goes further in tickOnce.
	 */
	private int tickCount;
	private static Field fLines;     // WurmTextPanel.lines, found by name
	/**
	 * failed and errors are static, so they are shared by all windows, and once failed is set no
	 * HUD's window ticks again in this process.
	 */
	private static boolean failed;   // give up after repeated errors
	private static int errors;

	private VigilWindow() {
		super("Watchman");
		setTitle("Watchman");
		this.resizable = true;
		this.closeable = true;
		panel = new WurmTextPanel(true);
		panel.maxLines = 40;
		setComponent(panel);
		// Places the window 440 pixels left of the right screen edge, clamped at 0, and 20 down,
		// 420 by 190 in size; a screen width of 1920 gives x = 1480.
		setLocation(Math.max(0, SCREEN_WIDTH - 440), 20, 420, 190);
		// registration is done in install() (reflective)
	}

	// ===== closed flag: per char =====

	/** Character name of this HUD, or null if not known yet. */
	private static String charName(HeadsUpDisplay hud) {
		try {
			if (hud == null || hud.getWorld() == null
					|| hud.getWorld().getPlayer() == null) return null;
			String n = hud.getWorld().getPlayer().getPlayerName();
			if (n == null || n.trim().isEmpty()) return null;
			// Every character other than letters, digits, underscore and hyphen becomes '_', so
			// the name can sit in a file name; "x y" becomes "x_y".
			return n.trim().replaceAll("[^A-Za-z0-9_-]", "_");
		} catch (Throwable ignored) {
			// Any failure while reading the player counts as an unknown character.
			return null;
		}
	}

	private static File closedFlag(String name) {
		// The file's existence alone is the flag; its content is never read.
		return new File(System.getProperty("user.dir"),
				KEY + "_closed_" + name + ".flag");
	}

	private static void setClosedFlag(HeadsUpDisplay hud, boolean closed) {
		try {
			String name = charName(hud);
			// Without a known character, no flag is written or removed.
			if (name == null) return;
			File f = closedFlag(name);
			if (closed) {
				// createNewFile leaves an existing file alone, so closing twice does no harm.
				f.createNewFile();
			} else {
				if (f.exists()) f.delete();
			}
		} catch (Throwable t) {
			LOG.log(Level.FINE, "closed flag: " + t);
		}
	}

	@Override
	void closePressed() {
		super.closePressed();
		try {
			// The flag is set first so the next start keeps the window hidden for this character.
			setClosedFlag(owner, true);
			if (owner != null) owner.hideComponent(this);
		} catch (Throwable t) {
			LOG.log(Level.WARNING, "close failed: " + t, t);
		}
	}

	/**
	 * Assigned once in install, right after the window is put in the map.
	 */
	private HeadsUpDisplay owner;    // set at install

	private static synchronized VigilWindow forHud(HeadsUpDisplay hud) {
		return hud == null ? null : WINDOWS.get(hud);
	}

	/** Create/register the window for one HUD instance. By HUD, never reused. */
	public static synchronized void install(HeadsUpDisplay hud)
			throws Exception {
		// A second init of the same HUD returns here, so each HUD gets exactly one window.
		if (hud == null || WINDOWS.containsKey(hud)) return;
		VigilWindow window = new VigilWindow();
		WINDOWS.put(hud, window);
		window.owner = hud;
		theHud = hud;
		// Register for the position save/load via the HUD's
		// savePosManager field, reflectively.
		Field mgr = HeadsUpDisplay.class.getDeclaredField("savePosManager");
		mgr.setAccessible(true);
		Object manager = mgr.get(hud);
		if (manager != null) {
			manager.getClass()
					.getMethod("registerAndRefresh",
							WindowSerializer.class, String.class)
					.invoke(manager, window, KEY);
		}
		LOG.info("watchman window installed");
	}

	public static void say(String msg) {
		try {
			// With no HUD yet the message is dropped; only a failing console call falls back to
			// the log.
			if (theHud != null) theHud.consoleOutput(msg);
		} catch (Throwable t) {
			LOG.info(msg);
		}
	}

	public static void setOpen(boolean open) {
		try {
			VigilWindow window = forHud(theHud);
			if (window == null) return;
			// The flag follows the requested state even when visibility already matches it.
			setClosedFlag(theHud, !open);
			boolean shown = theHud.isComponentEnabled(window);
			if (open && !shown) {
				theHud.showComponent(window);
				// Text may have changed while hidden; clearing lastKey makes the next repaint,
				// which is still limited to one per second, rebuild the panel.
				window.lastKey = ""; // force repaint
			} else if (!open && shown) {
				theHud.hideComponent(window);
			}
		} catch (Throwable t) {
			LOG.log(Level.WARNING, "setOpen failed: " + t, t);
		}
	}

	public static void toggle() {
		try {
			VigilWindow window = forHud(theHud);
			if (window == null) return;
			// Passing the opposite of the current visibility to setOpen also updates the closed
			// flag.
			setOpen(!theHud.isComponentEnabled(window));
		} catch (Throwable t) {
			LOG.log(Level.WARNING, "toggle failed: " + t, t);
		}
	}

	// ===== called from gameTick via the mod's After-hook =====

	public static void tick(HeadsUpDisplay hud) {
		if (failed) return; // safe mode after repeated errors
		VigilWindow window = forHud(hud);
		if (window == null) return;
		try {
			window.tickOnce(hud);
		} catch (Throwable t) {
			// errors is never reset after a successful tick, so 25 failures spread over any time
			// disable the window; only the first five are logged with a stack trace.
			errors++;
			if (errors <= 5) {
				LOG.log(Level.WARNING, "watchman tick error"
						+ " (shown up to 5 times): " + t, t);
			}
			if (errors >= 25) {
				failed = true;
				LOG.warning("watchman window disabled after"
						+ " repeated errors");
			}
		}
	}

	private boolean startDecided;

	private void tickOnce(HeadsUpDisplay hud) throws Exception {
		// The pre-increment lets ticks 6, 12, 18 and so on through.
		if (++tickCount % 6 != 0) return; // only every 6th tick
		if (!startDecided) {
			// Wait until the char is known, then decide start state (once).
			String name = charName(hud);
			// The start decision waits, retried every 6th tick, until a player name exists, since
			// the flag file is per character.
			if (name == null) return;
			startDecided = true;
			// The window is shown at start only when the config allows it and this character has
			// no closed flag; otherwise it stays hidden until opened.
			if (VigilConfig.openAtStart
					&& !closedFlag(name).exists()) {
				hud.showComponent(this);
			}
		}
		// A hidden window skips title and repaint work entirely.
		if (!hud.isComponentEnabled(this)) return;
		long now = System.currentTimeMillis();
		// Blink the header when a Vigil question waits for a click.
		String title = VigilState.vigilOpen()
				&& (now / 1000) % 2 == 0
				? "WATCHMAN - Vigil waiting" : "Watchman";
		if (!title.equals(lastTitle)) {
			lastTitle = title;
			setTitle(title);
		}
		// The title can change between repaints, but the panel is rebuilt at most once per 1000
		// ms.
		if (now - lastPaint < 1000) return;
		lastPaint = now;
		repaint(now);
	}

	private void repaint(long now) {
		List<VigilState.Line> lines = VigilState.render(now);
		StringBuilder viewSb = new StringBuilder();
		for (VigilState.Line line : lines) viewSb.append(line.text).append('\n');
		String newView = viewSb.toString();
		if (newView.equals(lastKey)) return; // unchanged - nothing to do
		lastKey = newView;
		// Old lines are removed before the new ones are added; a failure clearing the field is
		// logged at FINE and adding goes on.
		panel.removeAllLines();
		// Also clear the panel's visible line list via reflection.
		try {
			if (fLines == null) {
				fLines = WurmTextPanel.class.getDeclaredField("lines");
				fLines.setAccessible(true);
			}
			((List<?>) fLines.get(panel)).clear();
		} catch (Throwable t) {
			LOG.log(Level.FINE, "could not clear visible lines: " + t);
		}
		for (VigilState.Line line : lines) {
			panel.addLine(line.text, line.r, line.g, line.b);
		}
		try {
			// Errors here and in the reflective clear are caught locally, so they never count
			// toward the tick error limit.
			panel.gameTick(); // rebuild the panel now
		} catch (Throwable t) {
			LOG.log(Level.FINE, "panel rebuild: " + t);
		}
	}

}
