/*
 * Client-side entry point: configure copies properties into CombatConfig, and init installs hooks
 * on GUI classes, opens a mod channel and registers a console listener. The HUD init and gameTick
 * hooks run the original method first and then install or tick CombatWindow. The two chat hooks
 * pass the text of lines whose first argument contains combat to CombatState before the original
 * adds them. Server messages on the channel go to CombatState.handle, and each connection sends a
 * HELLO packet. The chud console command drives the window and state. Each step catches its own
 * failures, so one failed hook or channel leaves the rest working.
 */
package org.weldator.combat;

import com.torrodex.client.renderer.gui.CombatWindow;
import com.torrodex.client.renderer.gui.HeadsUpDisplay;
import com.torrodex.shared.util.MulticolorLineSegment;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ConcurrentModificationException;
import java.util.List;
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

public class CombatMod implements WurmClientMod, Initable, Configurable, ConsoleListener {
    private static final Logger LOG = Logger.getLogger("WeldatorCombat");
    public static final String CHANNEL = "weldator.combat";
    private static final String GUI = "com.torrodex.client.renderer.gui.";

    /**
     * Stays null if registration failed; status then reports the channel as not active.
     */
    private static Channel channel;

    public void configure(Properties p) {
        CombatConfig.autoOpen = Boolean.parseBoolean(p.getProperty("autoOpen", "true"));
        CombatConfig.openAtStart = Boolean.parseBoolean(p.getProperty("openAtStart", "false"));
        // Example: reopenSuppressMinutes=5000 is clamped to 1440 and becomes 86400000 ms; 0 lets
        // the window reopen on the next fight update after a close.
        CombatConfig.reopenSuppressMs = intProp(p, "reopenSuppressMinutes", 10, 0, 1440) * 60 * 1000;
        CombatConfig.fightIdleMs = intProp(p, "fightIdleSeconds", 10, 3, 120) * 1000;
        CombatConfig.hitLines = intProp(p, "hitLines", 10, 3, 30);
        CombatConfig.showArmour = Boolean.parseBoolean(p.getProperty("showArmour", "true"));
        CombatConfig.lowHealthSound = Boolean.parseBoolean(p.getProperty("lowHealthSound", "true"));
        CombatConfig.lowHealthPercent = intProp(p, "lowHealthPercent", 25, 5, 60);
        String[] bands = new String[6];
        // Missing keys keep the current entries, so the defaults survive; every value is trimmed.
        for (int i = 0; i < 6; i++) bands[i] = p.getProperty("band." + i, CombatConfig.bandNames[i]).trim();
        CombatConfig.bandNames = bands;
        String[] ratings = new String[5];
        // Keys are offset by two, so index 0 reads rating.-2 and index 4 reads rating.2.
        for (int i = 0; i < 5; i++) ratings[i] = p.getProperty("rating." + (i - 2), CombatConfig.ratingPhrases[i]).trim();
        CombatConfig.ratingPhrases = ratings;
    }

    private static int intProp(Properties p, String key, int def, int min, int max) {
        try {
            // Out-of-range numbers are clamped to [min, max], while unparseable text falls back to
            // def; for example lowHealthPercent=90 gives 60, and lowHealthPercent=abc gives 25.
            return Math.max(min, Math.min(max, Integer.parseInt(p.getProperty(key, String.valueOf(def)).trim())));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // Hook a GUI class method by name and descriptor. Never throws: a failed
    // hook must not take the other hooks or the client down.
    private static void hook(String cls, String method, String desc, InvocationHandlerFactory factory) {
        try {
            HookManager.getInstance().registerHook(GUI + cls, method, desc, factory);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "hook " + cls + "." + method + " failed: " + t, t);
        }
    }

    /**
     * Handler factory that calls the hooked method first and then run with the hooked instance;
     * failures in run are logged and never change the return value.
     */
    private abstract static class After implements InvocationHandlerFactory {
        abstract void run(Object thisObj);

        public InvocationHandler createInvocationHandler() {
            return new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    Object returnValue;
                    try {
                        // Invoking the method on the proxy with the same arguments runs the hooked
                        // method's own body before run is reached.
                        returnValue = method.invoke(proxy, args);
                    } catch (InvocationTargetException e) {
                        Throwable cause = e.getCause();
                        if (cause instanceof ConcurrentModificationException) {
                            // Drop this frame instead of rethrowing.
                            cmeSkipped++;
                            if (cmeSkipped <= 3) {
                                LOG.log(Level.WARNING,
                                        "skipped one frame after ConcurrentModificationException", cause);
                            }
                            // Returning null fits the void methods hooked through After; run is
                            // skipped for that frame.
                            return null;
                        }
                        // Other failures are unwrapped, so the caller sees the original exception
                        // rather than the reflection wrapper.
                        throw cause != null ? cause : e;
                    }
                    try {
                        run(proxy);
                    } catch (Throwable t) {
                        LOG.log(Level.WARNING, "combat hook error: " + t, t);
                    }
                    return returnValue;
                }
            };
        }
    }

    /**
     * Shared by all After handlers; only the first three skipped frames are logged.
     */
    private static volatile int cmeSkipped;

    public void init() {
        hook("HeadsUpDisplay", "init", "(II)V", new After() {
            void run(Object o) {
                try {
                    // install throws on reflection failures; catching here lets HUD init finish
                    // normally.
                    CombatWindow.install((HeadsUpDisplay) o);
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "combat window install failed: " + e, e);
                }
            }
        });
        hook("HeadsUpDisplay", "gameTick", "()V", new After() {
            void run(Object o) {
                CombatWindow.tick((HeadsUpDisplay) o);
            }
        });

        // chat capture: segment-list variant
        hook("ChatPanelComponent", "addText", "(Ljava/lang/String;Ljava/util/List;Z)V", new InvocationHandlerFactory() {
            public InvocationHandler createInvocationHandler() {
                return new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        try {
                            // Only calls whose first argument contains combat, in any case, are
                            // captured; the segments' texts are joined without separators into one
                            // line.
                            if (args[0] instanceof String
                                    && ((String) args[0]).toLowerCase().contains("combat")
                                    && args[1] instanceof List) {
                                StringBuilder sb = new StringBuilder();
                                for (Object o : (List<?>) args[1]) {
                                    if (o instanceof MulticolorLineSegment) {
                                        sb.append(((MulticolorLineSegment) o).getText());
                                    }
                                }
                                CombatState.onChatLine(sb.toString());
                            }
                        } catch (Throwable t) {
                            LOG.log(Level.FINE, "combat chat hook: " + t);
                        }
                        // The original is called whether or not the capture above succeeded.
                        return method.invoke(proxy, args);
                    }
                };
            }
        });
        // chat capture: plain-text variant with float colour
        hook("ChatPanelComponent", "addText", "(Ljava/lang/String;Ljava/lang/String;FFFZ)V", new InvocationHandlerFactory() {
            public InvocationHandler createInvocationHandler() {
                return new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        try {
                            if (args[0] instanceof String
                                    && ((String) args[0]).toLowerCase().contains("combat")
                                    && args[1] instanceof String) {
                                // Same filter as the list variant, but the text is passed through
                                // as is and the colour floats are ignored.
                                CombatState.onChatLine((String) args[1]);
                            }
                        } catch (Throwable t) {
                            LOG.log(Level.FINE, "combat chat hook: " + t);
                        }
                        return method.invoke(proxy, args);
                    }
                };
            }
        });

        try {
            // The listener's callbacks are the only callers of sendHello and the only route from
            // server messages into CombatState.
            channel = ModComm.registerChannel(CHANNEL, new IChannelListener() {
                public void handleMessage(ByteBuffer buffer) {
                    CombatState.handle(buffer);
                }

                public void onServerConnected() {
                    // Announce this client on each connection.
                    sendHello();
                }
            });
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "ModComm channel failed (vanilla values and chat text still work): " + t, t);
        }

        try {
            ModConsole.addConsoleListener(this);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "console listener failed: " + t, t);
        }
        LOG.info("tiranferthcombat loaded");
    }

    private static void sendHello() {
        try {
            // Three single bytes are written in this order; a write or send failure is logged, not
            // thrown, so the connection callback returns normally.
            PacketWriter w = new PacketWriter();
            w.writeByte(1);
            w.writeByte(0);   // HELLO
            w.writeByte(0x1F);
            channel.sendMessage(w.getBytes());
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.WARNING, "HELLO failed: " + e, e);
        }
    }

    public boolean handleInput(String cmd, Boolean silent) {
        if (cmd == null) return false;
        String c = cmd.trim();
        // Anything other than chud alone or chud followed by a space returns false and is left to
        // other listeners; for example chudx is not taken.
        if (!c.equals("chud") && !c.startsWith("chud ")) return false;
        String[] p = c.split("\\s+");
        // Example: '  chud   OFF ' is trimmed and split on whitespace into chud and OFF, giving
        // sub off; extra words are ignored, and plain chud means toggle.
        String sub = p.length > 1 ? p[1].toLowerCase() : "toggle";
        try {
            switch (sub) {
                case "on":
                    CombatWindow.setOpen(true);
                    break;
                case "off":
                    CombatWindow.setOpen(false);
                    break;
                case "reset":
                    CombatState.reset();
                    CombatWindow.say("Combat window data cleared");
                    break;
                case "test":
                    Demo.inject();
                    // The window is forced open so the injected demo data can be seen.
                    CombatWindow.setOpen(true);
                    CombatWindow.say("Combat window demo fight loaded (summary appears after 12 s)");
                    break;
                case "status":
                    // The channel is reported active only when it registered and also reports
                    // itself active.
                    boolean active = channel != null && channel.isActive();
                    CombatWindow.say("Combat HUD: server channel "
                            + (active ? "active" : "not active")
                            + ", " + CombatState.status());
                    break;
                default:
                    // Any unknown subcommand toggles, the same as chud alone.
                    CombatWindow.toggle();
                    break;
            }
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "chud command failed: " + t, t);
        }
        // The command counts as handled even when the action above failed.
        return true;
    }
}
