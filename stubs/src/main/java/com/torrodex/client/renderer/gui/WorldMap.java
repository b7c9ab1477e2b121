/*
 * Stand-in for the game client's world map window: a 920 x 620 view at 3,21 inside the window
 * over the cluster map's image. textureScale is the part of the map shown (1 = all of it) and
 * textureX/Y the view's offset in view pixels.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.gui.maps.ClusterMap;

import java.util.Locale;

public class WorldMap extends WWindow {
    public float textureScale = 1f;
    private float textureX;
    private float textureY;
    private int lastMouseX;
    private int lastMouseY;
    private boolean isLeftDown;
    private boolean isZoomed;
    private final ClusterMap currentCluster = new ClusterMap();
    private int rightClickXMouse;
    private int rightClickYMouse;

    public WorldMap() {
        super("World map");
        setLocation(100, 80, 926, 644);
    }

    public void mouseDragged(int mouseX, int mouseY) {
        lastMouseX = mouseX;
        lastMouseY = mouseY;
    }

    /** Runs each tick while shown: keeps the view inside the map. */
    public void update() {
        textureX = Math.max(0, Math.min(textureX, 920 * (1 - textureScale)));
        textureY = Math.max(0, Math.min(textureY, 620 * (1 - textureScale)));
    }

    public void openContextMenu() {
        float mapX = (textureX + (rightClickXMouse - x - 3) * textureScale) * currentCluster.getCurrentMapWidth() / 920;
        float mapY = (textureY + (rightClickYMouse - y - 21) * textureScale) * currentCluster.getCurrentMapHeight() / 620;
        System.out.println(String.format(Locale.ROOT, "World map menu for map point %.1f,%.1f", mapX, mapY));
    }

    void mouseMoved(int mouseX, int mouseY) {
        lastMouseX = mouseX;
        lastMouseY = mouseY;
    }

    void leftDragged(int mouseX, int mouseY) {
        isLeftDown = true;
        mouseDragged(mouseX, mouseY);
        isLeftDown = false;
    }

    void rightClicked(int mouseX, int mouseY) {
        rightClickXMouse = mouseX;
        rightClickYMouse = mouseY;
        openContextMenu();
    }

    @Override
    void describe(StringBuilder out) {
        super.describe(out);
        out.append(String.format(Locale.ROOT, "  scale %.3f, offsets %.1f,%.1f, zoomed %s, zoom button %s%n",
                textureScale, textureX, textureY, isZoomed, currentCluster.isZoomButtonOn() ? "on" : "off"));
    }
}
