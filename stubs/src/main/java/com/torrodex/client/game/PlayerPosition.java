/* Stand-in for the game client's player position: 4 units a tile. */
package com.torrodex.client.game;

public class PlayerPosition {
    public volatile float x;
    public volatile float y;

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
