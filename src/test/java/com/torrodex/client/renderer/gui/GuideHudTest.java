/*
 * Draws the guide arrow HUD component straight into offscreen images and compares raw pixels. A
 * heads-up display is built once at 1280x800, the arrow is installed into it and taken back out of
 * its components, and each render first sets the shared world's player position and rotation and a
 * one-waypoint GuideState. The world, the arrow and the GuideHud flags are static and shared by
 * every test, so each test ends by restoring showArrow and flipRotation and clearing the guide
 * state.
 */
package com.torrodex.client.renderer.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.weldator.guide.GuideState;

/** The guide arrow's hide conditions and its choice of rotation frame, drawn directly. */
public class GuideHudTest {
    private static final World WORLD = new World("Alice");
    /**
     * Found by type among the display's components after install; if none is a GuideHud it stays
     * null and every render call throws.
     */
    private static GuideHud arrow;

    @BeforeClass
    public static void install() throws Exception {
        HeadsUpDisplay display = new HeadsUpDisplay(WORLD);
        display.init(1280, 800);
        GuideHud.install(display);
        for (WurmComponent c : display.getComponents()) {
            if (c instanceof GuideHud) arrow = (GuideHud) c;
        }
    }

    @After
    public void reset() {
        GuideHud.showArrow = true;
        GuideHud.flipRotation = false;
        GuideState.clear();
    }

    /** Player on the middle of tile 100,100 turned by rotation, the target at tile tx,ty. */
    private static int[] draw(int tx, int ty, float rotation) {
        // 402 is tile 100 at four position units per tile plus half a tile (100 * 4 + 2), so
        // distances are counted from tile centre 100.5.
        WORLD.player.pos.x = 402;
        WORLD.player.pos.y = 402;
        WORLD.rotation = rotation;
        // A single waypoint, with next index 0 and a pass radius of 6 tiles.
        GuideState.set(new GuideState("m", "t", new int[] {tx}, new int[] {ty}, new String[] {"Well"}, 0, 6));
        BufferedImage frame = new BufferedImage(1280, 400, BufferedImage.TYPE_INT_ARGB);
        arrow.renderComponent(new Queue(frame), 1f);
        // The whole frame is returned so the tests compare every pixel, not only the arrow's box.
        return frame.getRGB(0, 0, 1280, 400, null, 0, 1280);
    }

    @Test
    public void theSameRelativeTurnDrawsTheSameFrame() {
        // A target 20 tiles east with no turn is the reference. A target 20 tiles north seen after
        // a -90 turn must give the identical frame. With flipRotation the sign of the player's
        // turn is reversed, so +90 matches instead.
        int[] east = draw(120, 100, 0);
        assertArrayEquals("target north, player turned left", east, draw(100, 80, -90));
        GuideHud.flipRotation = true;
        assertArrayEquals("flipped rotation adds the player's turn", east, draw(100, 80, 90));
        GuideHud.flipRotation = false;
        assertFalse(Arrays.equals(east, draw(100, 80, 0)));
    }

    @Test
    public void turnsRoundToTheNearestFourDegreeFrame() {
        int[] north = draw(100, 80, 0);
        // 2 and -1.9 degrees both round to frame 0 while 2.1 reaches the next four-degree frame,
        // so the cut-off lies at 2 degrees.
        assertArrayEquals("358 degrees is frame 0", north, draw(100, 80, 2f));
        assertArrayEquals(north, draw(100, 80, -1.9f));
        assertFalse(Arrays.equals(north, draw(100, 80, 2.1f)));
    }

    @Test
    public void theArrowParksWithoutATargetWithinThePassRadiusOrWhenOff() {
        draw(120, 100, 0);
        // While the arrow is shown it spans the frame with equal margins: its width is 1280 minus
        // twice its x.
        assertEquals(1280 - 2 * arrow.x, arrow.width);
        // Tile 106 centres at 106.5, exactly 6 tiles from the player at 100.5. That equals the
        // pass radius and already parks the arrow at width 1.
        draw(106, 100, 0);
        assertEquals("exactly the pass radius", 1, arrow.width);
        draw(120, 100, 0);
        // Advancing next to 1 runs past the only waypoint. The 1x1 images below are enough because
        // only the component's size is checked.
        GuideState.set(GuideState.get().withNext(1));
        arrow.renderComponent(new Queue(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)), 1f);
        assertEquals("route finished", 1, arrow.height);
        draw(120, 100, 0);
        GuideHud.showArrow = false;
        arrow.renderComponent(new Queue(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)), 1f);
        assertEquals(1, arrow.width);
        GuideHud.showArrow = true;
        GuideState.clear();
        arrow.renderComponent(new Queue(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)), 1f);
        assertEquals(1, arrow.width);
    }
}
