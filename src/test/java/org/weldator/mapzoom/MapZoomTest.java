/*
 * Checks map zoom by wheeling, dragging and right-clicking over the world map in client runs. Each
 * check compares the `:show` dump of the map's scale, offsets and zoom flags. Client.shows splits
 * a run's output, and the tests read its entries as the successive dumps.
 */
package org.weldator.mapzoom;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.weldator.Client;

/** Map zoom's jobs, run in the stand-in client over its world map (view centre at 563,411). */
public class MapZoomTest {
    /**
     * Every dump starts with the map's place and size, followed by the indent of the line that
     * carries the zoom state.
     */
    private static final String MAP = "World map at 100,80 size 926x644\n  ";

    @Test
    public void theWheelZoomsToTheCursorAndBackToTheWholeMap() throws Exception {
        String[] s = Client.shows(new Client().run("Alice", ":wheel 563 411 -1", ":show", ":wheel 563 411 1", ":show",
                ":wheel 50 50 -1", ":show"));
        // With the default settings, wheel -1 at the view centre zooms in to scale 0.8 with
        // offsets 204.8,153.6. Wheel +1 goes back to scale 1 with zeroed offsets and the zoom
        // button off.
        assertTrue(s[0], s[0].contains(MAP + "scale 0.800, offsets 204.8,153.6, zoomed true, zoom button on"));
        assertTrue(s[1], s[1].contains(MAP + "scale 1.000, offsets 0.0,0.0, zoomed false, zoom button off"));
        assertTrue("outside the map the stock handler gets it", s[2].contains(MAP + "scale 1.000"));
    }

    @Test
    public void settingsChooseTheStepTheLimitAndTheDirectionOrLeaveTheWheelAlone() throws Exception {
        // invertWheel false makes +1 zoom in, the opposite of the first test's direction.
        String[] s = Client.shows(new Client().set("tiranferthmapzoom", "invertWheel", "false")
                .set("tiranferthmapzoom", "zoomStep", "2").set("tiranferthmapzoom", "maxZoom", "3")
                .run("Alice", ":wheel 563 411 1", ":show", ":wheel 563 411 1", ":wheel 563 411 1", ":show"));
        assertTrue(s[0], s[0].contains(MAP + "scale 0.500"));
        // With zoomStep 2 the first step gives 1/2. Two more would give 1/8, but the scale stops
        // at 0.333, which is 1/maxZoom for maxZoom 3.
        assertTrue(s[1], s[1].contains(MAP + "scale 0.333"));
        // With wheelZoom off the wheel leaves the scale at 1.
        s = Client.shows(new Client().set("tiranferthmapzoom", "wheelZoom", "false").run("Alice", ":wheel 563 411 -1", ":show"));
        assertTrue(s[0], s[0].contains(MAP + "scale 1.000"));
    }

    @Test
    public void dragPansTheZoomedMap() throws Exception {
        String[] s = Client.shows(new Client().run("Alice", ":wheel 563 411 -1", ":drag 463 411", ":show"));
        // Dragging 100 pixels left changes only the x offset, from 204.8 to 382.9; the y offset
        // stays 153.6.
        assertTrue(s[0], s[0].contains(MAP + "scale 0.800, offsets 382.9,153.6"));
    }

    @Test
    public void theStockUpdateAndContextMenuKeepWorkingWhileZoomed() throws Exception {
        String out = new Client().run("Alice", ":wheel 563 411 -1", ":wait 1", ":show", ":rclick 203 201");
        // After a one-second wait the zoom is still in place. A right-click at 203,201 must
        // resolve to map point 382.9,351.8 in the zoomed view.
        assertTrue(out, out.split("World map menu for map point ")[1].startsWith("382.9,351.8"));
        assertTrue(out, out.contains(MAP + "scale 0.800, offsets 204.8,153.6"));
    }
}
