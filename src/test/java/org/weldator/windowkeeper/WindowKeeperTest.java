/*
 * Runs the window keeper in client runs and checks where windows end up and what it writes.
 * Layouts live under players/<character>/windows: stock files named by screen size and the
 * keeper's windowkeeper-layout.txt. players/windowkeeper-seed.txt starts new characters. stock
 * writes Alice's 1280x800 stock file into a fresh client before the run. The `:wait` before each
 * `:show` leaves time for the placement the tests expect about 5 s in.
 */
package org.weldator.windowkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Test;
import org.weldator.Client;

/** The window keeper's jobs, run in the stand-in client at 1280x800 (windows placed 5 s in). */
public class WindowKeeperTest {
    /**
     * Start of the inventory window's line in a dump.
     */
    private static final String INVENTORY = "== Inventory at ";

    private static void write(File file, String text) throws Exception {
        // Creates the nested players folders first, since FileWriter does not.
        file.getParentFile().mkdirs();
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static Client stock(String text) throws Exception {
        Client client = new Client();
        write(client.file("players/Alice/windows/windows_1280x800.txt"), text);
        return client;
    }

    @Test
    public void aCharacterStartsFromItsLayoutElseTheSeedElseTheNearestStockFile() throws Exception {
        // Of the three stock files, only the one named for the 1280x800 screen is adopted.
        Client client = stock("inventory=700 200 300 400 6\n");
        write(client.file("players/Alice/windows/windows_1024x768.txt"), "inventory=1 1 300 400 6\n");
        write(client.file("players/Alice/windows/windows_640x480.txt"), "inventory=2 2 300 400 6\n");
        String out = client.run("Alice", ":wait 7", ":show");
        assertTrue(out, out.contains("first run: adopted 1 windows from windows_1280x800.txt"));
        assertTrue(out, out.contains(INVENTORY + "700,200 size 300x400"));
        // A record is a name, a tab and eight numbers. The comment line, the space-separated line,
        // the line with an empty name and the line with three numbers are skipped, leaving 1
        // record.
        write(client.file("players/Alice/windows/windowkeeper-layout.txt"), "# records\ninventory\t30 40 300 400 0 1 1280 800\n"
                + "nameless 1 2 3 4 5 6 7 8\n\tbroken 1 2 3 4 5 6 7 8\nshort\t1 2 3\n");
        out = client.run("Alice", ":wait 7", ":show");
        assertTrue(out, out.contains("loaded 1 window records for Alice from windowkeeper-layout.txt"));
        assertTrue(out, out.contains(INVENTORY + "30,40 size 300x400"));
        // The valid record is written back unchanged after the run.
        assertTrue(read(client.file("players/Alice/windows/windowkeeper-layout.txt")),
                read(client.file("players/Alice/windows/windowkeeper-layout.txt")).contains("\ninventory\t30 40 300 400 0 1 1280 800\n"));
        // Bob has neither a layout nor a stock file, so the seed places his inventory.
        write(client.file("players/windowkeeper-seed.txt"), "inventory\t50 60 300 400 0 1 1280 800\n");
        out = client.run("Bob", ":wait 7", ":show");
        assertTrue(out, out.contains("new character Bob: adopted 1 windows from the device seed windowkeeper-seed.txt"));
        assertTrue(out, out.contains(INVENTORY + "50,60 size 300x400"));
    }

    @Test
    public void aChangedLayoutIsSavedAtExitAndAFirstRevisionSeedsNewCharacters() throws Exception {
        // The stock entry named "4" is adopted but never written to the layout. The watchman
        // window gets its own record.
        Client client = stock("inventory=700 200 300 400 6\n4=1 1 1 1 6\n");
        client.run("Alice", ":wait 9", ":move inventory 500 100", ":wait 0.5");
        String layout = read(client.file("players/Alice/windows/windowkeeper-layout.txt"));
        assertTrue(layout, layout.contains("\ninventory\t500 100 300 400 2 1 1280 800\n"));
        assertTrue(layout, layout.contains("\ntiranferthvigil\t840 20 420 190 0 1 1280 800\n"));
        assertFalse(layout, layout.contains("\n4\t"));
        // The seed is an exact copy of this first layout, so Carol starts with the inventory where
        // Alice moved it.
        assertEquals(layout, read(client.file("players/windowkeeper-seed.txt")));
        String out = client.run("Carol", ":wait 7", ":show");
        assertTrue(out, out.contains(INVENTORY + "500,100"));
    }

    @Test
    public void afterAResizeEveryWindowIsPlacedAgain() throws Exception {
        // The gap on the right is kept across the resize: 1280 - 1000 = 280, so x = 1920 - 280 -
        // 300 = 1340, while y = 200 stays.
        String[] s = Client.shows(stock("inventory=700 200 300 400 6\n").run("Alice", ":wait 7", ":resize 1920 1080", ":wait 4", ":show"));
        assertTrue(s[0], s[0].contains(INVENTORY + "1340,200 size 300x400"));
    }

    @Test
    public void theConsoleKeepsTheUsersPlaceWhenShownAgain() throws Exception {
        // The console first appears at 0,600. After being moved to 300,100 and toggled off and on,
        // it comes back at 300,100.
        String[] s = Client.shows(new Client().run("Alice", ":wait 7", ":console", ":show", ":move console 300 100",
                ":wait 1", ":console", ":console", ":wait 0.5", ":show"));
        assertTrue(s[0], s[0].contains("== Console at 0,600 size 600x200"));
        assertTrue(s[1], s[1].contains("console toggled: put back at 300,100 size 600x200"));
        assertTrue(s[1], s[1].contains("== Console at 300,100 size 600x200"));
    }

    @Test
    public void autostartTypesItsCommandsAfterMouseUseAndThenTheOpenCommands() throws Exception {
        // "ali*" covers Alice. Autostart waits 5 s and then for mouse use. The launch delay opens
        // tiranferthcombat through its open command. tiranferthskilladvisor has an open command
        // but is not in openAtLaunch, so it stays shut.
        Client client = new Client().set("tiranferthwindowkeeper", "autostart.characters", "bob, ali*")
                .set("tiranferthwindowkeeper", "autostart.commands", "vigil test 1 1 50, guide status")
                .set("tiranferthwindowkeeper", "autostart.delaySeconds", "5")
                .set("tiranferthwindowkeeper", "launchDelaySeconds", "1")
                .set("tiranferthwindowkeeper", "openAtLaunch", "tiranferthcombat")
                .set("tiranferthwindowkeeper", "openCommand.tiranferthcombat", "chud on")
                .set("tiranferthwindowkeeper", "openCommand.tiranferthskilladvisor", "sadv on");
        // At 6.5 s nothing has started until the mouse is used; 3 s after `:mouse`, the command
        // has run and the combat window is open.
        String out = client.run("Alice", ":wait 6.5", ":show", ":mouse 5 5", ":wait 3", ":show");
        String[] s = Client.shows(out);
        assertTrue(s[0], s[0].contains("autostart: waiting for you to use the mouse before starting"));
        assertFalse(s[0], s[0].contains("Watchman demo loaded"));
        assertTrue(s[1], s[1].contains("autostart: vigil test 1 1 50\nWatchman demo loaded"));
        assertTrue(s[1], s[1].contains("opening tiranferthcombat with: chud on"));
        assertTrue(s[1], s[1].contains("== Combat at "));
        assertFalse(s[1], s[1].contains("Skill Advisor"));
        // Carol matches neither pattern, so nothing runs and no combat window opens.
        out = client.run("Carol", ":wait 6.5", ":mouse 5 5", ":wait 3", ":show");
        assertTrue(out, out.contains("autostart: Carol is not in autostart.characters, nothing started"));
        assertFalse(out, out.contains("== Combat"));
    }

    @Test
    public void aWindowTheClientMovesRightAfterPlacementIsPutBack() throws Exception {
        // A move at 6.6 s, right after placement, is undone and the window is put back at its
        // placed spot.
        String out = stock("inventory=700 200 300 400 6\n").run("Alice", ":wait 6.6", ":move inventory 10 10", ":wait 2", ":show");
        assertTrue(out, out.contains("inventory was moved by the client to 10,10 after placement; putting it back at 700,200"));
        assertTrue(out, out.contains(INVENTORY + "700,200"));
    }

    @Test
    public void settingsDecideWhatIsTouched() throws Exception {
        String stock = "inventory=700 200 300 400 6\n";
        // With manageAllOpen false the inventory is placed but not opened. Naming it in manageOpen
        // as "INV*" opens it.
        String out = stock(stock).set("tiranferthwindowkeeper", "manageAllOpen", "false").run("Alice", ":wait 7", ":show");
        assertFalse("placed but not opened", out.contains(INVENTORY));
        out = stock(stock).set("tiranferthwindowkeeper", "manageAllOpen", "false")
                .set("tiranferthwindowkeeper", "manageOpen", "INV*").run("Alice", ":wait 7", ":show");
        assertTrue(out, out.contains(INVENTORY + "700,200"));
        // An ignored window is not opened either.
        out = stock(stock).set("tiranferthwindowkeeper", "ignore", "inventory").run("Alice", ":wait 7", ":show");
        assertFalse(out, out.contains(INVENTORY));
        Client off = stock(stock).set("tiranferthwindowkeeper", "enabled", "false");
        out = off.run("Alice", ":wait 7", ":show");
        assertFalse(out, out.contains(INVENTORY));
        // When the keeper is disabled, the run writes no layout file at all.
        assertFalse(off.file("players/Alice/windows/windowkeeper-layout.txt").exists());
    }
}
