/*
 * Connects the guide to the client at startup. configure reads the settings into GuideConfig. init
 * hooks HUD setup so the arrow widget is added, hooks Live Map rendering so the route overlay is
 * drawn after each map frame, opens a mod channel whose messages update GuideState, and registers
 * a console listener. The "guide" console commands change the live flags in GuideHud and
 * LiveMapOverlay and can set local objectives for testing without a server.
 */
package org.weldator.guide;

import com.torrodex.client.renderer.backend.Queue;
import com.torrodex.client.renderer.gui.GuideHud;
import com.torrodex.client.renderer.gui.HeadsUpDisplay;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modcomm.Channel;
import org.gotti.wurmunlimited.modcomm.IChannelListener;
import org.gotti.wurmunlimited.modcomm.ModComm;
import org.gotti.wurmunlimited.modcomm.PacketWriter;
import org.gotti.wurmunlimited.modloader.classhooks.HookManager;
import org.gotti.wurmunlimited.modloader.classhooks.InvocationHandlerFactory;
import org.gotti.wurmunlimited.modloader.interfaces.Configurable;
import org.gotti.wurmunlimited.modloader.interfaces.Initable;
import org.gotti.wurmunlimited.modloader.interfaces.WurmClientMod;
import org.gotti.wurmunlimited.modsupport.console.ConsoleListener;
import org.gotti.wurmunlimited.modsupport.console.ModConsole;

public class GuideMod implements WurmClientMod, Initable, Configurable, ConsoleListener {

    private static final Logger LOG = Logger.getLogger("WeldatorGuide");

    /** ModComm channel name. */
    public static final String CHANNEL = "weldator.guide";

    /**
     * Stays null when registration failed; status then reports the channel as not active.
     */
    private static Channel channel;
    private static int testNext;

    /**
     * Boolean settings are true only for the text "true" in any letter case; any other value,
     * including a typo, turns them off. Integer settings go through intProp with the ranges shown.
     */
    @Override
    public void configure(Properties properties) {
        GuideConfig.showArrow = Boolean.parseBoolean(properties.getProperty("showArrow", "true"));
        GuideConfig.showMapRoute = Boolean.parseBoolean(properties.getProperty("showMapRoute", "true"));
        GuideConfig.flipRotation = Boolean.parseBoolean(properties.getProperty("flipRotation", "false"));
        GuideConfig.arrowSize = intProp(properties, "arrowSize", 112, 48, 256);
        GuideConfig.topOffset = intProp(properties, "topOffset", 110, 0, 600);
        GuideConfig.textSize = intProp(properties, "textSize", 22, 10, 48);
    }

    /**
     * Parses a trimmed integer and clamps it to min..max, and a missing key uses def. For
     * arrowSize, "300" gives 256, "20" gives 48, and "big" gives the default 112 without clamping.
     */
    private static int intProp(Properties p, String key, int def, int min, int max) {
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(p.getProperty(key, String.valueOf(def)).trim())));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public void init() {
        // Each registration below has its own try block, so a failure is logged and the later
        // steps still run.
        try {
            HookManager.getInstance().registerHook("com.torrodex.client.renderer.gui.HeadsUpDisplay", "init",
                    "(II)V", new InvocationHandlerFactory() {
                        @Override
                        public InvocationHandler createInvocationHandler() {
                            return new InvocationHandler() {
                                @Override
                                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                    // Runs the real HeadsUpDisplay.init first and then adds the
                                    // widget; an install error is logged and the original result
                                    // is still returned, so HUD setup goes on unaffected.
                                    Object result = method.invoke(proxy, args);
                                    try {
                                        GuideHud.install((HeadsUpDisplay) proxy);
                                    } catch (Throwable t) {
                                        LOG.log(Level.WARNING, "GuideHud install failed: " + t, t);
                                    }
                                    return result;
                                }
                            };
                        }
                    });
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "HUD hook failed: " + t, t);
        }

        // Live Map compatibility: draw the route line over the live map. Optional
        // dependency - if Live Map isn't installed this simply does nothing.
        try {
            HookManager.getInstance().registerHook(
                    "org.gotti.torrodex.clientmods.livehudmap.LiveMap", "render",
                    "(Lcom/torrodex/client/renderer/backend/Queue;FFF)V",
                    new InvocationHandlerFactory() {
                        @Override
                        public InvocationHandler createInvocationHandler() {
                            return new InvocationHandler() {
                                @Override
                                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                    // Calls the real render first so the route is drawn over the
                                    // finished map, using the draw queue that render received as
                                    // its first argument.
                                    Object result = method.invoke(proxy, args);
                                    LiveMapOverlay.draw(proxy, (Queue) args[0]);
                                    return result;
                                }
                            };
                        }
                    });
        } catch (Throwable t) {
            LOG.log(Level.INFO, "Live Map not present, route line off: " + t);
        }

        try {
            // Incoming messages are decoded by GuideState.handle, and each new server connection
            // is sent a HELLO.
            channel = ModComm.registerChannel(CHANNEL, new IChannelListener() {
                @Override
                public void handleMessage(ByteBuffer message) {
                    GuideState.handle(message);
                }

                @Override
                public void onServerConnected() {
                    sendHello();
                }
            });
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "ModComm channel failed (local 'guide test' still works): " + t, t);
        }

        try {
            ModConsole.addConsoleListener(this);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "console listener failed: " + t, t);
        }

        LOG.info("tiranferthguide loaded");
    }

    /**
     * Sends three bytes, the first marking the message as HELLO; failures are logged so none
     * escape into the connect callback.
     */
    private static void sendHello() {
        try {
            PacketWriter writer = new PacketWriter();
            writer.writeByte(1); // HELLO
            writer.writeByte(1);
            writer.writeByte(3);
            channel.sendMessage(writer.getBytes());
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.WARNING, "HELLO failed: " + e, e);
        }
    }

    /**
     * Takes only "guide" or "guide <words>"; the prefix is case-sensitive, so "Guide" or "guides"
     * are left alone and return false. Every guide command returns true. The subcommand is
     * lower-cased, and a missing or unknown one shows the status.
     */
    @Override
    public boolean handleInput(String cmd, Boolean silent) {
        if (cmd == null) {
            return false;
        }
        String s = cmd.trim();
        if (!s.equals("guide") && !s.startsWith("guide ")) {
            return false;
        }
        String[] parts = s.split("\\s+");
        String sub = parts.length > 1 ? parts[1].toLowerCase() : "status";
        switch (sub) {
            case "on":
            // "on" and "off" switch the arrow and the map route together.
            case "off": {
                boolean enabled = sub.equals("on");
                GuideHud.showArrow = enabled;
                LiveMapOverlay.enabled = enabled;
                GuideHud.say("Guide arrow and map route " + (enabled ? "ON" : "OFF"));
                break;
            }
            case "arrow":
                // "guide arrow" on its own, or with any third word other than "off", turns the
                // arrow on.
                GuideHud.showArrow = parts.length < 3 || !parts[2].equalsIgnoreCase("off");
                GuideHud.say("Guide arrow " + (GuideHud.showArrow ? "ON" : "OFF"));
                break;
            case "map":
                LiveMapOverlay.enabled = parts.length < 3 || !parts[2].equalsIgnoreCase("off");
                GuideHud.say("Guide map route " + (LiveMapOverlay.enabled ? "ON" : "OFF"));
                break;
            case "clear":
                // Drops the objective locally only; nothing is sent to the server.
                GuideState.clear();
                GuideHud.say("Guide cleared");
                break;
            case "flip":
                GuideHud.flipRotation = !GuideHud.flipRotation;
                GuideHud.say("Guide arrow rotation flipped: " + GuideHud.flipRotation
                        + " (use if the arrow turns the wrong way)");
                break;
            case "test": {
                // Needs two numbers; any words after them are joined with single spaces into the
                // label. "guide test 100 200 Old Well" sets a one-waypoint route to tile 100,200
                // labelled "Old Well", starting at index 0 with pass radius 6.
                if (parts.length < 4) {
                    GuideHud.say("Usage: guide test <tileX> <tileY> [label]");
                    break;
                }
                try {
                    int tx = Integer.parseInt(parts[2]);
                    int ty = Integer.parseInt(parts[3]);
                    StringBuilder label = new StringBuilder();
                    for (int i = 4; i < parts.length; i++) {
                        label.append(i > 4 ? " " : "").append(parts[i]);
                    }
                    String title = label.length() == 0 ? "Test target" : label.toString();
                    GuideState.set(new GuideState("local-test", title, new int[] {tx}, new int[] {ty},
                            new String[] {title}, 0, 6));
                    GuideHud.say("Guide test target set at " + tx + "," + ty);
                } catch (NumberFormatException e) {
                    GuideHud.say("Usage: guide test <tileX> <tileY> [label]");
                }
                break;
            }
            case "testroute":
                testNext = 0;
                // Replaces any objective, including one from the server, with the built-in
                // five-waypoint route at its first waypoint.
                GuideState.set(stewardRoute(0));
                GuideHud.say("Guide test route set (Albion Steward route). 'guide next' advances.");
                break;
            case "next": {
                GuideState state = GuideState.get();
                if (state != null) {
                    // Steps one waypoint ahead on whatever route is set, capped at tx.length.
                    // Reaching the cap means the route is finished, so hasTarget turns false and
                    // the arrow hides. Nothing is sent to the server.
                    testNext = Math.min(state.tx.length, state.next + 1);
                    GuideState.set(state.withNext(testNext));
                    GuideHud.say("Guide next waypoint index " + testNext);
                }
                break;
            }
            case "status":
            default: {
                GuideState state = GuideState.get();
                // Produces text such as "m1 -> Ward Gate (7333,8475), waypoints 5, next 1", or
                // "done" in place of the target once next is past the end.
                String objective = state == null ? "no objective"
                        : state.missionId + " -> "
                        + (state.hasTarget() ? state.targetLabel() + " (" + state.targetX() + ","
                        + state.targetY() + ")" : "done")
                        + ", waypoints " + state.tx.length + ", next " + state.next;
                boolean connected = channel != null && channel.isActive();
                GuideHud.say("Guide: arrow " + (GuideHud.showArrow ? "on" : "off") + ", map route "
                        + (LiveMapOverlay.enabled ? "on" : "off") + ", server channel "
                        + (connected ? "active" : "not active") + ", " + objective);
                break;
            }
        }
        return true;
    }

    /**
     * Parallel arrays: tx[i], ty[i] and labels[i] together describe waypoint i, so all three must
     * keep the same length.
     */
    private static GuideState stewardRoute(int next) {
        int[] tx = {7365, 7333, 7285, 7325, 7349};
        int[] ty = {8474, 8475, 8495, 8509, 8541};
        String[] labels = {"Throne Room door", "Ward Gate", "King's Gatehouse", "Crown Gate", "Steward Wystan"};
        return new GuideState("local-test-route", "Steward Wystan", tx, ty, labels, next, 6);
    }
}
