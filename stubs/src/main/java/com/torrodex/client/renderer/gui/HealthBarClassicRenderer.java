/* Stand-in for the game client's classic health bar look: one read of the favor. */
package com.torrodex.client.renderer.gui;

public class HealthBarClassicRenderer {
    public float favorFill(HealthBar bar) {
        return Math.min(1f, bar.faithValue);
    }
}
