/* Stand-in for the game client's fight window: whether the player is fighting. */
package com.torrodex.client.renderer.gui;

public class FightWindow {
    volatile boolean fighting;

    public boolean getFighting() {
        return fighting;
    }
}
