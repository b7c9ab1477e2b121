/*
 * Calls Geom.place, which moves a window recorded at one screen size onto another. The arguments
 * are the window's place and size, the recorded screen size, the new screen size and a tolerance.
 * Also calls WkConfig's list parsing and name matching.
 */
package org.weldator.windowkeeper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Geom's placement and WkConfig's lists. */
public class KeeperRulesTest {
    @Test
    public void placeKeepsSmallChangesEdgeGapsOrProportionsAndClamps() {
        // The width changes by 100, within the tolerance of 250. The window's right edge at 1000
        // is 200 from 1200, so it keeps that gap: 1300 - 200 - 200 = 900.
        assertArrayEquals("within the tolerance: a right-side window follows the edge", new int[] {900, 100},
                Geom.place(800, 100, 200, 100, 1200, 800, 1300, 800, 250));
        // Gaps of 80 on the right and 100 at the bottom are kept: 1920 - 80 - 200 = 1640 and 1080
        // - 100 - 100 = 880.
        assertArrayEquals("near the right and bottom edges the gaps stay", new int[] {1640, 880},
                Geom.place(1000, 600, 200, 100, 1280, 800, 1920, 1080, 250));
        assertArrayEquals("near the left and top edges the place stays", new int[] {10, 20},
                Geom.place(10, 20, 200, 100, 1280, 800, 1920, 1080, 250));
        // The centre 500,250 is half of 1000x500, which becomes 1000,500 on 2000x1000. Minus half
        // the size that gives 900,450.
        assertArrayEquals("in between, the centre keeps its fraction", new int[] {900, 450},
                Geom.place(400, 200, 200, 100, 1000, 500, 2000, 1000, 0));
        // A window larger than the new area ends at 0,0.
        assertArrayEquals("clamped into a smaller area", new int[] {0, 0},
                Geom.place(10, 10, 3000, 2000, 1280, 800, 1024, 768, 0));
        // A recorded size of 0x0 means there is no screen to scale from, so the place stays.
        assertArrayEquals("nothing recorded keeps the place", new int[] {50, 60},
                Geom.place(50, 60, 200, 100, 0, 0, 1920, 1080, 250));
    }

    @Test
    public void listsAreTrimmedAndPatternsMatchExactlyOrByPrefix() {
        // With true, items are lower-cased and trimmed, and empty ones are dropped. With false,
        // the case is kept. Null gives an empty list.
        assertEquals(Arrays.asList("a", "b"), WkConfig.list("A, ,b,", true));
        assertEquals(Arrays.asList("Say Hi"), WkConfig.list(" Say Hi ", false));
        assertTrue(WkConfig.list(null, true).isEmpty());
        // An exact name matches regardless of case but never a longer name. "Inv*" as written here
        // does not match "inventory".
        assertTrue(WkConfig.matches(Arrays.asList("trade"), "TRADE"));
        assertFalse(WkConfig.matches(Arrays.asList("trade"), "trader"));
        assertFalse(WkConfig.matches(Arrays.asList("Inv*"), "inventory"));
    }
}
