/*
 * Runs the skill advisor in client runs and checks its window dumps, console replies and the files
 * it writes: the best-ever properties file and the CSV export. Gains arrive as `:chat` lines on a
 * tab and actions as `:act` commands. Each `:show` that checks rows follows a `:wait 1.2`. Runs on
 * one Client share its files, so a later character reads what an earlier one saved.
 */
package org.weldator.skilladvisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;
import org.weldator.Client;

/** The skill advisor's jobs, run in the stand-in client. */
public class SkillAdvisorTest {
    /**
     * Start of the window's title line in a dump.
     */
    private static final String WINDOW = "== Skill Advisor - ";

    @Test
    public void theWindowOpensClosesAndListsSkillsByGainPerHour() throws Exception {
        // Plain `sadv` closes the window opened at start, and `sadv bogus` opens it again. `sadv
        // off` twice stays closed, and `:close Skill` shuts it after `sadv on`. `sadv test` shows
        // it with demo data.
        String[] s = Client.shows(new Client().set("tiranferthskilladvisor", "openAtStart", "true").run("Alice",
                ":show", "sadv", ":show", "sadv bogus", ":show", "sadv off", "sadv off", ":show", "sadv on", ":close Skill",
                ":show", "sadv test", ":wait 1.2", ":show"));
        assertTrue(s[0], s[0].contains("== Skill Advisor"));
        assertFalse(s[1].contains("== Skill Advisor"));
        assertTrue(s[2].contains("== Skill Advisor"));
        assertFalse(s[3].contains("== Skill Advisor"));
        assertFalse(s[4].contains("== Skill Advisor"));
        assertTrue(s[5], s[5].contains(WINDOW + "2 skills, 16 gains, 0 min at "));
        // Rows are ordered by gain per hour, so Blacksmithing must come before Repairing.
        int first = s[5].indexOf("  Blacksmithing | Value: 16.9056 | Per hour: 0.04");
        assertTrue(s[5], first >= 0 && first < s[5].indexOf("  Repairing | Value: 40.1028"));
    }

    @Test
    public void gainsFromSkillsTabsFillTheRowsOnceEach() throws Exception {
        // Four lines count as Skills-tab lines: the three Mining lines on Skills and SkillLog, and
        // the dig line. The Local line is not counted. The repeated timestamped line matches only
        // once, so there are 2 matches totalling 0.0123 + 0.01 = 0.0223, and the last value,
        // 21.4667, is kept.
        String out = new Client().run("Alice", "sadv on",
                ":chat Skills [12:00:01] Mining increased by 0.0123 to 21.4567",
                ":chat Skills [12:00:01] Mining increased by 0.0123 to 21.4567",
                ":chat SkillLog Mining increased by 0.01 to 21.4667.",
                ":chat Skills You dig a hole.", ":chat Local Mining increased by 1 to 22.4667",
                ":wait 1.2", ":show", "sadv status");
        assertTrue(out, out.contains(WINDOW + "1 skills, 2 gains, 0 min"));
        assertTrue(out, out.contains("  Mining | Value: 21.4667 | Per hour: - | Last gain: "));
        // The next point is 22 - 21.4667 = 0.533 away and the next big point 25 - 21.4667 = 3.533.
        // The times are "-" because two gains give no rate.
        assertTrue(out, out.contains("s | Gains: 2 | Next point: - (0.533 to 22) | Next big point: - (3.533 to 25) | Best activity: - | Best ever: -"));
        assertTrue(out, out.contains("Skill Advisor: 1 skills, 2 gains (0.0223 total) in 0 min; 4 Skills-tab lines seen, 2 matched"));
    }

    /**
     * Three Mining gains, each after a Mine forward action. The lower-case form with coordinates
     * names the same action. A Cut down action also comes before the third gain.
     */
    private static final String[] ACTIVITY = {"sadv on", ":act MINE_FORWARD", ":chat Skills Mining increased by 0.01 to 21.01",
        ":act mine_forward 4 5", ":chat Skills Mining increased by 0.01 to 21.02", ":act MINE_FORWARD 9",
        ":act CUT_DOWN 9", ":chat Skills Mining increased by 0.01 to 21.03", ":wait 1.2", ":show"};

    @Test
    public void actionsAreCreditedWithTheNextGainsAndTheBestIsKeptAcrossRestarts() throws Exception {
        Client client = new Client();
        String out = client.run("Alice", ACTIVITY);
        assertTrue(out, out.contains("server <- action 145 from 1 on [4, 5]"));
        assertTrue(out, out.contains("Best activity: Mine forward 0.3000/hr (n=3) | Best ever: Mine forward 0.3000/hr (n=3)"));
        String ever = new String(Files.readAllBytes(client.file("skill_advisor_best_ever_v2.properties").toPath()), "UTF-8");
        // Entries are keyed by the lower-case skill and its ten-point bracket, 21.01 falling in
        // bracket 2. Each value holds the rate, the action name and n, separated by bars.
        assertTrue(ever, ever.matches("(?s).*\\nmining\\.2=0\\.3[0-9]*\\|Mine forward\\|3\\n.*"));
        // Bob reads the same file. His value of 29 is still in bracket 2, so he sees Alice's best,
        // while 30 falls in bracket 3 and finds none.
        out = client.run("Bob", "sadv on", ":chat Skills Mining increased by 0.01 to 29", ":wait 1.2", ":show");
        assertTrue(out, out.contains("Best activity: - | Best ever: Mine forward 0.3000/hr (n=3)"));
        out = client.run("Bob", "sadv on", ":chat Skills Mining increased by 0.01 to 30", ":wait 1.2", ":show");
        assertTrue("another bracket", out.contains("Best activity: - | Best ever: -"));
    }

    @Test
    public void bestEverIsReadBackPerSkillAndTenPointBracketWithoutForeignEntries() throws Exception {
        Client client = new Client();
        FileWriter ever = new FileWriter(client.file("skill_advisor_best_ever_v2.properties"));
        // Mining's entry has an action name with coordinates, Fishing's a class@hex name, and
        // Woodcutting's has no fields.
        ever.write("mining.2=0.5|Improve @ 3,4|3\nfishing.1=0.4|PlayerAction@1f2e|5\ndigging.0=0.2|Dig|4\nwoodcutting.1=0.3\n");
        ever.close();
        String out = client.run("Alice", "sadv on", ":chat Skills Mining increased by 0.01 to 25",
                ":chat Skills Fishing increased by 0.01 to 15", ":chat Skills Digging increased by 0.01 to 5",
                ":chat Skills Woodcutting increased by 0.01 to 15", ":chat Skills Forestry increased by 0.01 to 5",
                ":wait 1.2", ":show");
        assertTrue(out, out.contains("  Digging | Value: 5.0000 | "));
        assertTrue(out, out.contains("Best activity: - | Best ever: Dig 0.2000/hr (n=4)"));
        // Only Digging keeps its stored best. The three odd entries are dropped and Forestry has
        // none, so four rows show "Best ever: -" and split with limit -1 gives 5 pieces.
        assertEquals(out, 5, out.split("Best ever: -", -1).length);
    }

    @Test
    public void actionHooksOffLeavesGainsUncredited() throws Exception {
        // With actionHooks off the three gains are still counted, but no action is credited.
        String out = new Client().set("tiranferthskilladvisor", "actionHooks", "false").run("Alice", ACTIVITY);
        assertTrue(out, out.contains("Gains: 3 | "));
        assertTrue(out, out.contains("Best activity: - | Best ever: -"));
    }

    @Test
    public void csvExportWritesTheRowsInTheWorkingFolder() throws Exception {
        Client client = new Client();
        String out = client.run("Alice", ":chat Skills Mining increased by 0.0123 to 21.4567", "sadv csv");
        assertTrue(out, out.contains("Skill Advisor saved " + client.file("skill_advisor.csv").getAbsolutePath()));
        String csv = new String(Files.readAllBytes(client.file("skill_advisor.csv").toPath()), "UTF-8");
        // With a single gain the rate is 0.0000. The skill and best-activity columns are quoted,
        // and the row ends with the session gain, the gain count and "-".
        assertTrue(csv, csv.startsWith("skill,value,gain_per_hour,seconds_since_last_gain,session_gain,gains,best_activity\n"
                + "\"Mining\",21.4567,0.0000,"));
        assertTrue(csv, csv.endsWith(",0.0123,1,\"-\"\n"));
    }

    @Test
    public void testResetAndStatusAndTheOffSwitch() throws Exception {
        Client client = new Client();
        // The demo data matches 16 gains without any Skills-tab line. After the reset a real
        // Digging gain rebuilds the rows from nothing.
        String out = client.run("Alice", "sadv test", "sadv status", ":wait 1.2", "sadv reset", "sadv status",
                ":chat Skills Digging increased by 0.1 to 10", ":wait 1.2", ":show");
        assertTrue(out, out.contains("Skill Advisor demo data loaded (sadv reset clears it)"));
        assertTrue(out, out.contains("Skill Advisor: 2 skills, 16 gains (0.0096 total) in 0 min; 0 Skills-tab lines seen, 16 matched"));
        assertTrue(out, out.contains("Skill Advisor data cleared"));
        assertTrue(out, out.contains("Skill Advisor: 0 skills, 0 gains (0.0000 total)"));
        assertTrue("rows rebuilt after the reset", out.contains(WINDOW + "1 skills, 1 gains") && out.contains("  Digging | ")
                && !out.contains("Blacksmithing"));
        assertFalse("demo data never reaches the best-ever store", client.file("skill_advisor_best_ever_v2.properties").exists());
        // With enabled false both `sadv` and `sadv status` fall through to the client, so "Unknown
        // command" appears twice and splits into 3 pieces.
        out = new Client().set("tiranferthskilladvisor", "enabled", "false").run("Alice", "sadv", "sadv status");
        assertTrue(out, out.contains("tiranferthskilladvisor disabled by properties"));
        assertEquals(3, out.split("Unknown command", -1).length);
    }
}
