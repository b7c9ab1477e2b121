package org.weldator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void theSevenModsLoadAndAnswerTheirConsoleWords() throws Exception {
        String out = new Client().run("Alice", "chud status", "guide status", "sadv status", "vigil status", "nonsense");
        for (String mod : new String[] {"combat", "guide", "mapzoom", "skilladvisor", "vigil", "windowkeeper"}) {
            assertTrue(out, out.contains("tiranferth" + mod + " loaded"));
        }
        assertTrue(out, out.contains("tiranferthfavor: favor bar now full at 2.0 x faith (4 reads)"));
        assertTrue(out, out.contains("Combat HUD: server channel not active, channel silent"));
        assertTrue(out, out.contains("Guide: arrow on, map route on, server channel not active, no objective"));
        assertTrue(out, out.contains("Skill Advisor: 0 skills, 0 gains"));
        assertTrue(out, out.contains("Watchman: channel not active, 0 STATUS packets"));
        assertTrue(out, out.contains("Unknown command"));
        assertFalse(out, out.matches("(?s).*hook .* failed.*") || out.contains("install failed"));
    }
}
