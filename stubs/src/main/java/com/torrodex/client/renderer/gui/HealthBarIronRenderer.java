/* Stand-in for the game client's iron health bar look: two reads of the favor. */
package com.torrodex.client.renderer.gui;

public class HealthBarIronRenderer {
    public float favorFill(HealthBar bar) {
        return bar.faithValue > 1f ? 1f : bar.faithValue;
    }
}
