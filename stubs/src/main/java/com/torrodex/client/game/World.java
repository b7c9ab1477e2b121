/* Stand-in for the game client's world: the logged-in character and its player. */
package com.torrodex.client.game;

public class World {
    public final PlayerObj player = new PlayerObj();
    public volatile String username;
    public volatile float rotation;

    public World(String username) {
        this.username = username;
        player.name = username;
    }

    public PlayerObj getPlayer() {
        return player;
    }

    public int getPlayerLayer() {
        return 0;
    }

    public float getPlayerRotX() {
        return rotation;
    }

    public String getUsername() {
        return username;
    }
}
