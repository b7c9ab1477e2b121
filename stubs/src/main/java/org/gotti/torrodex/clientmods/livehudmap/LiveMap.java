/*
 * Stand-in for the Live Map mod's map view: a 256-pixel square at 10,10 centred on the player's
 * tile, showing a 2048-tile map at zoom 16 (128 tiles across). render fills its square.
 */
package org.gotti.torrodex.clientmods.livehudmap;

import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.Renderer;
import com.torrodex.client.resources.textures.ImageTexture;
import com.torrodex.client.resources.textures.ImageTextureLoader;

import java.awt.image.BufferedImage;

public class LiveMap {
    private static final ImageTexture WHITE = white();

    private int x = 10;
    private int y = 10;
    private int size = 256;
    private int px;
    private int py;
    private final World world;
    private final Surface surface = new Surface();

    public LiveMap(World world) {
        this.world = world;
    }

    public void render(Queue queue, float alpha, float mouseX, float mouseY) {
        px = (int) (world.getPlayer().getPos().getX() / 4);
        py = (int) (world.getPlayer().getPos().getY() / 4);
        // This stub fills the square with a flat tint, where the mod draws its map image of the
        // player's surroundings.
        Renderer.texturedQuadAlphaBlend(queue, WHITE, 0.25f, 0.4f, 0.25f, 1f, x, y, size, size, 0f, 0f, 1f, 1f);
    }

    private static ImageTexture white() {
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 0xffffffff);
        return ImageTextureLoader.loadNowrapNearestTexture(image, false);
    }

    static final class Surface {
        int zoom = 16;
        final MapType type = new MapType();
    }

    static final class MapType {
        public int getMapSize() {
            return 2048;
        }
    }
}
