/* Stand-in for the game client's renderer: draws a tinted part of a texture into the frame. */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.resources.textures.ImageTexture;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;

public final class Renderer {
    private Renderer() {
    }

    public static void texturedQuadAlphaBlend(Queue queue, ImageTexture texture, float r, float g, float b, float a,
                                              float x, float y, float w, float h, float u, float v, float uw, float vh) {
        BufferedImage image = texture.image;
        int sx = Math.min(image.getWidth() - 1, Math.round(u * image.getWidth()));
        int sy = Math.min(image.getHeight() - 1, Math.round(v * image.getHeight()));
        int sw = Math.max(1, Math.min(image.getWidth() - sx, Math.round(uw * image.getWidth())));
        int sh = Math.max(1, Math.min(image.getHeight() - sy, Math.round(vh * image.getHeight())));
        BufferedImage part = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
        part.getGraphics().drawImage(image.getSubimage(sx, sy, sw, sh), 0, 0, null);
        BufferedImage tinted = new RescaleOp(new float[] {r, g, b, a}, new float[4], null).filter(part, null);
        Graphics2D graphics = queue.frame.createGraphics();
        graphics.drawImage(tinted, Math.round(x), Math.round(y), Math.round(w), Math.round(h), null);
        graphics.dispose();
    }
}
