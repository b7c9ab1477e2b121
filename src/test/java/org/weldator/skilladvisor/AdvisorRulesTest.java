/*
 * Calls AdvisorState's gain parsing, action crediting, rates and text formats directly, and calls
 * SkillAdvisorMod's action naming, partly through reflection. AdvisorState is static, so reset
 * runs before each test. For the whole class, the user.dir property points at a new temporary
 * folder and is restored afterwards. row looks a skill up in the rows built for a given time, and
 * the asserts read its cells by position.
 */
package org.weldator.skilladvisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrodex.shared.constants.PlayerAction;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The skill advisor's rules, called directly. */
public class AdvisorRulesTest {
    private static String userDir;

    @BeforeClass
    public static void workingFolder() throws Exception {
        userDir = System.getProperty("user.dir");
        // The temporary folder is made inside the original working folder, and this class does not
        // remove it.
        System.setProperty("user.dir", Files.createTempDirectory(Paths.get(userDir), "advisor").toString());
    }

    @AfterClass
    public static void back() {
        System.setProperty("user.dir", userDir);
    }

    @Before
    public void reset() {
        AdvisorState.reset();
    }

    private static String[] row(String skill, long now) {
        for (AdvisorState.Row r : AdvisorState.rows(now)) {
            if (r.name.equals(skill)) return r.cells;
        }
        // Gives null when no row has that skill name at that time.
        return null;
    }

    @Test
    public void gainLinesMatchOnlyTheWholePatternAndAValueGoingBackCounts() {
        // Five lines are seen and three match. ".5" without a leading digit fails, and so does the
        // line with text after the value. Fighting's value then goes back from 10.5 to 10 and
        // still counts, giving 10.0000 in cell 0 and 2 gains in cell 3.
        AdvisorState.onChatLine("Body strength increased by 0.25 to 10.5.");
        AdvisorState.onChatLine("Fighting increased by .5 to 11");
        AdvisorState.onChatLine("Fighting increased by 0.5 to 11 today");
        AdvisorState.onChatLine("Fighting increased by 0.5 to 10.5");
        AdvisorState.onChatLine("Fighting increased by 0.5 to 10");
        assertTrue(AdvisorState.status(), AdvisorState.status().endsWith("5 Skills-tab lines seen, 3 matched"));
        assertEquals("10.0000", row("Fighting", System.currentTimeMillis())[0]);
        assertEquals("2", row("Fighting", System.currentTimeMillis())[3]);
        assertEquals("10.5000", row("Body strength", System.currentTimeMillis())[0]);
    }

    @Test
    public void aGainIsSplitAmongTheActionsOfTheThirtySecondsBeforeIt() {
        long t = System.currentTimeMillis();
        AdvisorState.onAction("Repair");
        AdvisorState.onAction("Improve @ 12,34");
        // Gains at 1, 2 and 3 s are within 30 s of all four actions, which leaves Repair the best
        // with n=3.
        AdvisorState.recordGain("Smithing", 0.006, 20.1, "20.1", t + 1000);
        AdvisorState.onAction("Improve");
        AdvisorState.onAction("Repair");
        AdvisorState.recordGain("Smithing", 0.006, 20.2, "20.2", t + 2000);
        AdvisorState.recordGain("Smithing", 0.006, 20.3, "20.3", t + 3000);
        assertEquals("Repair 0.1440/hr (n=3)", row("Smithing", t + 3000)[6]);
        // At 29 s the actions are still inside the window. Repair was done twice but is credited
        // once for this gain, so n goes from 3 to 4.
        AdvisorState.recordGain("Smithing", 0.006, 20.4, "20.4", t + 29_000);
        assertEquals("a repeated action counts once", "Repair 0.1800/hr (n=4)", row("Smithing", t + 29_000)[6]);
        // From 31 s on no action lies in the last 30 s, so these larger gains credit nobody and
        // Repair's line stays the same.
        AdvisorState.recordGain("Smithing", 0.3, 20.7, "20.7", t + 31_000);
        AdvisorState.recordGain("Smithing", 0.3, 21.0, "21.0", t + 32_000);
        AdvisorState.recordGain("Smithing", 0.3, 21.3, "21.3", t + 33_000);
        assertEquals("outside the window gains go to nobody", "Repair 0.1800/hr (n=4)", row("Smithing", t + 33_000)[6]);
    }

    @Test
    public void rateAndNextPointsFollowTheGainsOfTheLastFifteenMinutes() {
        long now = System.currentTimeMillis();
        // The 20-minute-old gain is outside the 15-minute window. The three gains of 0.1 over the
        // 10 minutes they span give 0.3 in 1/6 hour, which is 1.8 per hour. At that rate 0.1 to 17
        // takes 0.1 / 1.8 h ≈ 3.3 min, shown as 3m. 3.1 to 20 takes 3.1 / 1.8 ≈ 1.7 h.
        AdvisorState.recordGain("Mining", 5, 15, "15", now - 20 * 60_000L);
        AdvisorState.recordGain("Mining", 0.1, 16.7, "16.7", now - 10 * 60_000L);
        AdvisorState.recordGain("Mining", 0.1, 16.8, "16.8", now - 5 * 60_000L);
        AdvisorState.recordGain("Mining", 0.1, 16.9, "16.9", now);
        String[] cells = row("Mining", now);
        assertEquals("1.8000/hr", cells[1]);
        assertEquals("3m (0.100 to 17)", cells[4]);
        assertEquals("1.7h (3.100 to 20)", cells[5]);
        // A value already on a multiple of 5 targets the next multiple, 20. A rate of 0 shows "-"
        // for the time.
        assertEquals("- (5.000 to 20)", AdvisorState.nextText(15.0, 5, 0));
        // duration takes hours: 47/3600 h is shown in seconds, 12.4 h in hours, and 76.8 h as 3.2
        // days.
        assertEquals("47s", AdvisorState.duration(47 / 3600.0));
        assertEquals("12.4h", AdvisorState.duration(12.4));
        assertEquals("3.2d", AdvisorState.duration(76.8));
        AdvisorState.reset();
        AdvisorState.recordGain("Mining", 0.1, 17, "17", now);
        AdvisorState.recordGain("Mining", 0.1, 17.1, "17.1", now + 10_000);
        // Two gains 10 s apart are not enough history for a rate, so cell 1 is "-".
        assertEquals("too little history", "-", row("Mining", now + 20_000)[1]);
    }

    private static String actionName(Object action) throws Exception {
        // actionName is private and static, hence the reflection and the null receiver.
        Method m = SkillAdvisorMod.class.getDeclaredMethod("actionName", Object.class);
        m.setAccessible(true);
        return (String) m.invoke(null, action);
    }

    @Test
    public void actionsAreNamedByTheirNameElseTheirConstantElseTheirBind() throws Exception {
        // pretty trims the text, turns the dot into a space and capitalises the first letter. It
        // gives null for text of punctuation only and for a class@hex form.
        assertEquals("Spell cast", SkillAdvisorMod.pretty(" spell.cast "));
        assertNull(SkillAdvisorMod.pretty("_ ."));
        assertNull(SkillAdvisorMod.pretty("PlayerAction@1f2e"));
        assertEquals("Improve", actionName(PlayerAction.IMPROVE));
        // When the name is null the constant is prettified. When the constant is unusable the
        // number is shown, and anything that is not a PlayerAction becomes plain "Action".
        assertEquals("Dig here", actionName(new PlayerAction((short) 999, null, "DIG_HERE")));
        assertEquals("Action #999", actionName(new PlayerAction((short) 999, null, "@")));
        assertEquals("Action", actionName("not an action"));
    }
}
