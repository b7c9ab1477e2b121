/* Stand-in for the game client's texture: it holds the image. */
package com.torrodex.client.resources.textures;

import java.awt.image.BufferedImage;

public class ImageTexture {
    public final BufferedImage image;

    ImageTexture(BufferedImage image) {
        this.image = image;
    }
}
