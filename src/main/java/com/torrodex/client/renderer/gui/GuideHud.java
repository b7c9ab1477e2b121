/*
 * Draws a heads-up guide widget at the top centre of the screen: an arrow that turns to point from
 * the player toward the next waypoint of the current GuideState, with that waypoint's label and
 * distance beneath it. install adds one shared instance to the HUD's component list, and each
 * frame renderComponent calls draw. draw either shrinks the widget out of the way or sizes it
 * around the arrow and the text. Arrow images are drawn once per rotation step and cached. Text
 * comes from two glyph atlases that are built together and rebuilt when textSize changes.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.game.PlayerObj;
import com.torrodex.client.game.PlayerPosition;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.resources.textures.ImageTexture;
import com.torrodex.client.resources.textures.ImageTextureLoader;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.ReflectionUtil;
import org.weldator.guide.GuideConfig;
import org.weldator.guide.GuideState;

public class GuideHud extends StaticComponent {

    /**
     * Same logger name as GuideMod and GuideState, so all guide messages go to one logger.
     */
    private static final Logger LOG = Logger.getLogger("WeldatorGuide");

    // Rotation frames, each covering 360/FRAMES degrees, rendered on first use.
    private static final int FRAMES = 90;

    // Live settings, seeded from GuideConfig when this class loads; console commands change them.
    public static volatile boolean showArrow = GuideConfig.showArrow;
    public static volatile boolean flipRotation = GuideConfig.flipRotation;
    /**
     * Edge length in pixels of the square arrow quad; the arrow image itself is always 128 px and
     * is scaled to this.
     */
    public static volatile int arrowSize = GuideConfig.arrowSize;
    public static volatile int topOffset = GuideConfig.topOffset;
    /**
     * Point size of the label font; ensureAtlas compares it with atlasTextSize on every frame.
     */
    public static volatile int textSize = GuideConfig.textSize;

    /**
     * Set by the first install and never cleared, so every later install call returns at once.
     */
    private static GuideHud instance;

    /**
     * Indexed by frame number; entry i holds the arrow turned i*4 degrees, created the first time
     * it is needed and then kept.
     */
    private final ImageTexture[] frames = new ImageTexture[FRAMES];
    /**
     * Label whose width is held in textW; comparing against it lets measure run only when the text
     * changes, and ensureAtlas empties it to force a re-measure.
     */
    private String textKey = "";
    private int textW = 1;
    private int textH = 1;
    /**
     * Limits the draw-failure log to one entry per instance; drawing is still tried on every
     * frame.
     */
    private boolean failedOnce;

    private GuideHud() {
        // Starts as 16x16 at the origin; the first draw call moves and resizes it.
        super("tiranferthguide", 0, 0, 16, 16);
    }

    /**
     * Adds the single widget to the display's private components list, read by reflection;
     * synchronized together with the null check, so repeated or concurrent calls add it at most
     * once.
     */
    public static synchronized void install(HeadsUpDisplay display) throws Exception {
        if (instance != null) {
            return;
        }
        instance = new GuideHud();
        @SuppressWarnings("unchecked")
        List<StaticComponent> components = (List<StaticComponent>) ReflectionUtil.getPrivateField(
                display, ReflectionUtil.getField(display.getClass(), "components"));
        components.add(instance);
        LOG.info("GuideHud installed");
    }

    /** Console output that never throws (degrades to the log instead). */
    public static void say(String text) {
        try {
            // With no HUD attached the text is dropped without being logged; only a throwing
            // consoleOutput falls back to the log.
            if (hud != null) {
                hud.consoleOutput(text);
            }
        } catch (Throwable t) {
            LOG.info(text);
        }
    }

    /**
     * Claims every point it is asked about, whatever the coordinates.
     */
    @Override
    public StaticComponent getComponentAt(int cx, int cy) {
        return this;
    }

    @Override
    protected void renderComponent(Queue queue, float partialTicks) {
        // Any error in draw is caught here so it does not propagate out of the HUD render pass;
        // the next frame tries again.
        try {
            draw(queue);
        } catch (Throwable t) {
            if (!failedOnce) {
                failedOnce = true;
                LOG.log(Level.WARNING, "GuideHud draw failed (shown once): " + t, t);
            }
        }
    }

    /**
     * Hides the widget by shrinking it to 1x1 at the origin; the size check keeps setLocation from
     * running on every hidden frame.
     */
    private void park() {
        if (width != 1 || height != 1) {
            setLocation(0, 0, 1, 1);
        }
    }

    private void draw(Queue queue) {
        GuideState state = GuideState.get();
        // Hidden when the arrow is off, there is no objective, the route is finished (next past
        // the last waypoint) or no HUD is attached.
        if (!showArrow || state == null || !state.hasTarget() || hud == null) {
            park();
            return;
        }

        World world = hud.getWorld();
        PlayerObj player = world == null ? null : world.getPlayer();
        if (player == null) {
            park();
            return;
        }

        PlayerPosition pos = player.getPos();
        // Divides the player coordinates by 4 so they compare with the waypoint tile numbers;
        // adding 0.5 below aims at the middle of the target tile. For example, a player at 400,800
        // with target tile 103,196 gives dx 3.5 and dy -4.5.
        double playerX = pos.getX() / 4.0;
        double playerY = pos.getY() / 4.0;
        double dx = state.targetX() + 0.5 - playerX;
        double dy = state.targetY() + 0.5 - playerY;

        double distance = Math.sqrt(dx * dx + dy * dy);
        // The comparison is inclusive, so at exactly passRadius tiles the arrow is already hidden.
        if (distance <= state.passRadius) {
            park(); // at the destination: stay quiet until a new objective arrives
            return;
        }

        // North-referenced bearing, made relative to the player's rotation.
        double bearing = Math.toDegrees(Math.atan2(dx, -dy));
        // atan2(dx, -dy) gives 0 degrees when the target lies toward smaller y and 90 when it lies
        // toward larger x (dx 0, dy -10 gives 0; dx 10, dy 0 gives 90). The player's rotation is
        // then subtracted, or added when flipRotation is set.
        double rotation = world.getPlayerRotX();
        double relative = flipRotation ? bearing + rotation : bearing - rotation;
        // Java's % keeps the sign, so this form brings any angle into 0..360: -30 becomes -30,
        // then 330, then stays 330.
        relative = ((relative % 360) + 360) % 360;

        // Rounds to the nearest 4-degree step, and the final % folds 360 back to frame 0: 358 / 4
        // = 89.5, which rounds to 90 and becomes 0.
        int frame = (int) Math.round(relative / (360.0 / FRAMES)) % FRAMES;
        if (frames[frame] == null) {
            // Renders and uploads the arrow for this step only the first time it is needed; later
            // frames reuse the texture.
            frames[frame] = ImageTextureLoader.loadNowrapMipmapTexture(makeArrow(frame * (360.0 / FRAMES)), false);
        }

        // Reads like "Ward Gate, 12 tiles"; the singular "tile" appears only when the rounded
        // distance is 1.
        String label = state.targetLabel() + ", " + Math.round(distance) + (Math.round(distance) == 1 ? " tile" : " tiles");
        // Must run before the textKey check, because a rebuild empties textKey and changes cellH
        // and the advances; the label is then measured again with the new font.
        ensureAtlas(); // builds the outline/fill atlases, glyph advances and cell geometry
        if (!label.equals(textKey)) {
            textKey = label;
            textW = measure(label);
            textH = cellH;
        }
        int size = arrowSize;
        // The box is as wide as the wider of arrow and text plus 8, and as tall as arrow plus text
        // plus 8. An arrow of 112 and text of 200 give a 208-wide box placed at (SCREEN_WIDTH -
        // 208) / 2.
        int boxW = Math.max(size, textW) + 8;
        int boxH = size + textH + 8;
        int ox = (SCREEN_WIDTH - boxW) / 2;
        // Moves or resizes only when something changed, such as a new label, a size setting or the
        // screen width.
        if (x != ox || y != topOffset || width != boxW || height != boxH) {
            setLocation(ox, topOffset, boxW, boxH);
        }
        // Left edge of the arrow quad, centring it in the box; the arrow starts 4 px below the box
        // top.
        int arrowX = x + (width - size) / 2;
        int arrowY = y + 4;
        // The whole 0..1 texture is stretched onto the size-by-size quad.
        Renderer.texturedQuadAlphaBlend(queue, frames[frame], 1f, 1f, 1f, 1f, arrowX, arrowY, size, size, 0f, 0f, 1f, 1f);

        // Text from a pre-rendered SansSerif Bold glyph atlas: the dark outline
        // atlas first, then the white fill atlas on top.
        int textX = x + (width - textW) / 2;
        // The text row starts 2 px under the arrow and is centred using the measured width.
        int textY = arrowY + size + 2;
        drawText(queue, outlineAtlas, textKey, textX, textY);
        drawText(queue, fillAtlas, textKey, textX, textY);
    }

    /** Draws a bright arrow, pointing up when degrees is 0, on a transparent background. */
    private static BufferedImage makeArrow(double degrees) {
        // Drawn at a fixed 128 px; the points below are in that space, and the rotation turns them
        // about the centre (64,64), clockwise on screen for positive degrees.
        final int s = 128;
        BufferedImage image = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g.transform(AffineTransform.getRotateInstance(Math.toRadians(degrees), s / 2.0, s / 2.0));

            Path2D.Float arrow = new Path2D.Float();
            // Tip at 64,12, rear corners at 104,98 and 24,98, and a notch at 64,76 between them.
            arrow.moveTo(64, 12);
            arrow.lineTo(104, 98);
            arrow.lineTo(64, 76);
            arrow.lineTo(24, 98);
            arrow.closePath();

            // Layers are painted in order: a wide faint dark stroke, a narrower dark stroke, then
            // the yellow fill over the inner half of that stroke, leaving about 5 px of dark
            // border outside, then a 3 px white line along the edge.
            g.setColor(new Color(0, 0, 0, 90));
            g.setStroke(new BasicStroke(15f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(arrow);

            g.setColor(new Color(0, 0, 0, 235));
            g.setStroke(new BasicStroke(10f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(arrow);
            g.setColor(new Color(255, 214, 0, 255));
            g.fill(arrow);
            g.setColor(new Color(255, 255, 255, 255));
            g.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.draw(arrow);
        } finally {
            // Releases the graphics context even if drawing throws.
            g.dispose();
        }
        return image;
    }

    // ---- text: pre-rendered SansSerif Bold glyph atlas ----
    private static final int FIRST = 32, LAST = 126, COLS = 16, PAD = 4;
    /**
     * Advance width for each printable ASCII character 32..126, stored at index c - 32; kept at
     * least 1 so every glyph moves the pen.
     */
    private final int[] adv = new int[LAST - FIRST + 1];
    private ImageTexture outlineAtlas, fillAtlas;
    private int cellW, cellH, atlasW, atlasH;
    /**
     * With outlineAtlas still null, this guarantees the first ensureAtlas call builds the atlases.
     */
    private int atlasTextSize = -1;

    /** Rasterizes the outline/fill glyph atlases into textures. Rebuilt
     *  whenever the text-size setting changes. */
    private void ensureAtlas() {
        // Rebuilds only when no atlas exists yet or textSize differs from the size the atlases
        // were built with.
        if (outlineAtlas != null && atlasTextSize == textSize) {
            return;
        }
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, textSize);
        // A 1x1 image only supplies font metrics, since the atlas size is not known yet.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = probe.createGraphics();
        pg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        pg.setFont(font);
        FontMetrics pfm = pg.getFontMetrics();
        int maxAdv = 1;
        for (int c = FIRST; c <= LAST; c++) {
            adv[c - FIRST] = Math.max(1, pfm.charWidth((char) c));
            if (adv[c - FIRST] > maxAdv) {
                maxAdv = adv[c - FIRST];
            }
        }
        int ascent = pfm.getAscent();
        int fontH = pfm.getHeight();
        pg.dispose();

        // Each cell fits the widest glyph plus PAD on each side, so the ±2 px outline offsets stay
        // inside it; 95 characters over 16 columns give (95 + 15) / 16 = 6 rows.
        cellW = maxAdv + 2 * PAD;
        cellH = fontH + 2 * PAD;
        int total = LAST - FIRST + 1;
        int rows = (total + COLS - 1) / COLS;
        atlasW = cellW * COLS;
        atlasH = cellH * rows;

        BufferedImage outlineImg = new BufferedImage(atlasW, atlasH, BufferedImage.TYPE_INT_ARGB);
        BufferedImage fillImg = new BufferedImage(atlasW, atlasH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D og = outlineImg.createGraphics();
        Graphics2D fg = fillImg.createGraphics();
        try {
            for (Graphics2D g : new Graphics2D[] { og, fg }) {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setFont(font);
            }
            og.setColor(new Color(0, 0, 0, 235));
            fg.setColor(Color.WHITE);
            for (int c = FIRST; c <= LAST; c++) {
                int idx = c - FIRST;
                int cx = (idx % COLS) * cellW + PAD;
                // Baseline inside the glyph's cell; for example 'A' has index 33, so it sits in
                // column 1, row 2.
                int by = (idx / COLS) * cellH + PAD + ascent;
                String s = String.valueOf((char) c);
                // The outline is the glyph drawn dark at the 24 offsets of a 5x5 grid around its
                // spot, skipping the centre, which gives a 2 px border.
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dy = -2; dy <= 2; dy++) {
                        if (dx != 0 || dy != 0) {
                            og.drawString(s, cx + dx, by + dy);
                        }
                    }
                }
                fg.drawString(s, cx, by);
            }
        } finally {
            og.dispose();
            fg.dispose();
        }
        // Both atlases share one layout, so the same texture coordinates pick the same glyph from
        // each.
        outlineAtlas = ImageTextureLoader.loadNowrapNearestTexture(outlineImg, false);
        fillAtlas = ImageTextureLoader.loadNowrapNearestTexture(fillImg, false);
        atlasTextSize = textSize;
        textKey = ""; // force re-measure + re-draw with the new sizes
    }

    private static int glyphIndex(char ch) {
        // Anything outside printable ASCII, such as 'é' or a tab, is drawn as '?'.
        return (ch >= FIRST && ch <= LAST) ? ch - FIRST : '?' - FIRST;
    }

    /** Total rendered width (matches drawText: sum of advances plus padding). */
    private int measure(String s) {
        // Each glyph quad is its advance plus 2*PAD wide, but the pen moves only by the advance,
        // so the last quad ends at the sum of advances plus 2*PAD; advances 10 and 12 with PAD 4
        // give 30.
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += adv[glyphIndex(s.charAt(i))];
        }
        return w + 2 * PAD;
    }

    /** Draws the text as textured quads sampled from the given atlas. */
    private void drawText(Queue queue, ImageTexture atlas, String s, int startX, int y) {
        int px = startX;
        for (int i = 0; i < s.length(); i++) {
            int idx = glyphIndex(s.charAt(i));
            int w = adv[idx];
            // u0 and v0 are the cell's top-left corner as fractions of the atlas; uw and vh are
            // the fractions covered by the quad, which starts at the cell edge and so includes the
            // left PAD.
            float u0 = (float) ((idx % COLS) * cellW) / atlasW;
            float v0 = (float) ((idx / COLS) * cellH) / atlasH;
            float uw = (float) (w + 2 * PAD) / atlasW;
            float vh = (float) cellH / atlasH;
            Renderer.texturedQuadAlphaBlend(queue, atlas, 1f, 1f, 1f, 1f, px, y, w + 2 * PAD, cellH, u0, v0, uw, vh);
            // Adjacent quads overlap by 2*PAD, and those padding areas hold only transparency or
            // outline pixels.
            px += w;
        }
    }
}
