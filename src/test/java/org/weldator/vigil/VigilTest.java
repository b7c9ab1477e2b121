/*
 * Runs the watchman window in client runs: opening at start, the per-character flag file that
 * keeps it closed, demo data, status packets from the server and the off switch. A run's `:show`
 * dumps are read in order, and `vigil status` reports the channel and packet counts.
 */
package org.weldator.vigil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.weldator.Client;

/** The watchman window's jobs, run in the stand-in client. */
public class VigilTest {
    /**
     * A status packet in hex. It is sent whole, with its first byte replaced, and with its first
     * two bytes replaced.
     */
    private static final String EXAMPLE = "01010002010064005a000f0000024869";

    @Test
    public void theWindowOpensAtStartUnlessThisCharacterClosedIt() throws Exception {
        Client client = new Client();
        String[] s = Client.shows(client.run("Alice", ":wait 0.5", ":show", "vigil off", ":show"));
        assertTrue(s[0], s[0].contains("== Watchman at "));
        assertFalse(s[1].contains("== Watchman"));
        // Closing leaves a flag file named after the character, so Alice's window stays closed on
        // her next run.
        assertTrue(client.file("tiranferthvigil_closed_Alice.flag").exists());
        // Plain `vigil` toggles: it closes the window that `vigil on` opened, then opens it again
        // so `:close Watchman` can shut it. The flag file is still there at the end.
        s = Client.shows(client.run("Alice", ":wait 0.5", ":show", "vigil on", ":show", "vigil", ":show", "vigil",
                ":close Watchman", ":show"));
        assertFalse(s[0].contains("== Watchman"));
        assertTrue(s[1].contains("== Watchman"));
        assertFalse(s[2].contains("== Watchman"));
        assertFalse(s[3].contains("== Watchman"));
        assertTrue(client.file("tiranferthvigil_closed_Alice.flag").exists());
        // Bob has no flag, so his window opens at start. With the open-question demo the title
        // alternates, and the three shows half a second apart must catch both titles.
        s = Client.shows(client.run("Bob", ":wait 0.5", ":show", "vigil test 0 0 100 open", ":wait 0.6", ":show",
                ":wait 0.5", ":show", ":wait 0.5", ":show"));
        assertTrue(s[0], s[0].contains("== Watchman at "));
        assertTrue(s[1] + s[2] + s[3], (s[1] + s[2] + s[3]).contains("== WATCHMAN - Vigil waiting at "));
        assertTrue(s[1] + s[2] + s[3], (s[1] + s[2] + s[3]).contains("== Watchman at "));
    }

    @Test
    public void statusPacketsShowAndOthersAreIgnoredOrCountedAsBad() throws Exception {
        // After one good packet, the two altered copies and the short packet leave the display
        // unchanged. Between them they add exactly one to the bad count.
        String out = new Client().run("Alice", ":connect", "vigil test 1 3 80 open", ":wait 1.2", ":show",
                ":packet weldator.vigil " + EXAMPLE, ":wait 1.2", ":show",
                ":packet weldator.vigil 02" + EXAMPLE.substring(2), ":packet weldator.vigil 0102" + EXAMPLE.substring(4),
                ":packet weldator.vigil 0101000201", ":wait 1.2", ":show", "vigil status");
        // Connecting makes the watchman send this packet to the server.
        assertTrue(out, out.contains("weldator.vigil -> server: 01 00\n"));
        String[] s = Client.shows(out);
        for (String line : new String[] {"STOCKS - about 40 min left", "A VIGIL QUESTION IS WAITING FOR YOU",
                "Pace [################----] 80%", "Strikes [X][X][X][ ][ ][ ]", "Next Vigil: in about 25 minutes"}) {
            assertTrue(line, s[0].contains(line));
        }
        // Text shown for EXAMPLE; s[2] must still show it after the ignored and bad packets.
        String example = "  HOLLOW - about 15 min left\n  Pace [####################] 100%\n"
                + "  Strikes 1 on file (not on the ladder yet)\n  Next Vigil: in about 1h 30m\n   \n  Hi\n";
        assertTrue(s[1], s[1].contains(example));
        assertTrue(s[2], s[2].contains(example));
        assertTrue(out, out.contains("Watchman: channel active, 1 STATUS packets, 1 bad, last "));
    }

    @Test
    public void testResetStatusAndTheOffSwitch() throws Exception {
        // After `vigil off`, `vigil test` still shows the window with the default demo: pace 60%
        // and two strikes.
        String out = new Client().run("Alice", "vigil off", "vigil test", ":wait 1.2", ":show", "vigil reset", ":wait 1.2",
                ":show", "vigil status", "vigil test x");
        String[] s = Client.shows(out);
        assertTrue(s[0], s[0].contains("  Pace [############--------] 60%\n  Strikes [X][X][ ][ ][ ][ ]\n"));
        assertTrue(s[0], s[0].contains("Demo: this is example data, not your real status."));
        assertTrue(s[1], s[1].contains("  Waiting for the Watchman..."));
        assertTrue(out, out.contains("Watchman: channel not active, 0 STATUS packets, 0 bad, last never"));
        out = new Client().set("tiranferthvigil", "enabled", "false").run("Alice", ":wait 0.5", ":show", "vigil");
        assertTrue(out, out.contains("tiranferthvigil disabled by properties"));
        assertFalse(out.contains("== Watchman"));
        // With enabled false only `vigil` reaches the client as unknown, giving 2 pieces.
        assertEquals(2, out.split("Unknown command", -1).length);
    }
}
