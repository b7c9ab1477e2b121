/* Stand-in for the world map's cluster map: a 2048 x 1536 map image, never the overview. */
package com.torrodex.client.renderer.gui.maps;

public class ClusterMap {
    private boolean showingOverview;
    private boolean zoomButton;

    public boolean getShowingOverViewMap() {
        return showingOverview;
    }

    public int getCurrentMapWidth() {
        return 2048;
    }

    public int getCurrentMapHeight() {
        return 1536;
    }

    public void setZoomButton(boolean on) {
        zoomButton = on;
    }

    public boolean isZoomButtonOn() {
        return zoomButton;
    }
}
