/* Stand-in for the game client's health bar; faithValue is the favor as a fraction of faith. */
package com.torrodex.client.renderer.gui;

public class HealthBar {
    public volatile float faithValue;

    /** The bar's hover text. */
    public String pick() {
        return "Favor " + Math.round(Math.min(1f, faithValue) * 100) + "%";
    }
}
