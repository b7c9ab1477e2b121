/*
 * Calls the combat state and configuration directly: binary messages through handle, chat lines
 * through onChatLine, and the client's own readings through vanilla with an explicit clock in ms.
 * Rendering yields text lines whose wording and green channel are checked. State and config are
 * static, so clear runs both before and after each test: it configures from empty properties,
 * resets the state and feeds one neutral reading. text joins the rendered lines into one string,
 * and line picks the first line with a given prefix, or null if there is none.
 */
package org.weldator.combat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the combat jobs rest on, called directly. */
public class CombatRulesTest {
    @Before
    public void clear() {
        CombatMod mod = new CombatMod();
        mod.configure(new Properties());
        CombatState.reset();
        CombatState.vanilla(-1, -1, "", -1, false, 0);
    }

    @After
    public void defaults() {
        clear();
    }

    private static String text(List<CombatState.Line> lines) {
        StringBuilder s = new StringBuilder();
        for (CombatState.Line l : lines) s.append(l.text).append('\n');
        return s.toString();
    }

    private static CombatState.Line line(String start) {
        for (CombatState.Line l : CombatState.render(System.currentTimeMillis())) {
            if (l.text.startsWith(start)) return l;
        }
        return null;
    }

    @Test
    public void handleRejectsOtherVersionsUnknownTypesAndTruncatedMessages() throws Exception {
        // Two-byte messages with an unaccepted first or second byte are refused outright.
        assertFalse(CombatState.handle(ByteBuffer.wrap(new byte[] {2, 1})));
        assertFalse(CombatState.handle(ByteBuffer.wrap(new byte[] {1, 9})));
        assertTrue(CombatState.handle(Demo.armour()));
        ByteBuffer wounds = Demo.wounds();
        // Cutting two bytes off a valid wounds message gets it refused, and none of it reaches the
        // readout. The full message afterwards shows both wounds.
        wounds.limit(wounds.limit() - 2);
        assertFalse(CombatState.handle(wounds));
        assertFalse(text(CombatState.render(System.currentTimeMillis())).contains("Wounds"));
        ByteBuffer hit = Demo.hit(true, "Bear", "neck", 2, 0, 3, 9.5f);
        hit.limit(hit.limit() - 1);
        assertFalse(CombatState.handle(hit));
        assertTrue(CombatState.handle(Demo.wounds()));
        assertTrue(text(CombatState.render(System.currentTimeMillis())).contains("Wounds (2)"));
    }

    @Test
    public void chatPatternsInferHitsStrengthsEvasionsAndMisses() {
        // The bracketed timestamp is skipped, "very lightly" reads as grazing and a glance off
        // armour as a dodge. A line between two other creatures is dropped. Totals are two hits,
        // one miss and one crit.
        CombatState.onChatLine("[10:00:00] You hit the wolf very lightly in the left leg and scratch it.");
        CombatState.onChatLine("The wolf hits you lightly in the face and harms you. The wolf hits your face and hurts it.");
        CombatState.onChatLine("The attack from the wolf glances off your armour.");
        CombatState.onChatLine("You miss the wolf.");
        CombatState.onChatLine("You hit the wolf critically in the head and damage it.");
        CombatState.onChatLine("The rat hits the cat in the tail and bites it.");
        String t = text(CombatState.render(System.currentTimeMillis()));
        assertTrue(t, t.contains("You > enemy: hit (left leg) grazing"));
        assertTrue(t, t.contains("enemy > you: dodged"));
        assertTrue(t, t.contains("You > enemy: miss"));
        assertTrue(t, t.contains("You > enemy: CRITICAL hit (head)"));
        assertTrue(t, t.contains("Dealt  2 hits, 1 missed, 1 crit"));
        assertFalse(t, t.contains("cat"));
    }

    @Test
    public void chatIsIgnoredForFiveSecondsAfterAChannelHit() throws Exception {
        // A hit from the server channel opens a five-second window in which chat is not counted,
        // so the miss that follows adds nothing.
        CombatState.handle(Demo.hit(false, "Bear", "neck", 2, 0, 3, 9.5f));
        CombatState.onChatLine("You miss the bear.");
        assertTrue(text(CombatState.render(System.currentTimeMillis())).contains("Dealt  0 hits, 0 missed"));
    }

    @Test
    public void fightsStartOnVanillaFightingAndEndAfterTheIdleTime() {
        // The last two arguments are the fighting flag and the time. With the default idle time, a
        // fight survives 5 s without the flag but ends 10 001 ms after its last flagged reading.
        CombatState.vanilla(10, 50, "Wolf", 80, true, 100_000);
        assertTrue(CombatState.isFighting());
        CombatState.vanilla(10, 50, "Wolf", 80, false, 105_000);
        assertTrue(CombatState.isFighting());
        CombatState.vanilla(10, 50, "Wolf", 80, false, 110_001);
        assertFalse(CombatState.isFighting());
        String t = text(CombatState.render(110_001));
        // A fight with no hits reports 0.0 s and all-zero counts.
        assertTrue(t, t.contains("Last fight: 0.0 s, dealt 0 hits / 0 missed, taken 0 hits / 0 avoided"));

        CombatState.vanilla(10, 50, "Wolf", 80, true, 200_000);
        CombatState.vanilla(10, 50, "Wolf", 80, true, 220_000);
        assertTrue(CombatState.isFighting());
        // Even with the flag on, 250 001 is more than three 10 s idle periods past the earlier
        // readings, which ends the fight.
        CombatState.vanilla(10, 50, "Wolf", 80, true, 250_001);
        assertFalse("three idle periods end a fight even while vanilla says fighting", CombatState.isFighting());
    }

    @Test
    public void lowHealthFiresOnceAndRearmsOnlyWellAboveTheThreshold() {
        // The assertion messages treat the first argument as damage: 65 means 35% health, so 80 is
        // 20%. That is under the default threshold of 25%, and the warning fires only once.
        CombatState.vanilla(80, 50, "", -1, false, 0);
        assertTrue(CombatState.lowHealthCrossed());
        assertFalse(CombatState.lowHealthCrossed());
        CombatState.vanilla(65, 50, "", -1, false, 0);
        assertFalse(CombatState.lowHealthCrossed());
        CombatState.vanilla(80, 50, "", -1, false, 0);
        assertFalse("35% health has not re-armed it", CombatState.lowHealthCrossed());
        // 55 is 45% health, high enough to re-arm without firing. 0.8 is then read as a fraction,
        // which is 20% health again, and it fires.
        CombatState.vanilla(55, 50, "", -1, false, 0);
        assertFalse(CombatState.lowHealthCrossed());
        CombatState.vanilla(0.8, 50, "", -1, false, 0);
        assertTrue("fractions count as well as percentages", CombatState.lowHealthCrossed());
    }

    @Test
    public void renderKeepsHitLinesAndColoursByHealthAndSide() throws Exception {
        CombatConfig.hitLines = 3;
        // Even i are the player's hits and odd i the enemy's, each dealing i. i == 4 is a miss.
        // Only the newest three of the five are kept, listed newest first.
        for (int i = 0; i < 5; i++) CombatState.handle(Demo.hit(i % 2 == 0, "Bear", "", 0, i == 4 ? 2 : 0, 0, i));
        String t = text(CombatState.render(System.currentTimeMillis()));
        assertTrue(t, t.contains("LAST HITS\nYou > Bear: miss\nBear > you: hit 3.0\nYou > Bear: hit 2.0\n"));
        // The green channel tells side and outcome: a miss is 0.7, a hit taken 0.4 and a hit dealt
        // 1.0.
        assertEquals(0.7f, line("You > Bear: miss").g, 0f);
        assertEquals(0.4f, line("Bear > you: hit").g, 0f);
        assertEquals(1.0f, line("You > Bear: hit").g, 0f);
        // 70% health stays at full green, while 25% health drops to 0.4.
        CombatState.vanilla(30, 20, "", -1, false, 0);
        assertEquals(1.0f, line("Health").g, 0f);
        assertEquals(0.4f, line("Stamina").g, 0f);
        CombatState.vanilla(75, 60, "", -1, false, 0);
        assertEquals(0.4f, line("Health").g, 0f);
    }

    @Test
    public void configureClampsNumbersAndFallsBackOnText() {
        Properties p = new Properties();
        p.setProperty("reopenSuppressMinutes", "5000");
        p.setProperty("fightIdleSeconds", "1");
        p.setProperty("hitLines", "99");
        p.setProperty("lowHealthPercent", "abc");
        p.setProperty("rating.-2", " pushover ");
        new CombatMod().configure(p);
        // 5000 minutes is capped at a day and stored in ms. 1 s rises to 3 s, and 99 lines falls
        // to 30. Unreadable text falls back to 25. The phrase is trimmed and rating -2 lands at
        // index 0, while band names that were not set keep their defaults.
        assertEquals(1440 * 60_000, CombatConfig.reopenSuppressMs);
        assertEquals(3000, CombatConfig.fightIdleMs);
        assertEquals(30, CombatConfig.hitLines);
        assertEquals(25, CombatConfig.lowHealthPercent);
        assertEquals("pushover", CombatConfig.ratingPhrases[0]);
        assertEquals("unhurt", CombatConfig.bandNames[1]);
    }
}
