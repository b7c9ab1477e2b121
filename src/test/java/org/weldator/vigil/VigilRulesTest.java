/*
 * Calls VigilState directly. handle reads a status packet at a given time, render turns the state
 * into text lines, and bar, pips, minutes and phaseName format parts of those lines. The state is
 * static, so each test sets it with reset, handle or demo before reading it.
 */
package org.weldator.vigil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** VigilState's packet reading, staleness and texts, called directly. */
public class VigilRulesTest {
    private static String text(long now) {
        StringBuilder s = new StringBuilder();
        // Joins the rendered lines' texts, each ending in a newline.
        for (VigilState.Line l : VigilState.render(now)) s.append(l.text).append('\n');
        return s.toString();
    }

    /**
     * Taking ints lets bytes above 127 be written directly; the cast keeps the low 8 bits.
     */
    private static byte[] packet(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        return b;
    }

    @Test
    public void handleReadsTheFieldsInOrderAndClamps() {
        VigilState.reset();
        // handle returns true for an accepted packet. The expected text shows the pace full at
        // 100% and every strike pip empty.
        assertTrue(VigilState.handle(packet(1, 1, 1, 3, 0xfd, 0, 250, 0xff, 0xff, 0, 0, 1, 0, 0), 1000));
        String t = text(1000);
        assertTrue(t, t.contains("OUTLAW\nA VIGIL QUESTION IS WAITING FOR YOU\nPace [####################] 100%\n"
                + "Strikes [ ][ ][ ][ ][ ][ ]\nNext Vigil: none scheduled\n"));
    }

    @Test
    public void realDataGoesStaleAfterThreeMinutesButDemoDataNever() {
        VigilState.handle(packet(1, 1, 1, 0, 0, 0, 50, 0, 5, 0, 0, 1, 0, 0), 0);
        // Exactly STALE_MS after the packet the data is still current; one millisecond later it is
        // stale.
        assertFalse(text(VigilState.STALE_MS).contains("No word"));
        assertTrue(text(VigilState.STALE_MS + 1).startsWith("No word from the Watchman\n"));
        VigilState.demo(1, 2, 60, true);
        // Demo data stays current even ten stale periods later.
        assertFalse(text(System.currentTimeMillis() + 10 * VigilState.STALE_MS).contains("No word"));
        VigilState.reset();
        assertTrue(text(0).startsWith("Waiting for the Watchman...\n"));
    }

    @Test
    public void barsPipsAndMinutesTexts() {
        // 33% of 20 cells is 6.6, shown as 7 filled. Eight strikes on six pips fill them all and
        // add "+2". 125 minutes reads as 2h 05m, and phase 7 has no name.
        assertEquals("[#######-------------]", VigilState.bar(33, 20));
        assertEquals("[X][X][X][X][X][X] +2", VigilState.pips(8, 6));
        assertEquals("within 5 minutes", VigilState.minutes(5));
        assertEquals("in about 2h 05m", VigilState.minutes(125));
        assertEquals("", VigilState.phaseName(7));
    }
}
