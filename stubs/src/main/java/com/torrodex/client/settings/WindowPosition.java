/* Stand-in for the game client's saved window place; flag 4 means shown. */
package com.torrodex.client.settings;

public class WindowPosition {
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final int flags;

    public WindowPosition(int x, int y, int width, int height, int flags) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.flags = flags;
    }
}
