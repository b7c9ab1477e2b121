/* Stand-in for the game client's own player: the client's readings of it. */
package com.torrodex.client.game;

public class PlayerObj {
    public volatile String name;
    public volatile float damage;
    public volatile float stamina = 1f;
    public final PlayerPosition pos = new PlayerPosition();

    public String getPlayerName() {
        return name;
    }

    public float getDamage() {
        return damage;
    }

    public float getStamina() {
        return stamina;
    }

    public PlayerPosition getPos() {
        return pos;
    }
}
