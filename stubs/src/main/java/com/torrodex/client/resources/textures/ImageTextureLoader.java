/* Stand-in for the game client's texture loader. */
package com.torrodex.client.resources.textures;

import java.awt.image.BufferedImage;

public final class ImageTextureLoader {
    private ImageTextureLoader() {
    }

    /**
     * No GL texture is made in this stub: both loaders only wrap the image and ignore keep.
     */
    public static ImageTexture loadNowrapNearestTexture(BufferedImage image, boolean keep) {
        return new ImageTexture(image);
    }

    public static ImageTexture loadNowrapMipmapTexture(BufferedImage image, boolean keep) {
        return new ImageTexture(image);
    }
}
