/*
 * Keeps the latest status from the server and turns it into coloured text lines for the window.
 * handle decodes a STATUS packet from the network thread into static volatile fields, demo and
 * reset change the same fields from console commands, and render reads them under the class lock.
 * Once real data is older than STALE_MS, render and vigilOpen treat it as out of date, while demo
 * data never ages. Counts of good and bad packets feed the status command.
 */
package org.weldator.vigil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class VigilState {

	/** Ohne neues Paket gilt der Status nach dieser Zeit (ms) als veraltet. */
	public static final long STALE_MS = 180_000L;
	/**
	 * It is the largest value readUnsignedShort can return; any nextVigilMin at or above it is
	 * shown as none scheduled.
	 */
	public static final int NO_VIGIL = 65535;

	/** Eine gefaerbte Zeile fuer das Panel (kein AWT in dieser Datei). */
	public static final class Line {
		/**
		 * Colour components go unchanged to the panel's addLine; every value used here lies
		 * between 0 and 1.
		 */
		public final String text;
		public final float r;
		public final float g;
		public final float b;
		Line(String text, float r, float g, float b) {
			this.text = text;
			this.r = r;
			this.g = g;
			this.b = b;
		}
	}

	// --- Zustand (volatile: Paket kommt auf Netz-Thread, gelesen auf GUI) ---

	private static volatile String text = "";
	private static volatile boolean have;
	private static volatile long receivedAt;
	private static volatile int ladderOn, phase, strikes, pace,
			nextVigilMin, phaseMin;
	private static volatile boolean vigilOpen;
	/**
	 * Incremented by handle, demo and reset, all of which hold the class lock.
	 */
	private static volatile int version;   // bumpt bei jeder Aenderung
	private static volatile int packets;   // gueltige STATUS-Pakete
	private static volatile int badPackets;
	/**
	 * True exempts the data from going stale; a real packet or reset clears it.
	 */
	private static volatile boolean demo;

	private VigilState() {
	}

	/** Aenderungszaehler. */
	public static int version() {
		return version;
	}

	/** Poll-Zustand fuer den blinkenden Fenstertitel. */
	public static boolean vigilOpen() {
		// Needs data present and not stale as well as the open flag.
		return have && vigilOpen && !stale(System.currentTimeMillis());
	}

	public static boolean haveStatus() {
		return have;
	}

	/** ModComm-Handler (macht keinen AWT/GUI-Kram, nur Zustand setzen). */
	public static boolean handle(ByteBuffer buf) {
		try {
			// Copying the remaining bytes moves the buffer's position to its limit.
			byte[] data = new byte[buf.remaining()];
			buf.get(data);
			return handle(data, System.currentTimeMillis());
		} catch (Throwable t) {
			badPackets++;
			return false;
		}
	}

	/**
	 * Uebernimmt ein STATUS-Paket in den Zustand. true bei Erfolg.
	 */
	public static synchronized boolean handle(byte[] data, long now) {
		try {
			DataInputStream in = new DataInputStream(
					new ByteArrayInputStream(data));
			int protoId = in.readUnsignedByte();
			int type = in.readUnsignedByte();
			// Packets with another protocol or type return false without counting as bad and
			// without touching state.
			if (protoId != 1 || type != 1) return false;
			// The fixed part is twelve bytes: ladder, phase, signed strikes, pace, next-vigil
			// minutes, phase minutes, open flag, followed by a string with a two-byte length.
			int ladder = in.readUnsignedByte();
			int ph = in.readUnsignedByte();
			int st = in.readByte();
			int pc = in.readUnsignedShort();
			int nv = in.readUnsignedShort();
			int pm = in.readUnsignedShort();
			int vo = in.readUnsignedByte();
			String t = in.readUTF();
			// Every field is read before any is assigned, so a truncated packet throws, counts as
			// bad and leaves the previous state whole.
			ladderOn = ladder;
			phase = ph;
			// Negative strikes become 0 and pace is clamped to 0..100, so 250 becomes 100.
			strikes = Math.max(0, st);
			pace = Math.max(0, Math.min(100, pc));
			nextVigilMin = nv;
			phaseMin = pm;
			vigilOpen = vo != 0;
			text = t == null ? "" : t;
			receivedAt = now;
			have = true;
			demo = false;
			packets++;
			version++;
			return true;
		} catch (Throwable t) {
			badPackets++;
			return false;
		}
	}

	/** Testdaten aus dem Client, ohne Server. */
	public static synchronized void demo(int phaseVal, int strikesVal,
			int paceVal, boolean open) {
		ladderOn = 1;
		phase = phaseVal;
		strikes = strikesVal;
		pace = paceVal;
		nextVigilMin = 25;
		// Demo values are not clamped like packet values; bar shows pace above 100 as fully
		// filled.
		phaseMin = phaseVal == 0 ? 0 : 40;
		vigilOpen = open;
		text = "Demo: this is example data, not your real status.";
		receivedAt = System.currentTimeMillis();
		have = true;
		demo = true;
		version++;
	}

	public static synchronized void reset() {
		// Only have is cleared, so render shows the waiting text until the next packet or demo;
		// the packet counters are kept.
		have = false;
		demo = false;
		version++;
	}

	public static String status() {
		// Locale.ROOT keeps the digits in ASCII; the age is shown in whole seconds.
		return String.format(Locale.ROOT, "%d STATUS packets, %d bad, last %s",
				packets, badPackets,
				have ? (System.currentTimeMillis() - receivedAt) / 1000 + "s ago"
						: "never");
	}

	static boolean stale(long now) {
		// Demo data never goes stale, and real data does so only when strictly older than
		// STALE_MS.
		return have && !demo && now - receivedAt > STALE_MS;
	}

	// --- Zeilenbau ---

	static String bar(int pct, int n) {
		// Rounds to the nearest slot: 60 percent of 20 gives (1200 + 50) / 100 = 12 filled, 33
		// percent gives 710 / 100 = 7.
		int filled = (pct * n + 50) / 100;
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < n; i++) sb.append(i < filled ? '#' : '-');
		return sb.append(']').toString();
	}

	static String pips(int value, int max) {
		StringBuilder sb = new StringBuilder();
		// Value 2 of 6 gives two filled and four empty boxes, and value 8 gives six filled plus "
		// +2".
		for (int i = 0; i < max; i++) sb.append(i < value ? "[X]" : "[ ]");
		if (value > max) sb.append(" +").append(value - max);
		return sb.toString();
	}

	/** Text fuer die Minuten bis zur naechsten Vigil. */
	static String minutes(int min) {
		// 3 gives "within 5 minutes", 25 "in about 25 minutes", 125 "in about 2h 05m".
		if (min >= NO_VIGIL) return "none scheduled";
		if (min <= 5) return "within 5 minutes";
		if (min < 60) return "in about " + min + " minutes";
		return String.format(Locale.ROOT, "in about %dh %02dm", min / 60, min % 60);
	}

	static String phaseName(int phase) {
		switch (phase) {
			case 1: return "STOCKS";
			case 2: return "HOLLOW";
			case 3: return "OUTLAW";
			// Phase 0 and any unknown value give an empty name.
			default: return "";
		}
	}

	/** Fertige Zeilen inkl. Farben fuer das Fenster. */
	public static synchronized List<Line> render(long now) {
		List<Line> lines = new ArrayList<Line>();
		if (!have) {
			lines.add(new Line("Waiting for the Watchman...", 0.8f, 0.8f, 0.8f));
			lines.add(new Line("If nothing appears, type /vigil in chat",
					0.8f, 0.8f, 0.8f));
			lines.add(new Line("(the server feed may be off or not updated yet).",
					0.8f, 0.8f, 0.8f));
			return lines;
		}
		if (stale(now)) {
			lines.add(new Line("No word from the Watchman",
					1.0f, 0.75f, 0.2f));
			lines.add(new Line("The feed is off or the server restarted.",
					0.8f, 0.8f, 0.8f));
			lines.add(new Line("Type /vigil in chat for your status.",
					0.8f, 0.8f, 0.8f));
			return lines;
		}

		// Pace is pale green at 100 and amber below it, and phases 1 and 3 switch it to red
		// whatever the pace.
		float[] col = pace >= 100
				? new float[] {0.85f, 0.95f, 0.85f}
				: new float[] {1.0f, 0.75f, 0.2f};
		if (phase == 1 || phase == 3) {
			col = new float[] {1.0f, 0.35f, 0.3f};
		}

		if (phase != 0) {
			// Phase 2 with phaseMin 40 gives "HOLLOW - about 40 min left"; with phaseMin 0 the
			// suffix is left off.
			String ttl = phaseName(phase)
					+ (phaseMin > 0 ? " - about " + phaseMin
							+ " min left" : "");
			lines.add(new Line(ttl, 1.0f, 0.35f, 0.3f));
		}
		if (vigilOpen) {
			lines.add(new Line("A VIGIL QUESTION IS WAITING FOR YOU",
					1.0f, 0.85f, 0.2f));
		}
		lines.add(new Line("Pace " + bar(pace, 20) + " " + pace + "%",
				col[0], col[1], col[2]));
		// On the ladder, strikes are drawn as six boxes, amber when there are any and pale green
		// when none; off the ladder, the count is written out instead.
		if (ladderOn != 0) {
			lines.add(new Line("Strikes " + pips(strikes, 6),
					strikes > 0 ? 1.0f : 0.85f,
					strikes > 0 ? 0.75f : 0.95f,
					strikes > 0 ? 0.2f : 0.85f));
		} else {
			lines.add(new Line("Strikes " + (strikes > 0
					? strikes + " on file" : "none")
					+ " (not on the ladder yet)",
					0.85f, 0.95f, 0.85f));
		}
		lines.add(new Line("Next Vigil: " + minutes(nextVigilMin),
				0.85f, 0.85f, 0.95f));
		// The server text comes after a spacer line holding a single space.
		if (text.length() > 0) {
			lines.add(new Line(" ", 1f, 1f, 1f));
			lines.add(new Line(text, 0.9f, 0.9f, 0.9f));
		}
		return lines;
	}
}
