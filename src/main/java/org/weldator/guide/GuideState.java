/*
 * Holds the one active guide objective: a route of waypoint tiles with labels, the index of the
 * next waypoint and the radius at which it counts as reached. It sits in a static volatile slot
 * that GuideMod and GuideHud read through get. Changes replace the whole object rather than edit
 * it. Server messages decoded in handle, the console test commands and withNext each build a new
 * state and pass it to set.
 */
package org.weldator.guide;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modcomm.PacketReader;

/**
 * The current guide objective: a route of waypoints and the index of the next one.
 * It is set by messages on the guide channel or by the local console test commands.
 */
public final class GuideState {

    private static final Logger LOG = Logger.getLogger("WeldatorGuide");

    /**
     * Null means there is no objective.
     */
    private static volatile GuideState current;

    public final String missionId;
    public final String title;
    public final int[] tx;
    public final int[] ty;
    public final String[] labels;
    /**
     * Index of the waypoint being guided to; it equals tx.length once the route is finished.
     */
    public final int next;
    /**
     * Distance in tiles at or under which GuideHud hides the arrow.
     */
    public final int passRadius;

    public GuideState(String missionId, String title, int[] tx, int[] ty, String[] labels, int next,
                      int passRadius) {
        this.missionId = missionId;
        this.title = title;
        this.tx = tx;
        this.ty = ty;
        this.labels = labels;
        // Clamps next into 0..tx.length; with 5 waypoints, -3 becomes 0 and 9 becomes 5, which
        // counts as finished. tx must not be null.
        this.next = Math.max(0, Math.min(next, tx.length));
        // A zero or negative radius falls back to 6.
        this.passRadius = passRadius <= 0 ? 6 : passRadius;
    }

    public static GuideState get() {
        return current;
    }

    public static void set(GuideState state) {
        current = state;
    }

    public static void clear() {
        current = null;
    }

    public boolean hasTarget() {
        // next is never negative after the constructor, so this is true exactly when next <
        // tx.length; an empty route never has a target.
        return next >= 0 && next < tx.length;
    }

    public int targetX() {
        // Call only when hasTarget is true; otherwise the index is out of range.
        return tx[next];
    }

    public int targetY() {
        return ty[next];
    }

    public String targetLabel() {
        // labels must be at least as long as tx; a null or empty label shows the route title
        // instead.
        String label = labels[next];
        return label == null || label.isEmpty() ? title : label;
    }

    public GuideState withNext(int nextIndex) {
        // Shares the arrays with this state; the constructor clamps the new index again.
        return new GuideState(missionId, title, tx, ty, labels, nextIndex, passRadius);
    }

    /** Decodes one server message; never throws, and unknown opcodes are ignored. */
    public static void handle(ByteBuffer buffer) {
        // SET (opcode 2) carries the mission and title strings, a signed short waypoint count,
        // then per waypoint an int x, an int y, a label string and one byte, then short next and
        // short pass radius. The state is replaced only after the whole message has been read, so
        // a truncated message leaves the old objective in place.
        try {
            PacketReader reader = new PacketReader(buffer);
            int opcode = reader.readUnsignedByte();
            switch (opcode) {
                case 2: {
                    String mission = reader.readUTF();
                    String title = reader.readUTF();
                    int count = reader.readShort();
                    // readShort is signed, so the lower bound catches negative counts, and
                    // anything above 64 waypoints is rejected.
                    if (count < 0 || count > 64) {
                        LOG.warning("SET ignored: bad waypoint count " + count);
                        return;
                    }
                    int[] tx = new int[count];
                    int[] ty = new int[count];
                    String[] labels = new String[count];
                    for (int i = 0; i < count; i++) {
                        tx[i] = reader.readInt();
                        ty[i] = reader.readInt();
                        labels[i] = reader.readUTF();
                        reader.readByte(); // per-waypoint byte, unused
                    }
                    int next = reader.readShort();
                    int pass = reader.readShort();
                    GuideState.set(new GuideState(mission, title, tx, ty, labels, next, pass));
                    LOG.info("SET " + mission + " n=" + count + " next=" + next);
                    break;
                }
                case 3: {
                    String mission = reader.readUTF();
                    // An empty mission id clears any objective; otherwise only an objective with
                    // the same id is cleared.
                    GuideState cur = GuideState.current;
                    // A stale clear from an old mission must not wipe a newer one.
                    if (mission.isEmpty() || (cur != null && mission.equals(cur.missionId))) {
                        GuideState.clear();
                        LOG.info("CLEAR " + mission);
                    }
                    break;
                }
                case 4: {
                    String mission = reader.readUTF();
                    int next = reader.readShort();
                    // ADVANCE (opcode 4) moves the index only for the matching mission; the new
                    // index is clamped through withNext.
                    GuideState cur = GuideState.current;
                    if (cur != null && mission.equals(cur.missionId)) {
                        GuideState.set(cur.withNext(next));
                        LOG.info("ADVANCE " + mission + " next=" + next);
                    }
                    break;
                }
                default:
                    // unknown opcode - ignore
                    LOG.fine("unknown op " + opcode + " ignored");
                    break;
            }
        } catch (IOException | RuntimeException e) {
            // Read failures and malformed data are logged and dropped, and current stays as it
            // was.
            LOG.log(Level.WARNING, "bad guide message ignored: " + e, e);
        }
    }
}
