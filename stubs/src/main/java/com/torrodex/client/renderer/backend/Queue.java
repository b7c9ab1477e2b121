/* Stand-in for the renderer's draw queue: it holds the frame being drawn. */
package com.torrodex.client.renderer.backend;

import java.awt.image.BufferedImage;

public class Queue {
    public final BufferedImage frame;

    public Queue(BufferedImage frame) {
        this.frame = frame;
    }
}
