/*
 * Drives the guide through scripted client runs and checks its console replies and the pixels of
 * the screenshots written by `:png`. Each test builds a Client, runs a list of commands for one
 * character, then reads the output string or loads the PNG files through client.file. Screen
 * checks crop a region and search it for a colour with Client.find. The asserts read its result as
 * x limits in entries 0 and 2, y limits in entries 1 and 3, and a count of matching pixels in
 * entry 4. Server packets are built by bytes and packet, which write their fields in argument
 * order.
 */
package org.weldator.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.gotti.wurmunlimited.modcomm.PacketWriter;
import org.junit.Test;
import org.weldator.Client;

/** The guide's jobs, run in the stand-in client. */
public class GuideTest {
    /**
     * Colour searched for the arrow's fill; every check in this class uses a tolerance of 30 with
     * it.
     */
    static final int ARROW = 0xffd600;
    /**
     * Colour searched for the route line on the map, also with a tolerance of 30.
     */
    static final int CYAN = 0x33e5ff;

    private static BufferedImage png(Client client, String name) throws Exception {
        // The file must already exist, since every caller crops the image straight away.
        return ImageIO.read(client.file(name));
    }

    /** The top centre, where the arrow is: x 400 to 880, y 0 to 400 of the frame. */
    private static BufferedImage top(Client client, String name) throws Exception {
        // The crop starts at frame x 400 and is 480 wide, so crop x 240 is frame x 640, the centre
        // column that pointing measures from. getSubimage throws if the frame is smaller than
        // 880x400.
        return png(client, name).getSubimage(400, 0, 480, 400);
    }

    /** How far the arrow's fill reaches from the arrow's centre (x 240 of the top, centreY) along a direction, forward minus backward. */
    static double pointing(BufferedImage top, int centreY, double dx, double dy) {
        double forward = 0, backward = 0;
        for (int y = 0; y < top.getHeight(); y++) {
            for (int x = 0; x < top.getWidth(); x++) {
                // Each pixel is tested alone by passing a 1x1 crop to find; a zero count in entry
                // 4 means the pixel is not arrow colour.
                if (Client.find(top.getSubimage(x, y, 1, 1), ARROW, 30)[4] == 0) continue;
                // Projects the pixel onto the unit direction; for example, with dx = dy = 1 the
                // pixel (250,180) measured from (240,170) gives (10 + 10) / √2 ≈ 14.1.
                double along = ((x - 240) * dx + (y - centreY) * dy) / Math.hypot(dx, dy);
                forward = Math.max(forward, along);
                backward = Math.max(backward, -along);
            }
        }
        // An arrowhead reaches further ahead than its tail reaches behind, so a positive value
        // means the arrow points along the direction. The tests require more than 10; with no
        // arrow pixels both extents stay 0 and the result is 0.
        return forward - backward;
    }

    @Test
    public void theArrowPointsTowardTheWaypointUnderItsLabel() throws Exception {
        Client client = new Client();
        // The third `:pos` value differs between the shots, 0 for a.png and 90 for b.png, so the
        // second shot shows whether the arrow turns with the player.
        String out = client.run("Alice", ":pos 400 800 0", "guide test 110 210 Old Well", "guide status", ":png a.png",
                ":pos 400 800 90", ":png b.png");
        // The status names the local test objective, the label and tile given to `guide test`, one
        // waypoint and next index 0.
        assertTrue(out, out.contains("local-test -> Old Well (110,210), waypoints 1, next 0"));
        int[] a = Client.find(top(client, "a.png"), ARROW, 30);
        // The arrow's box must fall within crop x 160 to 320 and y 110 to 230.
        assertTrue("top centre", a[0] > 160 && a[2] < 320 && a[1] >= 110 && a[3] < 230);
        assertTrue("turned toward the south-east", pointing(top(client, "a.png"), 170, 1, 1) > 10);
        // White is searched with tolerance 0, so only exactly white pixels count as label text.
        int[] text = Client.find(top(client, "a.png"), 0xffffff, 0);
        // The label's lowest pixel must be more than 20 rows below the arrow's, with over 200
        // white pixels in all.
        assertTrue("the label under the arrow", text[3] > a[3] + 20 && text[4] > 200);
        assertTrue("the player's quarter turn turns it north-east", pointing(top(client, "b.png"), 170, 1, -1) > 10);
        // set returns the client, so settings chain before run. With arrowSize 200 and topOffset
        // 180 the arrow's top must sit at y 184 or lower, and the arrow must be more than 120
        // pixels tall.
        client.set("tiranferthguide", "arrowSize", "200").set("tiranferthguide", "topOffset", "180")
                .run("Alice", ":pos 400 800 0", "guide test 110 210", ":png e.png");
        int[] e = Client.find(top(client, "e.png"), ARROW, 30);
        assertTrue("larger and lower", e[1] >= 184 && e[3] - e[1] > 120);
    }

    @Test
    public void theRouteIsDrawnOverTheLiveMapInsideItsSquare() throws Exception {
        Client client = new Client();
        // `guide testroute` loads a five-waypoint route and each `guide next` advances it. The
        // first shot has the map route on; the second is taken after `guide map off`.
        client.run("Alice", ":pos 29200 33900 0", "guide testroute", "guide next", "guide next", ":png on.png",
                "guide map off", ":png off.png");
        // Only the top-left 400x400 of the frame is searched.
        BufferedImage on = png(client, "on.png").getSubimage(0, 0, 400, 400);
        int[] cyan = Client.find(on, CYAN, 30);
        assertTrue(cyan[4] > 10);
        assertTrue("from the map centre", cyan[2] >= 137 && cyan[1] <= 140);
        // The route legs are searched with a second colour at tolerance 25. They need over 50
        // pixels, and every one must lie from 10 up to 265 on both axes.
        int[] legs = Client.find(on, 0xf4c800, 25);
        assertTrue(legs[4] > 50);
        assertTrue("inside the map square", legs[0] >= 10 && legs[1] >= 10 && legs[2] < 266 && legs[3] < 266);
        // Once the map route is off, not one cyan pixel may remain.
        assertEquals(0, Client.find(png(client, "off.png").getSubimage(0, 0, 400, 400), CYAN, 30)[4]);
    }

    static String packet(Object... fields) throws Exception {
        // Gives the packet as hex text for the `:packet` command.
        return Client.hex(bytes(fields));
    }

    static ByteBuffer bytes(Object... fields) throws Exception {
        PacketWriter w = new PacketWriter();
        for (Object f : fields) {
            // A field's runtime type picks the write: String uses writeUTF, Short writeShort and
            // Byte writeByte. Anything else is cast to Integer, so a Long or other type fails with
            // ClassCastException.
            if (f instanceof String) w.writeUTF((String) f);
            else if (f instanceof Short) w.writeShort((Short) f);
            else if (f instanceof Byte) w.writeByte((Byte) f);
            else w.writeInt((Integer) f);
        }
        return w.getBytes();
    }

    @Test
    public void theServerSetsClearsAndAdvancesTheObjective() throws Exception {
        // The same packet is sent again later with its last four hex digits cut off, to show that
        // a shortened copy leaves the objective unchanged.
        String set = packet((byte) 2, "m1", "Find the well", (short) 2, 110, 210, "Gate", (byte) 0, 120, 220, "", (byte) 0,
                (short) 0, (short) 3);
        // Every packet is followed by `guide status`. Advancing m1 moves next to 1. Advancing an
        // id that is not the current one, the shortened set, the short m2 set and clearing "other"
        // all leave m1 as it was. Only clearing m1 removes the objective.
        String out = new Client().run("Alice", ":connect", ":packet weldator.guide " + set, "guide status",
                ":packet weldator.guide " + packet((byte) 4, "m1", (short) 1), "guide status",
                ":packet weldator.guide " + packet((byte) 4, "other", (short) 0), "guide status",
                ":packet weldator.guide " + set.substring(0, set.length() - 4), "guide status",
                ":packet weldator.guide " + packet((byte) 2, "m2", "T", (short) 65), "guide status",
                ":packet weldator.guide " + packet((byte) 3, "other"), "guide status",
                ":packet weldator.guide " + packet((byte) 3, "m1"), "guide status");
        // Connecting makes the guide send a packet to the server, whose bytes are checked as
        // printed.
        assertTrue(out, out.contains("weldator.guide -> server: 01 01 03"));
        // The text before the first status lands in s[0], so s[1] to s[7] are the seven status
        // replies in order.
        String[] s = out.split("\nGuide: ");
        assertTrue(out, s[1].startsWith("arrow on, map route on, server channel active, m1 -> Gate (110,210), waypoints 2, next 0"));
        assertTrue(s[2], s[2].contains("m1 -> Find the well (120,220), waypoints 2, next 1"));
        assertTrue(s[3], s[3].contains("next 1"));
        assertTrue(s[4], s[4].contains("m1 -> Find the well (120,220), waypoints 2, next 1"));
        assertTrue(s[5], s[5].contains("m1 -> Find the well"));
        assertTrue(s[6], s[6].contains("m1 -> Find the well"));
        assertTrue(s[7], s[7].contains("no objective"));
    }

    @Test
    public void consoleCommandsSwitchAndSetTheGuide() throws Exception {
        String out = new Client().run("Alice", "guide off", "guide status", "guide arrow", "guide map", "guide map off",
                "guide status", "guide flip", "guide test 5", "guide test x 5", "guide test 7 8", "guide bogus",
                "guide testroute", "guide next", "guide next", "guide status", "guide clear", "guide");
        assertTrue(out, out.contains("Guide arrow and map route OFF"));
        assertTrue(out, out.contains("Guide: arrow off, map route off, server channel not active, no objective"));
        assertTrue(out, out.contains("Guide: arrow on, map route off"));
        assertTrue(out, out.contains("Guide arrow rotation flipped: true"));
        // With limit -1, split gives one more piece than there are matches, so 3 means the usage
        // line appears exactly twice: once for the single-number form and once for the non-numeric
        // form.
        assertEquals(3, out.split("Usage: guide test <tileX> <tileY> \\[label\\]", -1).length);
        assertTrue(out, out.contains("local-test -> Test target (7,8), waypoints 1, next 0"));
        // Two `guide next` calls move testroute from waypoint 0 to waypoint 2 of 5.
        assertTrue(out, out.contains("local-test-route -> King's Gatehouse (7285,8495), waypoints 5, next 2"));
        assertTrue(out, out.contains("Guide cleared"));
        // The reply to the bare `guide` at the end must report no objective after the clear.
        assertTrue(out, out.trim().endsWith("no objective"));
    }
}
