/* Stand-in for the game client's base GUI component: a rectangle on the screen. */
package com.torrodex.client.renderer.gui;

public class WurmComponent {
    public static int SCREEN_WIDTH;
    public static HeadsUpDisplay hud;
    public static final TextFont text = new TextFont();

    public int x;
    public int y;
    public int width;
    public int height;
    public WurmComponent parent;

    public void setLocation(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public WurmComponent getComponentAt(int px, int py) {
        return this;
    }

    boolean contains(int px, int py) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    /** What :show prints of this component. */
    void describe(StringBuilder out) {
    }

    /** The client's text font: a fixed 7 pixels a character. */
    public static final class TextFont {
        public int getWidth(String s) {
            return 7 * s.length();
        }
    }
}
