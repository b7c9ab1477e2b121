/*
 * Gathers combat facts from three sources and keeps them in shared static state: binary channel
 * messages, periodic vanilla readings and local chat lines. From that state it builds coloured
 * text lines for an overlay to draw. Every public entry point is synchronized on the class, so
 * parsing, chat inference, vanilla updates and rendering never interleave. Channel hits and chat
 * inferences both go through record. It opens a fight on the first event, updates the per-side
 * tallies and keeps the newest hits. A fight closes either on a channel end message or from
 * vanilla readings once events go idle, and each path writes a summary to lastFight.
 */
package org.weldator.combat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gotti.wurmunlimited.modcomm.PacketReader;

/**
 * Live combat state and the pre-rendered readout lines. Data comes from:
 *  1. the modcomm combat channel - full detail, own-side truth
 *  2. vanilla combat data via {@link #vanilla} - own health/stamina and target
 *  3. local chat observation via {@link #onChatLine} - inferred hits only
 */
public final class CombatState {

	private static final Logger LOG = Logger.getLogger("WeldatorCombat");

	/** A prepared line: pre-built colours, the overlay only draws. */
	public static final class Line {
		/**
		 * Colour components are copied from the palette arrays below, so each lies in 0..1.
		 */
		public final String text;
		public final float r, g, b;

		Line(final String text, final float r, final float g, final float b) {
			this.text = text;
			this.r = r;
			this.g = g;
			this.b = b;
		}
	}

	/** A hit as carried by the channel or inferred from chat. */
	private static final class Hit {
		boolean out;          // true = you hit them
		String other = "";
		String loc = "";
		/**
		 * A wound of 255 renders as an empty string through name(). A result of 0 or 1 counts as a
		 * landed hit, and band 0 means no strength word is shown.
		 */
		int wound = 255, result, band;
		float dmg = -1f;      // real damage from channel, -1 = unknown
	}

	private static final class Wound {
		String loc;
		int type, sev;
		boolean bleed;
	}

	private static final class Armour {
		String loc;
		int covered, cls, quality;
	}

	/**
	 * Each table is indexed by a wire or inferred byte, and name() turns an index past the end
	 * into "#n".
	 */
	private static final String[] WOUND =
		{ "crush", "slash", "pierce", "bite", "burn", "poison", "infection",
		  "water", "cold", "internal", "acid" };
	private static final String[] SEV =
		{ "", "light", "moderate", "serious", "severe", "critical" };
	private static final String[] RESULT =
		{ "hit", "CRITICAL hit", "miss", "parried", "dodged", "blocked", "shield", "absorbed" };
	private static final String[] DMGBAND =
		{ "", "grazing", "light", "solid", "heavy", "crushing" };
	private static final String[] STYLE =
		{ "normal", "aggressive", "defensive" };
	private static final String[] ARMCLASS =
		{ "none", "cloth", "leather", "studded", "chain", "plate", "other" };
	private static final String[] ARMQ =
		{ "?", "poor", "fair", "good", "very good", "superb" };
	private static final String[] END =
		{ "ended", "won", "lost", "fled" };

	// ---- channel facts ----
	private static boolean channelSeen;
	/**
	 * render treats the channel as live only for 4000 ms after this stamp.
	 */
	private static long lastStatusAt;
	/**
	 * -1 means unknown; channel values are fractions in 0..1.
	 */
	private static double ownDamage = -1;
	private static double ownStamina = -1;
	private static int style, footing, swingNext, swingFull;
	private static int special;
	/**
	 * 99 lies outside -2..2, so render shows no rating line until a status message sets a real
	 * one.
	 */
	private static int targetBand, rating = 99;
	private static double dist;
	private static long targetId;
	private static String targetName = "";
	private static boolean targetPlayer;
	private static final List<Wound> wounds = new ArrayList<>();
	private static final List<Armour> armour = new ArrayList<>();
	/**
	 * Separates "no wound list received yet" (section hidden) from "an empty list received" (shown
	 * as "Wounds: none").
	 */
	private static boolean woundsKnown;

	// ---- vanilla facts ----
	private static double vDamage = -1;
	private static double vStamina = -1;
	private static double vTargetHealth = -1;
	private static String vTargetName = "";
	private static boolean vFighting;

	// ---- fight tracking ----
	private static boolean fighting;
	private static long fightStart;
	private static long lastEventAt;
	/**
	 * While this is under 5 s old, onChatLine ignores chat so hits are not counted twice.
	 */
	private static long lastChannelHitAt;
	private static int dHits, dMiss, dCrit, tHits, tMiss, tCrit;
	private static double dDmg, tDmg;
	/**
	 * Newest first, capped at 40 entries by record.
	 */
	private static final LinkedList<Hit> hits = new LinkedList<>();
	private static String lastFight = "";
	/**
	 * Armed means the next drop below the threshold may fire the alert; see lowHealthCrossed.
	 */
	private static boolean lowArmed = true;
	private static boolean lowFired;

	private CombatState() {
	}

	// ===================================================================
	// Channel handling
	// ===================================================================

	public static synchronized boolean handle(final ByteBuffer data) {
		// Returns true only for version 1 with a known type parsed to the end. Read errors and
		// runtime errors are logged and give false.
		try {
			final PacketReader r = new PacketReader(data);
			final int version = r.readUnsignedByte();
			if (version != 1) {
				LOG.fine("combat packet version " + version + " ignored");
				return false;
			}
			final int type = r.readUnsignedByte();
			final long now = System.currentTimeMillis();
			switch (type) {
				case 1: status(r, now); break;
				case 2: hit(r, now); break;
				case 3: wounds(r); break;
				case 4: armour(r); break;
				case 5: end(r, now); break;
				default:
					LOG.fine("unknown combat type " + type + " ignored");
					return false;
			}
			// Set only after a successful dispatch, so an unknown version or type never makes
			// status() report "delivering".
			channelSeen = true;
			return true;
		} catch (final IOException e) {
			LOG.log(Level.WARNING, "bad combat message ignored: " + e);
		} catch (final RuntimeException e) {
			LOG.log(Level.WARNING, "bad combat message ignored: " + e, e);
		}
		return false;
	}

	private static void status(final PacketReader r, final long now) throws IOException {
		// Unsigned 16-bit fraction: 32768 gives about 0.5.
		ownDamage = r.readUnsignedShort() / 65535.0;
		ownStamina = r.readUnsignedShort() / 65535.0;
		// Read and dropped so the fields after it stay aligned.
		r.readUnsignedByte(); // unused
		style = r.readUnsignedByte();
		footing = r.readUnsignedByte();
		// Sent in tenths of a tile: 25 becomes 2.5.
		dist = r.readUnsignedByte() / 10.0;
		swingNext = r.readUnsignedShort();
		swingFull = r.readUnsignedShort();
		special = r.readUnsignedShort();
		targetId = r.readLong();
		targetName = r.readUTF();
		targetPlayer = r.readBoolean();
		targetBand = clamp(r.readUnsignedByte(), 0, 5);
		// Signed byte, so negative ratings survive; render shows only -2..2.
		rating = r.readByte();
		lastStatusAt = now;
		// A status message alone is enough to open a fight.
		beginFightIfNeeded(now);
		lastEventAt = now;
	}

	private static void hit(final PacketReader r, final long now) throws IOException {
		final Hit h = new Hit();
		// 0 means you struck them; any other value is an incoming hit.
		h.out = r.readUnsignedByte() == 0;
		h.other = r.readUTF();
		h.loc = r.readUTF();
		h.wound = r.readUnsignedByte();
		h.result = r.readUnsignedByte();
		h.band = r.readUnsignedByte();
		h.dmg = r.readFloat();
		// This stamp suppresses chat inference for the next 5 s.
		lastChannelHitAt = now;
		record(h, now);
	}

	private static void wounds(final PacketReader r) throws IOException {
		final int n = r.readUnsignedByte();
		final List<Wound> fresh = new ArrayList<>();
		// Entries past 64 are left unread.
		for (int i = 0; i < n && i < 64; i++) { //sanity caps
			final Wound w = new Wound();
			w.loc = r.readUTF();
			w.type = r.readUnsignedByte();
			w.sev = r.readUnsignedByte();
			w.bleed = r.readUnsignedByte() != 0;
			fresh.add(w);
		}
		// The old list is replaced only after the whole new list has been read, so a read error
		// midway leaves the previous wounds in place.
		wounds.clear();
		wounds.addAll(fresh);
		woundsKnown = true;
	}

	private static void armour(final PacketReader r) throws IOException {
		final int n = r.readUnsignedByte();
		final List<Armour> fresh = new ArrayList<>();
		for (int i = 0; i < n && i < 32; i++) {
			final Armour a = new Armour();
			a.loc = r.readUTF();
			a.covered = r.readUnsignedByte();
			a.cls = r.readUnsignedByte();
			a.quality = r.readUnsignedByte();
			fresh.add(a);
		}
		// As with wounds, the list is swapped only after a full read; an empty list hides the
		// ARMOUR section.
		armour.clear();
		armour.addAll(fresh);
	}

	private static void end(final PacketReader r, final long now) throws IOException {
		final int dur = r.readInt();
		final int rounds = r.readUnsignedShort();
		final float dealt = r.readFloat();
		final float taken = r.readFloat();
		final int how = r.readUnsignedByte();
		// The outcome byte is clamped, so 7 shows as "fled". Hit counts come from the local
		// tallies, while damage totals come from the message.
		lastFight = "Last fight: " + END[clamp(how, 0, 3)]
			+ ", " + secs(dur) + ", " + rounds + " rounds"
			+ ", dealt " + fmt(dealt) + " (" + dHits + " hits)"
			+ ", taken " + fmt(taken) + " (" + tHits + " hits)";
		// The tallies are kept, so THIS FIGHT keeps showing them until the next fight starts.
		fighting = false;
		lastEventAt = now;
	}

	// ===================================================================
	// Chat inference
	// ===================================================================

	private static final Pattern HIT_SHAPE = Pattern.compile(
		".*\\bin the (.+?) and \\w+s? it\\.\\s*$", Pattern.CASE_INSENSITIVE);
	/**
	 * Maps to band 1..3 in onChatLine.
	 */
	private static final Pattern STRENGTH = Pattern.compile(
		"\\b(very lightly|lightly|hard)\\b", Pattern.CASE_INSENSITIVE);
	/**
	 * Whole-line match for incoming attacks that you evade or that your armour deflects.
	 */
	private static final Pattern TAKEN_DEF = Pattern.compile(
		"^(?:you barely evade\\b.*|the attack .*glances off your armour\\.?)\\s*$",
		Pattern.CASE_INSENSITIVE);
	private static final Pattern YOU_WORD = Pattern.compile(
		"\\b(?:you|your)\\b", Pattern.CASE_INSENSITIVE);
	/**
	 * Strips a leading clock stamp such as "[12:03:45] ".
	 */
	private static final Pattern TS = Pattern.compile("^\\[\\d{1,2}:\\d{2}:\\d{2}\\]\\s*");

	/** Inferred events for the local log only. Skipped while the channel recently delivered hits. */
	public static synchronized void onChatLine(final String raw) {
		try {
			if (raw == null) {
				return;
			}
			// Recent channel hits already count your side exactly.
			if (System.currentTimeMillis() - lastChannelHitAt < 5_000) {
				return; //channel is providing own-side truth
			}
			String line = TS.matcher(raw.trim()).replaceFirst("");
			if (line.length() == 0) {
				return;
			}
			final Hit h = new Hit();
			final String low = line.toLowerCase(Locale.ROOT);
			// A line starting with "you " is your own action; any other line that mentions you or
			// your is treated as incoming.
			final boolean you = low.startsWith("you ");
			if (!you && !YOU_WORD.matcher(line).find()) {
				return; //someone else's fight
			}
			final Matcher shape = HIT_SHAPE.matcher(line);
			// Checked before the hit shape. Result 4 counts as avoided in record and renders as
			// "dodged".
			if (TAKEN_DEF.matcher(line).matches()) {
				h.out = false;
				h.result = 4; //defence (evade/armour deflect lines)
			} else if (shape.matches()) {
				h.out = you;
				h.loc = shape.group(1);
				h.result = low.contains("critical") ? 1 : 0;
				final Matcher str = STRENGTH.matcher(line);
				if (str.find()) {
					final String s = str.group(1).toLowerCase(Locale.ROOT);
					// "very lightly" gives 1 (grazing), "lightly" gives 2 (light) and "hard" gives
					// 3 (solid). dmg stays -1, so render shows the band word instead of a number.
					h.band = s.equals("very lightly") ? 1 : (s.equals("lightly") ? 2 : 3);
				}
			} else if (low.matches(".*\\bmiss(?:es|ed)?\\b.*")) {
				h.out = you;
				h.result = 2;
			} else {
				return;
			}
			record(h, System.currentTimeMillis());
		} catch (final RuntimeException e) {
			LOG.log(Level.FINE, "chat line ignored: " + e);
		}
	}

	// ===================================================================
	// Fight tracking, shared by every source
	// ===================================================================

	private static void beginFightIfNeeded(final long now) {
		// Tallies and recent hits reset only on the change to fighting. Events inside a running
		// fight accumulate, and lastFight from the previous fight stays.
		if (!fighting) {
			fighting = true;
			fightStart = now;
			tCrit = tMiss = tHits = dCrit = dMiss = dHits = 0;
			tDmg = dDmg = 0;
			hits.clear();
		}
	}

	private static void record(final Hit h, final long now) {
		beginFightIfNeeded(now);
		lastEventAt = now;
		// Only results 0 and 1 are hits. Parried, blocked, absorbed and the rest all count as
		// missed or avoided.
		final boolean landed = h.result == 0 || h.result == 1;
		final boolean crit = h.result == 1;
		if (h.out) {
			if (landed) {
				dHits++;
				// Chat hits carry -1 and add nothing, so damage totals reflect channel hits only.
				if (h.dmg > 0) {
					dDmg += h.dmg;
				}
			} else {
				dMiss++;
			}
			if (crit) {
				dCrit++;
			}
		} else {
			if (landed) {
				tHits++;
				if (h.dmg > 0) {
					tDmg += h.dmg;
				}
			} else {
				tMiss++;
			}
			if (crit) {
				tCrit++;
			}
		}
		hits.addFirst(h);
		// Oldest entries drop off the tail so the list never exceeds 40.
		while (hits.size() > 40) {
			hits.removeLast();
		}
	}

	// ===================================================================
	// Vanilla data
	// ===================================================================

	public static synchronized void vanilla(final double damage, final double stamina,
		final String targetName, final double targetHealth, final boolean fighting,
		final long now) {
		vDamage = damage;
		vStamina = stamina;
		vTargetName = targetName == null ? "" : targetName;
		vTargetHealth = targetHealth;
		vFighting = fighting;
		// Start a fight when vanilla reports one.
		if (vFighting && !CombatState.fighting) {
			beginFightIfNeeded(now);
			lastEventAt = now;
		}
		// When vanilla says not fighting, the fight ends after fightIdleMs with no events. The
		// second branch uses three times that idle period and applies even while vanilla still
		// says fighting.
		if (CombatState.fighting && !vFighting
			&& now - lastEventAt > CombatConfig.fightIdleMs) {
			finishFight(now);
		} else if (CombatState.fighting && now - lastEventAt > CombatConfig.fightIdleMs * 3L) {
			finishFight(now);
		}
		// Example with fightIdleMs 10000 at now 50000: lastEventAt becomes at least 45000. Once
		// vanilla stops reporting a fight, the fight ends on the first call after 55000 if no
		// other event arrives. Because of this pull, the three-times branch fires only when calls
		// are more than 2.5 idle periods apart.
		if (vFighting) {
			lastEventAt = Math.max(lastEventAt, now - CombatConfig.fightIdleMs / 2); //drag the end out while vanilla says fighting
		}
	}

	private static void finishFight(final long now) {
		fighting = false;
		// The idle wait before closing is subtracted and the result floored at 0. A fight started
		// at 0 and finished at 25000 with an idle time of 10000 reads 15.0 s.
		final long dur = now - fightStart - CombatConfig.fightIdleMs;
		lastFight = "Last fight: " + secs((int) Math.max(0, dur))
			+ ", dealt " + dHits + " hits" + (dDmg > 0 ? " (" + fmt(dDmg) + ")" : "")
			+ " / " + dMiss + " missed"
			+ ", taken " + tHits + " hits" + (tDmg > 0 ? " (" + fmt(tDmg) + ")" : "")
			+ " / " + tMiss + " avoided";
	}

	public static synchronized boolean isFighting() {
		return fighting;
	}

	public static synchronized boolean hasActivity() {
		return fighting;
	}

	/** Vanilla damage reads 0..100; the channel reads 0..1. Normalise to 0..1. */
	private static double normDamage(final double v) {
		if (v < 0) {
			return -1;
		}
		// Anything above 1.5 is taken as a percentage: 40 gives 0.4, 0.4 stays 0.4 and 150 caps at
		// 1.
		return v > 1.5 ? Math.min(1, v / 100.0) : Math.min(1, v);
	}

	/** Low-health alert: once when crossing the threshold, re-armed on heal. */
	public static synchronized boolean lowHealthCrossed() {
		// Uses the channel value whenever one has ever arrived, unlike render, which needs a
		// recent status.
		final double dmg = ownDamage >= 0 ? ownDamage : normDamage(vDamage);
		if (dmg < 0) {
			return false;
		}
		final double health = 1.0 - dmg;
		final double thr = CombatConfig.lowHealthPercent / 100.0;
		if (health < thr && lowArmed) {
			lowArmed = false;
			return true;
		}
		// Hysteresis: with a 25% threshold the alert fires once below 0.25 and re-arms only above
		// 0.40.
		if (health > thr + 0.15) {
			lowArmed = true;
		}
		return false;
	}

	/** Back to nothing-known. */
	public static synchronized void reset() {
		// Vanilla fields, channelSeen, the armour list and style, footing and distance are left as
		// they are.
		fighting = false;
		lastStatusAt = 0;
		lastChannelHitAt = 0;
		ownDamage = -1;
		ownStamina = -1;
		targetName = "";
		targetBand = 0;
		rating = 99;
		swingFull = 0;
		hits.clear();
		wounds.clear();
		woundsKnown = false;
		lastFight = "";
		dCrit = dMiss = dHits = tCrit = tMiss = tHits = 0;
		dDmg = tDmg = 0;
	}

	/** One line of state. */
	public static synchronized String status() {
		// Diagnostic summary that mixes raw vanilla and channel values without normalising them.
		return "channel " + (channelSeen ? "delivering" : "silent")
			+ ", vanilla damage=" + vDamage + " stamina=" + vStamina
			+ " targetHealth=" + vTargetHealth + " target='" + vTargetName
			+ "' fighting=" + vFighting
			+ ", channel damage=" + ownDamage + " stamina=" + ownStamina
			+ " band=" + targetBand
			+ " rating=" + rating;
	}

	// ===================================================================
	// Rendering
	// ===================================================================

	private static final float[] GREEN = { 0.45f, 1.0f, 0.45f };
	private static final float[] YELLOW = { 1.0f, 0.90f, 0.35f };
	private static final float[] RED = { 1.0f, 0.4f, 0.4f };
	private static final float[] WHITE = { 0.95f, 0.95f, 0.95f };
	private static final float[] GREY = { 0.7f, 0.7f, 0.7f };
	private static final float[] BLUE = { 0.6f, 0.8f, 1.0f };

	private static Line line(final String text, final float[] rgb) {
		return new Line(text, rgb[0], rgb[1], rgb[2]);
	}

	/**
	 * Exactly 0.6 is yellow and exactly 0.3 is red.
	 */
	private static float[] healthColour(final double health) {
		return health > 0.6 ? GREEN : (health > 0.3 ? YELLOW : RED);
	}

	private static String bar(final double frac) {
		final int n = 20;
		// Twenty cells, with the fraction clamped first: 0.475 gives 9.5, which rounds to 10 '='
		// marks.
		final int filled = (int) Math.round(Math.max(0, Math.min(1, frac)) * n);
		final StringBuilder b = new StringBuilder("[");
		for (int i = 0; i < n; i++) {
			b.append(i < filled ? '=' : '-');
		}
		return b.append(']').toString();
	}

	private static String pct(final double frac) {
		// 0.456 gives "46%".
		return Math.round(frac * 100) + "%";
	}

	/** Build the readout for now. Pure strings and colours; the overlay draws only. */
	public static synchronized List<Line> render(final long now) {
		final List<Line> out = new ArrayList<>();
		// Only a status message within 4000 ms counts as a live channel; other message types do
		// not refresh it.
		final boolean haveChannel = channelSeen && now - lastStatusAt < 4_000;
		// own health/stamina: channel, then vanilla, then unknown
		final double dmg = haveChannel && ownDamage >= 0 ? ownDamage : normDamage(vDamage);
		// Uses the same percentage rule as normDamage, but a vanilla percentage is not capped at
		// 1.
		double stam = haveChannel && ownStamina >= 0 ? ownStamina
			: (vStamina < 0 ? -1 : (vStamina > 1.5 ? vStamina / 100.0 : vStamina));

		// The running time is measured from fightStart; when not fighting, the tallies below still
		// show the last fight.
		out.add(line(fighting ? "IN COMBAT  " + secs((int) (now - fightStart)) : "Not in combat",
			fighting ? RED : GREY));

		// OWN CONDITION
		out.add(line("YOU", BLUE));
		if (dmg >= 0) {
			final double health = 1.0 - dmg;
			out.add(line("Health   " + bar(health) + " " + pct(health), healthColour(health)));
		} else {
			out.add(line("Health   unknown", GREY));
		}
		if (stam >= 0) {
			out.add(line("Stamina  " + bar(stam) + " " + pct(stam),
				stam > 0.5 ? GREEN : (stam > 0.2 ? YELLOW : RED)));
		}
		if (haveChannel) {
			out.add(line("Style " + STYLE[clamp(style, 0, 2)]
				+ ", footing " + footing + "%"
				+ ", distance " + String.format(Locale.ROOT, "%.1f", dist) + " tiles", WHITE));
			if (swingFull > 0) {
				// Progress is the elapsed part of the swing: 1500 ms left of 3000 ms fills half
				// the bar and reads "1.5 / 3.0 s".
				final double prog = Math.max(0, Math.min(1, 1.0 - (double) swingNext / swingFull));
				out.add(line("Swing    " + bar(prog) + " "
					+ String.format(Locale.ROOT, "%.1f", swingNext / 1000.0) + " / "
					+ String.format(Locale.ROOT, "%.1f", swingFull / 1000.0) + " s", WHITE));
			}
		}
		// wounds: the body-part view from the channel
		if (woundsKnown) {
			if (wounds.isEmpty()) {
				out.add(line("Wounds: none", GREEN));
			} else {
				out.add(line("Wounds (" + wounds.size() + ")", RED));
				for (final Wound w : wounds) {
					out.add(line("  " + w.loc + ": " + name(WOUND, w.type)
						+ ", " + name(SEV, w.sev) + (w.bleed ? ", BLEEDING" : ""),
						w.sev < 4 && !w.bleed ? YELLOW : RED));
				}
			}
		}
		// CURRENT TARGET
		out.add(line("TARGET", BLUE));
		// A live channel target name wins; otherwise the vanilla name is used, and an empty result
		// means no target.
		final String target = haveChannel && targetName.length() > 0 ? targetName : vTargetName;
		if (target.length() == 0) {
			out.add(line("No target", GREY));
		} else {
			if (haveChannel && targetBand > 0) {
				final String band = CombatConfig.bandNames[clamp(targetBand, 0, 5)];
				// The band maps to an estimated remaining fraction: band 3 gives 0.63 (green) and
				// band 4 gives 0.38 (yellow).
				final double est = 1.0 - (targetBand == 1 ? 0.05 : targetBand == 2 ? 0.17 : targetBand == 3 ? 0.37 : targetBand == 4 ? 0.62 : 0.87);
				out.add(line(target + (targetPlayer ? " (player)" : "") + ": " + band, healthColour(est)));
				out.add(line("         " + bar(est), healthColour(est)));
			} else if (vTargetHealth >= 0) {
				// Values above 1.5 are read as percentages, like vanilla damage.
				final double h = vTargetHealth > 1.5 ? vTargetHealth / 100.0 : vTargetHealth;
				out.add(line(target, healthColour(h)));
				out.add(line("         " + bar(h), healthColour(h)));
			} else {
				out.add(line(target, WHITE));
			}
			// The range check keeps rating + 2 inside 0..4 when indexing ratingPhrases; negative
			// ratings are green.
			if (haveChannel && rating >= -2 && rating <= 2) {
				final float[] rc = rating <= -1 ? GREEN : (rating == 0 ? YELLOW : RED);
				out.add(line("Rating: " + (rating > 0 ? "+" : "") + rating + ", "
					+ CombatConfig.ratingPhrases[rating + 2], rc));
			}
		}
		// THIS FIGHT: running tallies
		out.add(line("THIS FIGHT", BLUE));
		out.add(line("Dealt  " + dHits + " hits, " + dMiss + " missed, " + dCrit + " crit"
			+ (dDmg > 0 ? ", total " + fmt(dDmg) : ""), GREEN));
		out.add(line("Taken  " + tHits + " hits, " + tMiss + " avoided, " + tCrit + " crit"
			+ (tDmg > 0 ? ", total " + fmt(tDmg) : ""), RED));

		// LAST HITS: recent hits of this fight, one line each, newest first.
		out.add(line("LAST HITS", BLUE));
		if (hits.isEmpty()) {
			out.add(line("(nothing yet)", GREY));
		} else {
			int shown = 0;
			for (final Hit h : hits) {
				// Post-increment stops the loop after exactly hitLines entries.
				if (shown++ >= CombatConfig.hitLines) {
					break;
				}
				final String other = h.other.length() > 0 ? h.other : "enemy";
				final String verdict = name(RESULT, h.result);
				final StringBuilder s = new StringBuilder(
					h.out ? "You > " + other : other + " > you")
					.append(": ").append(verdict);
				if (h.loc.length() > 0) {
					s.append(" (").append(h.loc).append(")");
				}
				// Exact damage wins over the strength word, and neither is shown for a miss or a
				// defence.
				if (h.dmg >= 0 && (h.result == 0 || h.result == 1)) {
					s.append(" ").append(fmt(h.dmg));
				} else if (h.band > 0 && (h.result == 0 || h.result == 1)) {
					s.append(" ").append(name(DMGBAND, h.band));
				}
				final float[] c = h.out
					? (h.result <= 1 ? GREEN : GREY)
					: (h.result <= 1 ? RED : GREY);
				out.add(line(s.toString(), c));
			}
		}
		// The summary persists across later fights until reset clears it.
		if (lastFight.length() > 0) {
			out.add(line(lastFight, WHITE));
		}
		// armour: one line, only while we know about it
		if (CombatConfig.showArmour && !armour.isEmpty()) {
			out.add(line("ARMOUR", BLUE));
			final StringBuilder s = new StringBuilder();
			for (final Armour a : armour) {
				if (s.length() > 0) {
					s.append("; ");
				}
				// covered 0 shows "bare"; otherwise class and quality come from their tables.
				s.append(a.loc).append(a.covered == 0 ? " bare"
					: " " + name(ARMCLASS, a.cls) + "/" + name(ARMQ, a.quality));
			}
			out.add(line(s.toString(), GREY));
		}
		return out;
	}

	private static String name(final String[] t, final int i) {
		// 255 renders as empty text, and any other out-of-range index as "#n": name(WOUND, 11)
		// gives "#11".
		return i >= 0 && i < t.length ? t[i] : (i == 255 ? "" : "#" + i);
	}

	private static int clamp(final int v, final int lo, final int hi) {
		return Math.max(lo, Math.min(hi, v));
	}

	private static String fmt(final double v) {
		return String.format(Locale.ROOT, "%.1f", v);
	}

	/**
	 * Formats milliseconds as seconds: 2500 gives "2.5 s".
	 */
	private static String secs(final int ms) {
		return String.format(Locale.ROOT, "%.1f s", ms / 1000.0);
	}
}
