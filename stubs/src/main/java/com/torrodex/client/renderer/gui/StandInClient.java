/*
 * The stand-in client's program. It logs in the character named by its argument, initialises the
 * HUD at 1280x800, calls gameTick about 30 times a second and between ticks takes one line from
 * standard input: a console command, or a ':' verb standing for a host event (listed in the
 * README). At the end of input or on :quit it exits normally, so shutdown hooks run.
 */
package com.torrodex.client.renderer.gui;

import com.torrodex.client.WurmClientBase;
import com.torrodex.client.comm.SimpleServerConnectionClass;
import com.torrodex.client.game.World;
import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.shared.constants.PlayerAction;
import com.torrodex.shared.util.MulticolorLineSegment;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import org.gotti.torrodex.clientmods.livehudmap.LiveMap;
import org.gotti.wurmunlimited.modcomm.ModComm;

public final class StandInClient {
    private static final String END = new String(":end of input");

    private final World world;
    private final HeadsUpDisplay hud;
    private final LiveMap liveMap;
    private final SimpleServerConnectionClass connection = new SimpleServerConnectionClass();
    private long waitUntil;

    private StandInClient(String character) {
        world = new World(character);
        WurmClientBase.getProfileManager().character = character;
        hud = new HeadsUpDisplay(world);
        hud.init(1280, 800);
        liveMap = new LiveMap(world);
    }

    public static void main(String[] args) throws Exception {
        final BlockingQueue<String> input = new LinkedBlockingQueue<String>();
        Thread reader = new Thread("standard input") {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                    for (String line = in.readLine(); line != null; line = in.readLine()) input.add(line);
                } catch (Exception ignored) {
                } finally {
                    input.add(END);
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
        StandInClient client = new StandInClient(args.length > 0 ? args[0] : "Alice");
        while (true) {
            client.hud.gameTick();
            Thread.sleep(33);
            if (System.currentTimeMillis() < client.waitUntil) continue;
            String line = input.poll();
            if (line == null || line.trim().isEmpty()) continue;
            if (line == END || line.trim().equals(":quit")) break;
            try {
                client.handle(line.trim());
            } catch (Exception e) {
                System.out.println("cannot do '" + line.trim() + "': " + e);
            }
        }
        System.exit(0);
    }

    private void handle(String line) throws Exception {
        if (!line.startsWith(":")) {
            hud.console.handleInput(line, false);
            return;
        }
        String[] w = line.substring(1).split("\\s+");
        switch (w[0]) {
            case "connect":
                ModComm.connect();
                break;
            case "packet":
                if (!ModComm.deliver(w[1], hex(w[2]))) System.out.println("no channel " + w[1]);
                break;
            case "chat": {
                // a stamped line comes as coloured segments, the stamp one of them; others as plain text
                String text = rest(line, 2);
                if (text.matches("\\[\\d+:\\d+:\\d+\\] .*")) {
                    hud.chat.addText(w[1], Arrays.asList(new MulticolorLineSegment(text.substring(0, text.indexOf(' ') + 1)),
                            new MulticolorLineSegment(text.substring(text.indexOf(' ') + 1))), false);
                } else {
                    hud.chat.addText(w[1], text, 1f, 1f, 1f, false);
                }
                break;
            }
            case "act":
                act(w);
                break;
            case "player":
                world.player.damage = Float.parseFloat(w[1]);
                world.player.stamina = Float.parseFloat(w[2]);
                if (w.length > 3) hud.healthBar.faithValue = Float.parseFloat(w[3]);
                break;
            case "target":
                hud.target(w.length > 2 ? rest(line, 2) : "", w.length > 2 ? Float.parseFloat(w[1]) : 0f);
                break;
            case "fight":
                hud.fightWindow.fighting = w[1].equals("on");
                break;
            case "pos":
                world.player.pos.x = Float.parseFloat(w[1]);
                world.player.pos.y = Float.parseFloat(w[2]);
                world.rotation = Float.parseFloat(w[3]);
                break;
            case "login":
                world.username = w[1];
                world.player.name = w[1];
                WurmClientBase.getProfileManager().character = w[1];
                break;
            case "mouse":
                hud.mouseMoved(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                break;
            case "wheel":
                hud.mouseWheeled(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                break;
            case "drag":
                hud.worldMap.leftDragged(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                break;
            case "rclick":
                if (hud.getComponentAt(Integer.parseInt(w[1]), Integer.parseInt(w[2])) == hud.worldMap) {
                    hud.worldMap.rightClicked(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                }
                break;
            case "resize":
                hud.resize(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                break;
            case "move": {
                WWindow window = window(rest(line, 1).replaceAll("\\s+\\S+\\s+\\S+$", ""));
                window.setLocation(Integer.parseInt(w[w.length - 2]), Integer.parseInt(w[w.length - 1]),
                        window.width, window.height);
                break;
            }
            case "close":
                window(rest(line, 1)).closePressed();
                break;
            case "console":
                hud.toggleConsoleVisible();
                break;
            case "wait":
                waitUntil = System.currentTimeMillis() + (long) (Double.parseDouble(w[1]) * 1000);
                break;
            case "show":
                show();
                break;
            case "png":
                png(new File(rest(line, 1)));
                break;
            default:
                System.out.println("unknown verb :" + w[0]);
        }
    }

    /** The text after the first n words of a verb line. */
    private static String rest(String line, int n) {
        String[] parts = line.split("\\s+", n + 1);
        return parts.length > n ? parts[n] : "";
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private WWindow window(String titleOrKey) {
        WWindow window = hud.window(titleOrKey);
        if (window == null) throw new IllegalArgumentException("no window " + titleOrKey);
        return window;
    }

    private void act(String[] w) throws Exception {
        PlayerAction action = (PlayerAction) PlayerAction.class.getField(w[1].toUpperCase(Locale.ROOT)).get(null);
        long[] targets = new long[w.length - 2];
        for (int i = 0; i < targets.length; i++) targets[i] = Long.parseLong(w[i + 2]);
        if (targets.length == 1) connection.sendSingleAction(1L, targets[0], action);
        else connection.sendAction(1L, targets, action);
    }

    private void show() {
        StringBuilder out = new StringBuilder();
        for (WurmComponent c : new ArrayList<WurmComponent>(hud.getComponents())) {
            if (c instanceof WWindow) c.describe(out);
        }
        out.append("Favor bar: classic ").append(percent(new HealthBarClassicRenderer().favorFill(hud.healthBar)))
                .append(", iron ").append(percent(new HealthBarIronRenderer().favorFill(hud.healthBar)))
                .append(", pick: ").append(hud.healthBar.pick()).append('\n');
        System.out.print(out);
    }

    private static String percent(float fill) {
        return Math.round(fill * 100) + "%";
    }

    /** Renders the HUD's static components and the Live Map into a PNG. */
    private void png(File file) throws Exception {
        BufferedImage frame = new BufferedImage(hud.getWidth(), hud.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = frame.createGraphics();
        graphics.setColor(new Color(40, 44, 52));
        graphics.fillRect(0, 0, frame.getWidth(), frame.getHeight());
        graphics.dispose();
        Queue queue = new Queue(frame);
        for (WurmComponent c : new ArrayList<WurmComponent>(hud.getComponents())) {
            if (c instanceof StaticComponent) ((StaticComponent) c).renderComponent(queue, 1f);
        }
        liveMap.render(queue, 1f, 0f, 0f);
        ImageIO.write(frame, "png", file);
        System.out.println("wrote " + file.getAbsolutePath());
    }
}
