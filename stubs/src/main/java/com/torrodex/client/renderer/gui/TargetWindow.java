/* Stand-in for the game client's target window: the selected target's name and health. */
package com.torrodex.client.renderer.gui;

public class TargetWindow {
    public volatile String targetName = "";
    public volatile float targetHealth;
}
