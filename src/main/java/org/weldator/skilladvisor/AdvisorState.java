/*
 * Collects skill gains parsed from chat lines, plus action names reported by the client, and turns
 * them into formatted per-skill rows. onAction records time-stamped tags. onChatLine parses
 * "<Skill> increased by X to Y", and recordGain stores the gain, splits it evenly among the
 * distinct actions tagged in the previous 30 seconds, and bumps version. rows, called by the
 * window, computes a rolling 15-minute rate, the time to the next point and to the next multiple
 * of 5, the best tagged activity, and a best-ever record for each 10-point bracket. That record is
 * loaded lazily from a properties file in the working directory and saved there at most once a
 * minute. All state is static and shared, and the methods that touch several structures are
 * synchronized on the class.
 */
package org.weldator.skilladvisor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AdvisorState {

    /**
     * Read by the window's install to decide whether it opens straight away.
     */
    public static volatile boolean openAtStart;

    public static volatile boolean enabled = true;

    public static volatile boolean actionHooks = true;

    /** Gains older than this are ignored when computing the current rate. */
    public static final long RATE_WINDOW_MS = 15 * 60_000L;
    /** A gain is attributed to actions performed within this many milliseconds before it. */
    public static final long TAG_WINDOW_MS = 30_000L;
    /**
     * onAction prunes tags older than two minutes, four times the attribution window; recordGain
     * also skips any tag older than 30 seconds.
     */
    private static final long TAG_RETAIN_MS = 120_000L;

    private AdvisorState() { }

    /**
     * Strips a leading "[h:mm:ss]" or "[hh:mm:ss]" timestamp and the spaces after it.
     */
    private static final Pattern TS = Pattern.compile("^\\[\\d{1,2}:\\d{2}:\\d{2}\\]\\s*");
    /**
     * Group 1 is the skill name, group 2 the unsigned decimal gain and group 3 the new value, and
     * the final period is optional. For example, "Mining increased by 0.0123 to 21.4567." yields
     * "Mining", 0.0123 and 21.4567.
     */
    private static final Pattern GAIN =
            Pattern.compile("^(.+?) increased by ([0-9]+(?:\\.[0-9]+)?) to ([0-9]+(?:\\.[0-9]+)?)\\.?$");

    /** An action name, e.g. "Repair" or "Improve", and the time it was seen. */
    private static final class Tag {
        final String label;
        final long at;
        Tag(final String label, final long at) {
            this.label = label;
            this.at = at;
        }
    }

    /**
     * Copy-on-write iteration works on a snapshot, so onAction can remove tags inside its loop,
     * and concurrent adds don't throw.
     */
    private static final List<Tag> TAGS = new CopyOnWriteArrayList<Tag>();


    /**
     * total sums the shares of each gain credited to one action. first and last are the times of
     * the first and latest gains credited to it.
     */
    private static final class Act {
        double total;
        /** Observations of this activity's own gains. Best-activity claims need >= 3, so one
         *  lucky sample can't be presented as a best. */
        int n;
        long first;
        long last;
    }

    /**
     * value stays -1 until the first gain. times and deltas are parallel lists, where index i of
     * one matches index i of the other, and recordGain trims them together to the rate window.
     */
    private static final class Skill {
        double value = -1;
        long lastGain;
        final List<long[]> times = new ArrayList<long[]>();   // {time}
        final List<Double> deltas = new ArrayList<Double>();
        final Map<String, Act> acts = new ConcurrentHashMap<String, Act>();
        double sessionGain;
        int count;

        /**
         * Holds the exact matched text of the last new value, which recordGain compares against to
         * drop a repeated line.
         */
        String lastValueText = "";
    }

    /**
     * Keyed by the skill name exactly as it appears in chat, so case matters here, while best-ever
     * keys are lowercased.
     */
    private static final Map<String, Skill> SKILLS = new ConcurrentHashMap<String, Skill>();

    private static volatile long sessionStart = System.currentTimeMillis();
    private static volatile double sessionTotal;
    private static volatile int sessionGains;
    private static volatile long linesSeen;

    private static volatile long linesMatched;
    /**
     * Incremented on each recorded gain and on reset.
     */
    private static volatile int version;

    /** Bracket width for best-ever tracking. */
    private static final double BUCKET = 10.0;
    /** The "big point" step, e.g. 5 -> next big point is 5, 10, 15, ... */
    private static final double BIG_STEP = 5.0;
    /** Minimum samples before a live per-action rate is allowed to become best-ever. */
    private static final int EVER_MIN_SAMPLES = 3;

    /** Plain data for one skill, already formatted, for the window's renderer. */
    public static final class Row {
        public final String name;
        public final String[] cells;
        /**
         * Aligned with cells, one entry per column; the last two are null.
         */
        public final Double[] sortKeys;
        Row(final String name, final String[] cells, final Double[] sortKeys) {
            this.name = name;
            this.cells = cells;
            this.sortKeys = sortKeys;
        }
    }

    /** Column titles, in display order. */
    public static String[] columns() {
        return new String[] {
                "Value",
                "Per hour",
                "Last gain",
                "Gains",
                "Next point",
                "Next big point",
                "Best activity",
                "Best ever"
        };
    }


    /**
     * The key is "<lowercased skill>.<bracket>", and the value is {rate, activity, samples}, all
     * as strings.
     */
    private static final Map<String, String[]> EVER = new ConcurrentHashMap<String, String[]>();
    private static volatile boolean everLoaded;
    private static volatile boolean everDirty;
    /** True once the demo seeded made-up gains; stops the fake data polluting best-ever. */
    private static volatile boolean demoMode;
    /** Last time best-ever was flushed to disk (at most once a minute). */
    private static volatile long everSavedAt;

    /** Best-ever store, one entry per skill and bracket: rate|activity|samples. */
    private static File everFile() {
        // user.dir is the working directory of the running process.
        return new File(System.getProperty("user.dir"), "skill_advisor_best_ever_v2.properties");
    }

    private static synchronized void loadEver() {
        if (everLoaded) {
            return;
        }
        // The flag is set before reading, so the load happens once per process even if the file is
        // missing or fails to parse; errors are swallowed, and whatever entries were already read
        // stay.
        everLoaded = true;
        final File f = everFile();
        if (!f.isFile()) {
            return;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            final Properties p = new Properties();
            p.load(in);
            for (final String key : p.stringPropertyNames()) {
                final String v = p.getProperty(key);
                final String[] parts = v.split("\\|", 3);
                // Only values of exactly three parts are kept, and entries whose activity contains
                // "@" or "PlayerAction" are dropped.
                if (parts.length == 3 && !parts[1].contains("@") && !parts[1].contains("PlayerAction")) {
                    EVER.put(key, parts);
                }
            }
        } catch (final Throwable ignored) {
        } finally {
            if (in != null) {
                try { in.close(); } catch (final IOException ignored) { }
            }
        }
    }

    private static void saveEver(final long now) {
        // Writes only when something changed, when not in demo mode, and when a minute has passed
        // since the last save.
        if (!everDirty || demoMode || now - everSavedAt < 60_000L) {
            return;
        }
        everSavedAt = now;
        // The dirty flag is cleared before writing, so a failed write is not retried until another
        // record marks the store dirty again. The whole map is written every time.
        everDirty = false;
        FileOutputStream out = null;
        try {
            final Properties p = new Properties();
            for (final Map.Entry<String, String[]> e : EVER.entrySet()) {
                final String[] v = e.getValue();
                p.setProperty(e.getKey(), v[0] + "|" + v[1] + "|" + v[2]);
            }
            out = new FileOutputStream(everFile());
            p.store(out, "Tir Anferth Skill Advisor - best activity per skill and 10-point bracket: rate|activity|samples");
        } catch (final Throwable ignored) {
        } finally {
            if (out != null) {
                try { out.close(); } catch (final IOException ignored) { }
            }
        }
    }

    /** Per bracket (floor(value/10)), keeps the highest per-hour rate from an activity with
     *  >= {@link #EVER_MIN_SAMPLES} samples, and formats the stored best for the bracket. */
    private static String bestEver(final String skill, final Skill s) {
        loadEver();
        // For example, Mining at 23.5 gives "mining.2"; a value of -1, before any gain, is clamped
        // to 0 and lands in bracket 0.
        final String bucketKey = skill.toLowerCase(Locale.ROOT) + "."
                + (int) Math.floor(Math.max(0, s.value) / BUCKET);
        final double[] live = bestLive(s);
        final String liveLabel = bestLiveLabel(s);
        if (live != null && liveLabel != null && !demoMode) {
            final String[] cur = EVER.get(bucketKey);
            // The stored record is replaced when there is none, or when the live rate is strictly
            // higher.
            if (cur == null || live[0] > Double.parseDouble(cur[0])) {
                EVER.put(bucketKey, new String[] {
                        String.valueOf(live[0]), liveLabel, String.valueOf((int) live[1]) });
                everDirty = true;
            }
        }
        final String[] e = EVER.get(bucketKey);
        if (e == null) {
            return "-";
        }
        return String.format(Locale.ROOT, "%s %.4f/hr (n=%s)",
                clip(e[1], 24), Double.parseDouble(e[0]), e[2]);
    }

    /**
     * Returns {rate, samples} for the highest-rate eligible action, or null when none has three
     * samples. The rate is total over a span of at least five minutes, so 0.006 gained over two
     * minutes counts as 0.006 / (5/60) = 0.072/hr.
     */
    private static double[] bestLive(final Skill s) {
        double best = -1;
        int bestN = 0;
        for (final Map.Entry<String, Act> a : s.acts.entrySet()) {
            final Act v = a.getValue();
            if (v.n < EVER_MIN_SAMPLES) { continue; }
            if (a.getKey().startsWith("(")) { continue; }   // "(no action seen)" is not an activity
            final long span = Math.max(300_000L, v.last - v.first);
            final double rate = v.total / (span / 3_600_000.0);
            if (rate > best) {
                best = rate;
                bestN = v.n;
            }
        }
        return best < 0 ? null : new double[] { best, bestN };
    }

    /**
     * Applies the same filter and rate as bestLive but returns the action name; on a tie the first
     * entry seen wins.
     */
    private static String bestLiveLabel(final Skill s) {
        String label = null;
        double best = -1;
        for (final Map.Entry<String, Act> a : s.acts.entrySet()) {
            final Act v = a.getValue();
            if (v.n < EVER_MIN_SAMPLES) {
                continue;
            }
            if (a.getKey().startsWith("(")) {
                continue;
            }
            final long span = Math.max(300_000L, v.last - v.first);
            final double rate = v.total / (span / 3_600_000.0);
            if (rate > best) {
                best = rate;
                label = a.getKey();
            }
        }
        return label;
    }

    static String clip(final String s, final int max) {
        if (s == null) {
            return "";
        }
        // For example, a 30-character name with max 24 becomes its first 21 characters plus "...",
        // 24 in total; null becomes "".
        return s.length() <= max ? s : s.substring(0, Math.max(1, max - 3)) + "...";
    }

    /** Human-friendly duration from hours: "47s", "12m", "12.4h", "3.2d". */
    static String duration(final double hours) {
        // Up to 90 seconds it shows seconds, up to 90 minutes minutes, up to 48 hours hours, and
        // days after that; for example, 0.5 h is 1800 s and gives "30m".
        final double s = hours * 3600.0;
        if (s < 90) {
            return String.format(Locale.ROOT, "%.0fs", s);
        }
        if (s < 90 * 60) {
            return String.format(Locale.ROOT, "%.0fm", s / 60.0);
        }
        if (hours < 48) {
            return String.format(Locale.ROOT, "%.1fh", hours);
        }
        return String.format(Locale.ROOT, "%.1fd", hours / 24.0);
    }

    /** "2.1h (0.002 to 17)" for the gap to the next multiple of step. '-' when rate is unknown. */
    static String nextText(final double value, final double step, final double ratePerHour) {
        // The 1e-9 keeps a value sitting on a multiple from rounding down below it. For example,
        // 16.9 with step 5 gives floor(3.38) = 3, so the target is 20 and the gap 3.1, and 15.0
        // also targets 20.
        final double target = Math.floor(value / step + 1e-9) * step + step;
        final double gap = target - value;
        if (ratePerHour <= 0) {
            return String.format(Locale.ROOT, "- (%.3f to %.0f)", gap, target);
        }
        return String.format(Locale.ROOT, "%s (%.3f to %.0f)",
                duration(gap / ratePerHour), gap, target);
    }

    public static int version() {
        return version;
    }

    /** Records an action name as a tag for attributing later gains. */
    public static void onAction(final String action) {
        if (action == null || action.length() == 0) {
            return;
        }
        // Actions carrying coordinates are ignored.
        if (action.contains("@")) {
            return;
        }
        final long now = System.currentTimeMillis();
        TAGS.add(new Tag(action, now));
        // Pruning happens only here, on each new action.
        for (final Tag t : TAGS) {
            if (now - t.at > TAG_RETAIN_MS) {
                TAGS.remove(t);
            }
        }
    }

    /** Feed one chat line. Lines that aren't "<Skill> increased by X to Y."
     *  are ignored silently, so this is safe to call on the whole stream. */
    public static void onChatLine(final String line) {
        if (line == null) {
            return;
        }
        // Counts every non-null line, while linesMatched counts only gains that are not repeats.
        linesSeen++;
        String s = TS.matcher(line).replaceFirst("").trim();
        final Matcher m = GAIN.matcher(s);
        if (!m.matches()) {
            return;
        }
        final double delta;
        final double to;
        try {
            delta = Double.parseDouble(m.group(2));
            to = Double.parseDouble(m.group(3));
        } catch (final NumberFormatException e) {
            return;
        }
        // Passes the raw text of group 3 as well, so duplicate detection compares the text exactly
        // as it appeared in chat.
        recordGain(m.group(1).trim(), delta, to, m.group(3), System.currentTimeMillis());
    }

    /** Core: attribute one gain to the actions tagged in the last {@link #TAG_WINDOW_MS}, deduplicated. */
    static synchronized void recordGain(final String skill, final double delta, final double to,
                                        final String valueText, final long now) {
        Skill s = SKILLS.get(skill);
        if (s == null) {
            s = new Skill();
            SKILLS.put(skill, s);
        }
        // The same value text as the last gain means the same gain seen again.
        if (valueText.equals(s.lastValueText)) {
            return;
        }
        s.lastValueText = valueText;
        linesMatched++;

        s.value = to;
        s.lastGain = now;
        s.times.add(new long[] { now });
        s.deltas.add(delta);
        // Drops gains from the head while the oldest is more than 15 minutes old, keeping both
        // lists the same length.
        while (!s.times.isEmpty() && now - s.times.get(0)[0] > RATE_WINDOW_MS) {
            s.times.remove(0);
            s.deltas.remove(0);
        }
        s.sessionGain += delta;
        s.count++;
        sessionTotal += delta;
        sessionGains++;

        // Distinct action names tagged within the window before this gain.
        List<String> acts = new ArrayList<String>();
        // Walks tags newest first, skips any older than 30 seconds before the gain, and collapses
        // repeats of the same name.
        for (int i = TAGS.size() - 1; i >= 0; --i) {
            final Tag t = TAGS.get(i);
            if (now - t.at > TAG_WINDOW_MS) {
                continue;
            }
            if (!acts.contains(t.label)) {
                acts.add(t.label);
            }
        }
        if (acts.isEmpty()) {
            acts = Collections.singletonList("(no action seen)");
        }

        // For example, a gain of 0.0009 with Improve and Repair both tagged gives each 0.00045,
        // and each one's sample count rises by one.
        final double share = delta / acts.size();
        for (final String name : acts) {
            Act v = s.acts.get(name);
            if (v == null) {
                v = new Act();
                v.first = now;
                s.acts.put(name, v);
            }
            v.total += share;
            v.n++;
            v.last = now;
        }
        version++;
    }

    /**
     * Leaves the best-ever store and its dirty flag untouched and ends demo mode.
     */
    public static synchronized void reset() {
        demoMode = false;
        SKILLS.clear();
        TAGS.clear();
        sessionStart = System.currentTimeMillis();
        sessionTotal = 0;
        sessionGains = 0;
        linesSeen = 0;
        linesMatched = 0;
        version++;
    }

    /**
     * For example, 125000 ms is 125 s and gives "2m", while 6000 s gives "1.7h".
     */
    private static String ago(final long ms) {
        final long s = Math.max(0, ms / 1000L);
        if (s < 90) {
            return s + "s";
        }
        if (s < 5400) {
            return (s / 60) + "m";
        }
        return String.format(Locale.ROOT, "%.1fh", s / 3600.0);
    }

    /**
     * Sums the deltas kept in the window and divides by the time from the oldest kept gain until
     * now. For example, three gains of 0.001 with the oldest ten minutes ago give 0.003 / (1/6) =
     * 0.018/hr. The rate falls as time passes with no new gains, and it is 0 with fewer than two
     * gains.
     */
    private static double rate(final Skill s, final long now) {
        if (s.times.size() < 2) {
            return 0;
        }
        final long span = now - s.times.get(0)[0];
        if (span < 30_000L) {
            return 0;   // too little history to extrapolate
        }
        double sum = 0;
        for (final double d : s.deltas) {
            sum += d;
        }
        return sum / (span / 3_600_000.0);
    }

    private static String best(final Skill s) {
        String bestName = null;
        double bestRate = -1;
        int bestN = 0;
        for (final Map.Entry<String, Act> e : s.acts.entrySet()) {
            final Act a = e.getValue();
            if (a.n < EVER_MIN_SAMPLES) {
                continue;
            }
            if (e.getKey().startsWith("(")) {
                continue;   // "(no action seen)" is not an activity
            }
            // For example, 0.006 gained over two minutes is still divided by the five-minute
            // floor, giving 0.006 / (5/60) = 0.072/hr.
            final long span = Math.max(300_000L, a.last - a.first);   // at least five minutes, so a short burst can't inflate the rate
            final double r = a.total / (span / 3_600_000.0);
            if (r > bestRate) {
                bestRate = r;
                bestName = e.getKey();
                bestN = a.n;
            }
        }
        if (bestName == null) {
            return "-";
        }
        return String.format(Locale.ROOT, "%s %.4f/hr (n=%d)", clip(bestName, 24), bestRate, bestN);
    }

    public static synchronized List<Row> rows(final long now) {
        final List<Row> out = new ArrayList<Row>();
        for (final Map.Entry<String, Skill> e : SKILLS.entrySet()) {
            final Skill s = e.getValue();
            final double r = rate(s, now);
            // Gives the hours to the next whole point, or MAX_VALUE with no rate so that skill
            // sorts last in ascending order. For example, 16.9 at 0.2/hr gives (17 - 16.9) / 0.2 =
            // 0.5 h.
            final double nextPointHours = r > 0 ? (Math.floor(s.value + 1e-9) + 1 - s.value) / r : Double.MAX_VALUE;
            final double nextBigHours = r > 0
                    ? (Math.floor(s.value / BIG_STEP + 1e-9) * BIG_STEP + BIG_STEP - s.value) / r : Double.MAX_VALUE;
            final String[] cells = new String[] {
                    String.format(Locale.ROOT, "%.4f", s.value),
                    r > 0 ? String.format(Locale.ROOT, "%.4f/hr", r) : "-",
                    ago(now - s.lastGain),
                    String.valueOf(s.count),
                    nextText(s.value, 1, r),
                    nextText(s.value, BIG_STEP, r),
                    best(s),
                    bestEver(e.getKey(), s)
            };
            // The keys follow the order of cells; the two best-activity columns have no number, so
            // the window sorts them by text.
            final Double[] keys = new Double[] {
                    s.value, r, (double) (now - s.lastGain), (double) s.count,
                    nextPointHours, nextBigHours, null, null
            };
            out.add(new Row(e.getKey(), cells, keys));
        }
        // Runs after every bestEver call in the loop, so records raised during this pass can be
        // flushed straight away.
        saveEver(now);
        return out;
    }

    public static String title() {
        // The minutes count is whole minutes since the session started, rounded down by integer
        // division.
        return String.format(Locale.ROOT, "Skill Advisor - %d skills, %d gains, %d min",
                SKILLS.size(), sessionGains, (System.currentTimeMillis() - sessionStart) / 60_000L);
    }

    public static String status() {
        return String.format(Locale.ROOT,
                "%d skills, %d gains (%.4f total) in %d min; %d Skills-tab lines seen, %d matched",
                SKILLS.size(), sessionGains, sessionTotal,
                (System.currentTimeMillis() - sessionStart) / 60_000L,
                linesSeen, linesMatched);
    }

    public static synchronized String csv() {
        final long now = System.currentTimeMillis();
        final StringBuilder sb = new StringBuilder(
                "skill,value,gain_per_hour,seconds_since_last_gain,session_gain,gains,best_activity\n");
        for (final Map.Entry<String, Skill> e : SKILLS.entrySet()) {
            final Skill s = e.getValue();
            // Double quotes in the name and the activity become single quotes, so each quoted
            // field stays one CSV field.
            sb.append('"').append(e.getKey().replace("\"", "'")).append('"').append(',')
              .append(String.format(Locale.ROOT, "%.4f,%.4f,%d,%.4f,%d,",
                      s.value, rate(s, now), (now - s.lastGain) / 1000L, s.sessionGain, s.count))
              .append('"').append(best(s).replace("\"", "'")).append('"').append('\n');
        }
        return sb.toString();
    }

    /** Seed a few fake gains tied to actions, so the window can be checked without real data. */
    public static void demo() {
        reset();
        demoMode = true;   // fabricated gains must not reach the best-ever store
        final long now = System.currentTimeMillis();
        final String[] picks = { "Improve", "Repair" };
        for (int i = 0; i < 8; ++i) {
            // Makes eight gains one minute apart, from nine minutes ago to two minutes ago, with
            // each tag two seconds before its gain.
            final long t = now - (9 - i) * 60_000L;
            TAGS.add(new Tag(picks[i % picks.length], t - 2000L));   // act first
            // The value text differs on every pass, so duplicate detection keeps all eight gains.
            // Each gain sees only the tag placed just before it, so Improve and Repair get four
            // samples each and qualify as best activities.
            recordGain("Blacksmithing", 0.0008, 16.9 + 0.0008 * i, "16.9" + (100 + i), t);
            recordGain("Repairing", 0.0004, 40.1 + 0.0004 * i, "40.1" + (100 + i), t + 500);
        }
    }
}
