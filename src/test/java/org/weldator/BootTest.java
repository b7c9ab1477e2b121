/*
 * Boots the client in a child JVM as Alice with no input. It then checks the output for each
 * listed mod's loaded line and the favor mod's report of its scaled bar, and that no hook or
 * install failure message appears.
 */
package org.weldator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void theSevenModsLoadWithEveryHookInPlace() throws Exception {
        String out = new Client().run("Alice");
        for (String mod : new String[] {"combat", "guide", "mapzoom", "skilladvisor", "vigil", "windowkeeper"}) {
            assertTrue(out, out.contains("tiranferth" + mod + " loaded"));
        }
        assertTrue(out, out.contains("tiranferthfavor: favor bar now full at 2.0 x faith (4 reads)"));
        assertFalse(out, out.matches("(?s).*hook .* failed.*") || out.contains("install failed"));
    }
}
