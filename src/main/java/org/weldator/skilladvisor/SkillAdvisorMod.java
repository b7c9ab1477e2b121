/*
 * Connects a skill advisor to the Wurm Unlimited client by registering method hooks when the mod
 * loader calls init, after configure has copied three boolean settings into the static
 * AdvisorState flags that initHooks reads. Hooks on the HUD's init and gameTick run the original
 * method first, then install or refresh the advisor window through SkillAdvisorHud. Hooks on the
 * server connection's action sends and on ChatPanelComponent.addText pass action names and
 * skills-tab text to AdvisorState before calling the original. A "sadv" console command opens or
 * closes the window, clears or exports the collected data, and reports status.
 */
package org.weldator.skilladvisor;

import com.torrodex.client.renderer.gui.HeadsUpDisplay;
import com.torrodex.client.renderer.gui.SkillAdvisorHud;
import com.torrodex.shared.util.MulticolorLineSegment;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.gotti.wurmunlimited.modloader.classhooks.HookManager;
import org.gotti.wurmunlimited.modloader.classhooks.InvocationHandlerFactory;
import org.gotti.wurmunlimited.modloader.interfaces.Configurable;
import org.gotti.wurmunlimited.modloader.interfaces.Initable;
import org.gotti.wurmunlimited.modloader.interfaces.WurmClientMod;
import org.gotti.wurmunlimited.modsupport.console.ConsoleListener;
import org.gotti.wurmunlimited.modsupport.console.ModConsole;

public class SkillAdvisorMod implements WurmClientMod, Initable, Configurable, ConsoleListener {

    /**
     * A single named logger shared by every hook and by the console command, so all advisor
     * failures are reported in one place.
     */
    private static final Logger LOG = Logger.getLogger("WeldatorSkillAdvisor");

    /**
     * Simple class names are appended to this prefix, which is why it ends with a dot.
     */
    private static final String GUI = "com.torrodex.client.renderer.gui.";
    /**
     * Fully qualified connection class; both action hooks target it.
     */
    private static final String CONN = "com.torrodex.client.comm.SimpleServerConnectionClass";

    @Override
    public void configure(Properties p) {
        try {
            // Defaults apply when a key is missing: openAtStart false, enabled true, actionHooks
            // true. parseBoolean accepts only "true" in any letter case, so a value such as "yes"
            // yields false.
            AdvisorState.openAtStart = Boolean.parseBoolean(p.getProperty("openAtStart", "false"));
            AdvisorState.enabled = Boolean.parseBoolean(p.getProperty("enabled", "true"));
            AdvisorState.actionHooks = Boolean.parseBoolean(p.getProperty("actionHooks", "true"));
        } catch (Throwable ignored) {
            // A broken config disables the mod.
            AdvisorState.enabled = false;
        }
    }

    /** Registers one advisor hook. Never throws, so one missing hook point can't sink the others. */
    private static void hook(final String className, final String method, final String descriptor, final InvocationHandlerFactory factory) {
        try {
            // The descriptor is a JVM method signature, so "(II)V" selects the overload that takes
            // two ints and returns void.
            HookManager.getInstance().registerHook(className, method, descriptor, factory);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "hook " + className + "." + method + " failed: " + t, t);
        }
    }

    // ------------------------------------------------------------------
    // Generic recorder for "observe after the real method ran" hooks.
    // Always invokes the original first; advisor-side exceptions are
    // contained here. If the real method threw, its exception is rethrown
    // (except a ConcurrentModificationException, which is swallowed).
    // ------------------------------------------------------------------

    private abstract static class After implements InvocationHandlerFactory {
        /**
         * Receives the hooked instance and runs only after the original method has returned
         * normally.
         */
        abstract void run(Object self);

        @Override
        public InvocationHandler createInvocationHandler() {
            return new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    Object result;
                    try {
                        // The original method is called through reflection, which wraps anything
                        // it throws in an InvocationTargetException; that is why the exception is
                        // unwrapped below.
                        result = method.invoke(proxy, args);
                    } catch (InvocationTargetException ite) {
                        Throwable cause = ite.getCause();
                        // A ConcurrentModificationException from the original
                        // method is swallowed instead of re-thrown.
                        if (cause instanceof ConcurrentModificationException) {
                            // A null return matches the void methods hooked here, so the caller
                            // carries on as if the call had completed.
                            return null;
                        }
                        // Rethrowing the cause means the caller sees the same exception it would
                        // see without the hook. The wrapper itself is thrown only when it has no
                        // cause.
                        throw cause != null ? cause : ite;
                    }
                    try {
                        // This line is reached only when the original did not throw, so the
                        // advisor never observes a call that failed.
                        run(proxy);
                    } catch (Throwable t) {
                        // Advisor/hook errors are logged with stack trace.
                        LOG.log(Level.WARNING, "skill advisor hook error: " + t, t);
                    }
                    // The original's return value is passed through unchanged.
                    return result;
                }
            };
        }
    }

    // ------------------------------------------------------------------
    // PlayerAction id -> constant field name, built once via reflection
    // from the static fields of the action class.
    // ------------------------------------------------------------------

    private static volatile Map<Short, String> constNames;

    private static Map<Short, String> constNames(Class<?> pa) {
        Map<Short, String> m = constNames;
        if (m != null) {
            return m;
        }
        m = new HashMap<Short, String>();
        try {
            for (Field f : pa.getDeclaredFields()) {
                // Only static fields whose type is the action class itself are taken, so the walk
                // collects that class's constant instances and skips other statics.
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != pa) {
                    continue;
                }
                f.setAccessible(true);
                Object o = f.get(null);
                if (o == null) {
                    continue;
                }
                Object id = pa.getMethod("getId").invoke(o);
                // When two constants share an id, the field met first keeps it; getDeclaredFields
                // gives no guaranteed order.
                if (id instanceof Short && !m.containsKey(id)) {
                    m.put((Short) id, f.getName());
                }
            }
        } catch (Throwable ignored) {
            // best-effort only
        }
        // A map left partly filled by an exception is cached too and is never rebuilt.
        constNames = m;
        return m;
    }

    /**
     * Turns identifiers into display text. For example, "CUT_DOWN" becomes "cut down" and then
     * "Cut down". It returns null for null input, for text that is blank after replacing
     * separators (such as "_"), and for anything containing "@", so callers move on to their next
     * candidate.
     */
    static String pretty(String s) {
        if (s == null) {
            return null;
        }
        s = s.replace('_', ' ').replace('.', ' ').trim();
        if (s.length() == 0 || s.contains("@")) {
            return null;
        }
        String low = s.toLowerCase();
        return Character.toUpperCase(low.charAt(0)) + low.substring(1);
    }

    /**
     * Resolves a readable action name from the opaque PlayerAction argument:
     * getName() text, else the constant's field name, else its bind code.
     */
    private static String actionName(Object pa) {
        if (pa == null) {
            return null;
        }
        try {
            Class<?> c = pa.getClass();
            // Each candidate goes through pretty, and a null result falls through to the next
            // source.
            Object nameObj = c.getMethod("getName").invoke(pa);
            String n = nameObj == null ? null : pretty(nameObj.toString());
            if (n != null) {
                return n;
            }
            Object idObj = c.getMethod("getId").invoke(pa);
            if (idObj instanceof Short) {
                // idObj is known to be a non-null Short here. A missing id maps to null, which
                // pretty passes through as null.
                String mapped = pretty(constNames(c).get(idObj));
                if (mapped != null) {
                    return mapped;
                }
            }
            Object bindObj = c.getMethod("getBind").invoke(pa);
            String bind = bindObj == null ? null : pretty(bindObj.toString());
            if (bind != null) {
                return bind;
            }
            // Reached when no candidate produced text; a non-Short or null id gives text such as
            // "Action #null".
            return "Action #" + idObj;
        } catch (Throwable t) {
            // Any reflective failure, such as a missing getName, getId or getBind method, gives
            // this generic label.
            return "Action";
        }
    }

    /**
     * The action is recorded before the original is called, so it is counted even if the send
     * later throws.
     */
    private static InvocationHandlerFactory actionHook() {
        return new InvocationHandlerFactory() {
            @Override
            public InvocationHandler createInvocationHandler() {
                return new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        try {
                            // Index 2 is the PlayerAction in both hooked descriptors. Recording
                            // errors are logged at FINE so the send still goes ahead.
                            AdvisorState.onAction(actionName(args[2]));
                        } catch (Throwable t) {
                            LOG.log(Level.FINE, "action hook: " + t);
                        }
                        return method.invoke(proxy, args);
                    }
                };
            }
        };
    }

    /** A chat tab counts as a skills tab when its name contains "skill". */
    private static boolean isSkillsTab(Object tab) {
        // Null and non-string values never count as a skills tab.
        if (!(tab instanceof String)) {
            return false;
        }
        String t = ((String) tab).toLowerCase();
        // The match ignores case and may occur anywhere in the name, so "Skills" and "My skill
        // log" both count.
        return t.contains("skill");
    }

    @Override
    public void init() {
        // Never let a hook failure crash the client — log it and stay inert.
        try {
            initHooks();
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "tiranferthskilladvisor init failed, mod inactive: " + t, t);
        }
    }

    private void initHooks() {
        // A disabled mod registers no hooks and no console listener.
        if (!AdvisorState.enabled) {
            LOG.info("tiranferthskilladvisor disabled by properties");
            return;
        }

        // Install the advisor window whenever the HUD is initialised.
        hook(GUI + "HeadsUpDisplay", "init", "(II)V", new After() {
            @Override
            void run(Object self) {
                try {
                    SkillAdvisorHud.install((HeadsUpDisplay) self);
                } catch (Exception e) {
                    LOG.log(Level.WARNING, "skill advisor window install failed: " + e, e);
                }
            }
        });
        // After logs any exception from tick, so a failing refresh cannot break the game loop.
        hook(GUI + "HeadsUpDisplay", "gameTick", "()V", new After() {
            @Override
            void run(Object self) {
                SkillAdvisorHud.tick((HeadsUpDisplay) self);
            }
        });

        // With actionHooks false, actions go unrecorded while the chat capture below still runs.
        if (AdvisorState.actionHooks) {
            // The third argument is the PlayerAction; record its name, then call the original.
            hook(CONN, "sendAction",
                    "(J[JLcom/torrodex/shared/constants/PlayerAction;)V",
                    actionHook());
            hook(CONN, "sendSingleAction",
                    "(JJLcom/torrodex/shared/constants/PlayerAction;)V",
                    actionHook());
        }

        // Capture what the game writes to skills chat tabs, via both
        // ChatPanelComponent.addText overloads:
        //   a) the rich path: (String tab, List<MulticolorLineSegment>, boolean)
        //   b) the plain path: (String tab, String line, float,float,float,boolean)
        hook("com.torrodex.client.renderer.gui.ChatPanelComponent", "addText",
                "(Ljava/lang/String;Ljava/util/List;Z)V",
                new InvocationHandlerFactory() {
                    @Override
                    public InvocationHandler createInvocationHandler() {
                        return new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                try {
                                    if (isSkillsTab(args[0]) && args[1] instanceof List) {
                                        // Segment texts are joined with no separator, and elements
                                        // of any other type are skipped. An empty tab still sends
                                        // an empty line to onChatLine.
                                        StringBuilder sb = new StringBuilder();
                                        for (Object seg : (List<?>) args[1]) {
                                            if (seg instanceof MulticolorLineSegment) {
                                                sb.append(((MulticolorLineSegment) seg).getText());
                                            }
                                        }
                                        // Chat is observed before the original runs, so the line
                                        // is captured even if adding it fails.
                                        AdvisorState.onChatLine(sb.toString());
                                    }
                                } catch (Throwable t) {
                                    LOG.log(Level.FINE, "skills chat hook: " + t);
                                }
                                return method.invoke(proxy, args);
                            }
                        };
                    }
                });
        hook("com.torrodex.client.renderer.gui.ChatPanelComponent", "addText",
                "(Ljava/lang/String;Ljava/lang/String;FFFZ)V",
                new InvocationHandlerFactory() {
                    @Override
                    public InvocationHandler createInvocationHandler() {
                        return new InvocationHandler() {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                try {
                                    if (isSkillsTab(args[0]) && args[1] instanceof String) {
                                        // Only a String second argument is forwarded; the colour
                                        // floats and the flag are ignored.
                                        AdvisorState.onChatLine((String) args[1]);
                                    }
                                } catch (Throwable t) {
                                    LOG.log(Level.FINE, "skills chat hook: " + t);
                                }
                                return method.invoke(proxy, args);
                            }
                        };
                    }
                });

        try {
            // If registration fails, only the sadv command is lost; the hooks stay active.
            ModConsole.addConsoleListener(this);
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "console listener failed: " + t, t);
        }

        LOG.info("tiranferthskilladvisor loaded");
    }

    @Override
    public boolean handleInput(final String cmd, final Boolean silent) {
        if (cmd == null) {
            return false;
        }
        String c = cmd.trim();
        // Accepts "sadv" alone or followed by a space. "sadvx" does not match, and the command
        // word is case-sensitive.
        if (!c.equals("sadv") && !c.startsWith("sadv ")) {
            return false;
        }
        String[] parts = c.split("\\s+");
        // For example, "sadv  CSV extra" splits to ["sadv","CSV","extra"], and the argument
        // becomes "csv". Words after the second are ignored.
        String arg = parts.length > 1 ? parts[1].toLowerCase() : "toggle";
        try {
            if (arg.equals("on")) {
                SkillAdvisorHud.setOpen(true);
            } else if (arg.equals("off")) {
                SkillAdvisorHud.setOpen(false);
            } else if (arg.equals("reset")) {
                AdvisorState.reset();
                SkillAdvisorHud.say("Skill Advisor data cleared");
            } else if (arg.equals("csv")) {
                // Written to the process working directory, replacing any earlier export.
                File file = new File(System.getProperty("user.dir"), "skill_advisor.csv");
                FileWriter fw = new FileWriter(file);
                try {
                    fw.write(AdvisorState.csv());
                } finally {
                    // The writer is closed even if the write throws. That exception then reaches
                    // the outer catch, so no success message is shown.
                    fw.close();
                }
                SkillAdvisorHud.say("Skill Advisor saved " + file.getAbsolutePath());
            } else if (arg.equals("test")) {
                AdvisorState.demo();
                SkillAdvisorHud.setOpen(true);
                SkillAdvisorHud.say("Skill Advisor demo data loaded (sadv reset clears it)");
            } else if (arg.equals("status")) {
                SkillAdvisorHud.say("Skill Advisor: " + AdvisorState.status());
            } else {
                // A bare "sadv" or any unknown argument, such as "sadv foo", toggles the window.
                SkillAdvisorHud.toggle();
            }
        } catch (Throwable t) {
            LOG.log(Level.WARNING, "sadv command failed: " + t, t);
        }
        // Returns true even when the action failed, because the command was still recognised.
        return true;
    }
}
