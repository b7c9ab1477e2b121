/*
 * Checks GuideState's binary messages and route rules, then the Live Map overlay drawn over a real
 * map render. Messages are built with GuideTest.bytes from a type byte followed by fields. Route
 * states are built directly from a mission id, a title, tile coordinates, labels, the next index
 * and the pass radius. clear empties the static state before each test.
 */
package org.weldator.guide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;

import java.awt.image.BufferedImage;

import org.gotti.torrodex.clientmods.livehudmap.LiveMap;
import org.junit.Before;
import org.junit.Test;
import org.weldator.Client;

/** GuideState's messages and clamps, and the Live Map overlay's projection and clipping. */
public class GuideRulesTest {
    @Before
    public void clear() {
        GuideState.clear();
    }

    /**
     * Three waypoints whose labels include null and an empty string, with next 0 and radius 6.
     */
    private static final GuideState M1 = new GuideState("m1", "Well", new int[] {1, 2, 3}, new int[] {4, 5, 6},
            new String[] {"a", null, ""}, 0, 6);

    @Test
    public void setReadsTheWholeRouteAndAnUnknownTypeLeavesIt() throws Exception {
        // Type 2 sets a whole route. -7 and 70000 come back unchanged, and 70000 lies past the
        // short range.
        GuideState.handle(GuideTest.bytes((byte) 2, "m1", "T", (short) 1, -7, 70000, "L", (byte) 9, (short) 0, (short) 4));
        GuideState s = GuideState.get();
        assertEquals("m1", s.missionId);
        assertArrayEquals(new int[] {-7}, s.tx);
        assertArrayEquals(new int[] {70000}, s.ty);
        assertEquals(4, s.passRadius);
        // An unknown type 9 leaves the very same state object in place.
        GuideState.handle(GuideTest.bytes((byte) 9, "m2"));
        assertSame(s, GuideState.get());
    }

    @Test
    public void clearAndAdvanceActOnlyOnTheirMission() throws Exception {
        GuideState.set(M1);
        // Type 4 advances the route: for m2 it is ignored, for m1 next becomes 2, and 99 runs past
        // the end, which leaves no target.
        GuideState.handle(GuideTest.bytes((byte) 4, "m2", (short) 2));
        assertEquals(0, GuideState.get().next);
        GuideState.handle(GuideTest.bytes((byte) 4, "m1", (short) 2));
        assertEquals(2, GuideState.get().next);
        GuideState.handle(GuideTest.bytes((byte) 4, "m1", (short) 99));
        assertFalse("past the end is finished", GuideState.get().hasTarget());
        // Type 3 clears only a matching mission, while an empty id clears whatever route is set.
        GuideState.handle(GuideTest.bytes((byte) 3, "m2"));
        assertEquals("m1", GuideState.get().missionId);
        GuideState.handle(GuideTest.bytes((byte) 3, ""));
        assertNull(GuideState.get());
    }

    @Test
    public void theOverlayProjectsTilesAroundThePlayer() {
        World world = new World("Alice");
        // At four units per tile, 400,800 puts the player on tile 100,200.
        world.player.pos.x = 400;
        world.player.pos.y = 800;
        LiveMap map = new LiveMap(world);
        BufferedImage frame = new BufferedImage(400, 400, BufferedImage.TYPE_INT_ARGB);
        Queue queue = new Queue(frame);
        map.render(queue, 1f, 0f, 0f);
        GuideState.set(new GuideState("m", "t", new int[] {90, 110, 170}, new int[] {200, 210, 200},
                new String[] {"a", "b", "c"}, 1, 6));
        // With next 1, tile 90 is passed, 110 is next and 170 lies beyond. The next waypoint
        // centres at 10 + (110.5 - 36) * 2 = 159 on x and, counting rows from 136, at 10 + (210.5
        // - 136) * 2 = 159 on y.
        LiveMapOverlay.draw(map, queue);
        // 128 tiles across 256 pixels, centred on tile 100,200: tile t lies at 10 + (t + 0.5 - 36) * 2
        assertEquals(0xffffffff, frame.getRGB(159, 159));
        assertEquals(0xffffd600, frame.getRGB(155, 155));
        // The passed waypoint centres at x 119 and y 139, so its mark covers 116 to 122 and 136 to
        // 142.
        int[] passed = Client.find(frame, 0x999999, 0);
        assertArrayEquals(new int[] {116, 136, 122, 142}, new int[] {passed[0], passed[1], passed[2], passed[3]});
        // Only pixels inside the 256-pixel map, ending at 266, are counted. Tile 170 would land at
        // 279, outside it, and must be clipped.
        assertTrue(Client.find(frame.getSubimage(0, 0, 266, 266), 0xf2c700, 20)[4] > 20);
        // The player's own tile centres at 139 and the next waypoint at 159, so the cyan pixels
        // must stay between 138 and 160.
        int[] cyan = Client.find(frame, 0x33e5ff, 20);
        assertTrue(cyan[4] > 0 && cyan[0] >= 138 && cyan[2] <= 160);
    }
}
