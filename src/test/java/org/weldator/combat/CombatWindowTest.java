package org.weldator.combat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.weldator.Client;

/** The combat window's jobs, run in the stand-in client. */
public class CombatWindowTest {
    @Test
    public void chudOpensClosesAndTogglesAndTheCloseButtonHoldsOffAutoOpen() throws Exception {
        String[] s = Client.shows(new Client().run("Alice", "chud on", ":show", "chud off", ":show", "chud", ":show",
                "chud whatever", ":show", "chud on", ":close Combat", ":show", ":fight on", ":wait 1", ":show"));
        assertTrue(s[0].contains("== Combat at "));
        assertFalse(s[1].contains("== Combat"));
        assertTrue(s[2].contains("== Combat"));
        assertFalse(s[3].contains("== Combat"));
        assertFalse(s[4].contains("== Combat"));
        assertFalse(s[5], s[5].contains("== Combat"));
    }

    @Test
    public void demoFightShowsItsReadoutAndTheSummaryAfterTwelveSeconds() throws Exception {
        String[] s = Client.shows(new Client().run("Alice", "chud test", ":wait 1", ":show", ":wait 12.5", ":show"));
        for (String line : new String[] {"Health   [============--------] 62%",
                "Style aggressive, footing 80%, distance 1.5 tiles", "Test wolf: hurt", "Rating: +1, stronger than you",
                "Dealt  2 hits, 1 missed, 1 crit, total 45.6", "Taken  2 hits, 1 avoided, 0 crit, total 23.0",
                "You > Test wolf: CRITICAL hit (torso) 31.4", "head leather/good; torso chain/very good; legs bare"}) {
            assertTrue(line, s[0].contains(line));
        }
        assertFalse(s[0].contains("Last fight"));
        assertTrue(s[1], s[1].contains("Last fight: won, 14.3 s, 7 rounds, dealt 61.5 (2 hits), taken 23.0 (2 hits)"));
    }

    @Test
    public void serverFeedShowsInTheWindow() throws Exception {
        String out = new Client().run("Alice", ":connect", "chud on", "chud status",
                ":packet weldator.combat " + Client.hex(Demo.status(0.5, 0.2, 500, "Bear", 4, -2)),
                ":packet weldator.combat " + Client.hex(Demo.hit(true, "Bear", "neck", 2, 0, 3, 9.5f)),
                ":packet weldator.combat " + Client.hex(Demo.wounds()),
                ":packet weldator.combat " + Client.hex(Demo.armour()),
                ":wait 1", ":show", "chud status",
                ":packet weldator.combat " + Client.hex(Demo.end()), ":wait 1", ":show");
        assertTrue(out, out.contains("weldator.combat -> server: 01 00 1f"));
        String[] s = Client.shows(out);
        assertTrue(s[0], s[0].contains("Combat HUD: server channel active, channel silent"));
        for (String line : new String[] {"Health   [==========----------] 50%", "Bear: badly hurt",
                "Rating: -2, far weaker than you", "You > Bear: hit (neck) 9.5", "left arm: slash, moderate, BLEEDING",
                "head leather/good; torso chain/very good; legs bare"}) {
            assertTrue(line, s[0].contains(line));
        }
        assertTrue(s[1], s[1].contains("Combat HUD: server channel active, channel delivering"));
        assertTrue(s[1], s[1].contains("Last fight: won, 14.3 s, 7 rounds, dealt 61.5 (1 hits), taken 23.0 (0 hits)"));
    }

    @Test
    public void combatChatLinesReachTheWindowInBothChatFormsAndOtherTabsAreIgnored() throws Exception {
        String[] s = Client.shows(new Client().run("Alice", "chud on",
                ":chat Combat You hit the wolf hard in the head and harm it.",
                ":chat combat [10:01:02] You miss the wolf.",
                ":chat Local You hit the rat in the leg and harm it.",
                ":wait 1", ":show"));
        assertTrue(s[0], s[0].contains("Dealt  1 hits, 1 missed, 0 crit"));
    }

    @Test
    public void theClientsReadingsOpenTheWindowBeepOnceAndCloseTheFight() throws Exception {
        String out = new Client().set("tiranferthcombat", "fightIdleSeconds", "3").run("Alice",
                ":player 80 50", ":target 40 Grey wolf", ":fight on", ":wait 1", ":show",
                ":player 90 50", ":wait 1", ":fight off", ":player 10 50", ":wait 4", ":show");
        String[] s = Client.shows(out);
        assertTrue(s[0], s[0].contains("IN COMBAT"));
        assertTrue(s[0], s[0].contains("Health   [====----------------] 20%"));
        assertTrue(s[0], s[0].contains("Grey wolf\n           [========------------]"));
        assertEquals(1, out.length() - out.replace("\u0007", "").length());
        assertTrue(s[1], s[1].contains("Not in combat"));
        assertTrue(s[1], s[1].contains("Last fight: "));
    }

    @Test
    public void chudResetClearsTheReadout() throws Exception {
        String[] s = Client.shows(new Client().run("Alice", "chud test", "chud reset", ":wait 1", ":show"));
        assertTrue(s[0], s[0].contains("Combat window data cleared"));
        assertTrue(s[0], s[0].contains("(nothing yet)"));
        assertFalse(s[0], s[0].contains("Test wolf"));
    }

    @Test
    public void settingsFromThePropertiesFileTakeEffect() throws Exception {
        String[] s = Client.shows(new Client().set("tiranferthcombat", "openAtStart", "true")
                .set("tiranferthcombat", "showArmour", "false").run("Alice", ":show", "chud test", ":wait 1", ":show"));
        assertTrue(s[0], s[0].contains("== Combat"));
        assertTrue(s[1], s[1].contains("Test wolf: hurt"));
        assertFalse(s[1], s[1].contains("ARMOUR"));
    }
}
