/* Stand-in for the game client's HUD element drawn every frame. */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;

public class StaticComponent extends WurmComponent {
    public StaticComponent(String name, int x, int y, int width, int height) {
        setLocation(x, y, width, height);
    }

    protected void renderComponent(Queue queue, float alpha) {
    }
}
