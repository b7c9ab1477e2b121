/*
 * Connects the mod to the client: configure reads the two switches, and init, unless disabled,
 * registers bytecode hooks, a ModComm channel and a console listener. The hooks run after
 * HeadsUpDisplay.init to install the window and after each HUD gameTick to drive it. Packets on
 * the channel go straight to VigilState.handle, and on connecting the client sends a two-byte
 * HELLO. The vigil console command opens, closes or toggles the window, loads demo data, resets
 * the state or reports status.
 */
package org.weldator.vigil;

import com.torrodex.client.renderer.gui.HeadsUpDisplay;
import com.torrodex.client.renderer.gui.VigilWindow;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ConcurrentModificationException;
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

public class VigilMod implements WurmClientMod, Initable, Configurable,
		ConsoleListener {

	private static final Logger LOG = Logger.getLogger("WeldatorVigil");

	public static final String CHANNEL = "weldator.vigil";

	private static final String GUI =
			"com.torrodex.client.renderer.gui.";

	/**
	 * Stays null when channel registration fails; the status command checks for that.
	 */
	private static Channel channel;

	// --- Configurable ---

	@Override
	public void configure(Properties properties) {
		try {
			// Missing keys default to on, and any value other than "true", ignoring case, turns a
			// switch off.
			VigilConfig.enabled = Boolean.parseBoolean(
					properties.getProperty("enabled", "true"));
			VigilConfig.openAtStart = Boolean.parseBoolean(
					properties.getProperty("openAtStart", "true"));
		} catch (Throwable t) {
			// A failure while reading disables the whole mod, so init registers nothing.
			VigilConfig.enabled = false;
		}
	}

	// --- bytecode hooks ---

	private static void hook(String cls, String method, String desc,
			InvocationHandlerFactory factory) {
		try {
			// A failed hook is logged and skipped, so the remaining hooks still get registered.
			HookManager.getInstance().registerHook(cls, method, desc, factory);
		} catch (Throwable t) {
			LOG.log(Level.WARNING, "hook " + cls + "." + method
					+ " failed: " + t, t);
		}
	}

	/**
	 * Invokes the original method, swallows ConcurrentModificationException
	 * thrown by it and runs our code afterwards.
	 */
	private abstract static class After implements InvocationHandlerFactory {

		abstract void run(Object self);

		@Override
		public InvocationHandler createInvocationHandler() {
			return new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method,
						Object[] args) throws Throwable {
					Object result;
					try {
						// Runs the original method body on the hooked instance; its result is
						// returned after run.
						result = method.invoke(proxy, args);
					} catch (InvocationTargetException e) {
						Throwable cause = e.getCause();
						if (cause instanceof ConcurrentModificationException) {
							// Both hooked methods return void, so null is the normal result; run
							// is skipped for this call only.
							return null; // swallowed, hook skipped
						}
						// Other exceptions are rethrown unwrapped so callers see the original's
						// own exception, while errors from run are logged and never reach the
						// caller.
						throw cause == null ? e : cause;
					}
					try {
						run(proxy);
					} catch (Throwable t) {
						LOG.log(Level.WARNING, "watchman hook error: " + t, t);
					}
					return result;
				}
			};
		}
	}

	// --- Initable ---

	@Override
	public void init() {
		// Any failure leaves the mod inactive instead of propagating.
		try {
			initHooks();
		} catch (Throwable t) {
			LOG.log(Level.WARNING, "tiranferthvigil init failed, mod inactive: "
					+ t, t);
		}
	}

	private void initHooks() {
		// When disabled, no hooks, channel or console listener exist, so the window never appears
		// and vigil commands are not handled.
		if (!VigilConfig.enabled) {
			LOG.info("tiranferthvigil disabled by properties");
			return;
		}

		// HeadsUpDisplay.init(width, height): create + register the window
		// for this HUD instance (by HUD, with reflective registration).
		hook(GUI + "HeadsUpDisplay", "init", "(II)V", new After() {
			@Override
			void run(Object self) {
				try {
					// Reflection failures in install arrive here as checked exceptions and are
					// only logged.
					VigilWindow.install((HeadsUpDisplay) self);
				} catch (Exception e) {
					LOG.log(Level.WARNING,
							"watchman window install failed: " + e, e);
				}
			}
		});

		// gameTick(): called very often -> the window throttles itself
		// and repaints at most once per second.
		hook(GUI + "HeadsUpDisplay", "gameTick", "()V", new After() {
			@Override
			void run(Object self) {
				// tick catches and counts its own errors, so they do not reach the After handler.
				VigilWindow.tick((HeadsUpDisplay) self);
			}
		});

		// --- ModComm-Channel: Server-Statusbroadcast + HELLO ---
		try {
			// Incoming data is decoded by VigilState.handle on the channel's thread; a new server
			// connection triggers a HELLO.
			channel = ModComm.registerChannel(CHANNEL,
					new IChannelListener() {
						@Override
						public void handleMessage(ByteBuffer data) {
							VigilState.handle(data);
						}

						@Override
						public void onServerConnected() {
							sendHello();
						}
					});
		} catch (Throwable t) {
			// On failure channel stays null and the status command reports it as not active.
			LOG.log(Level.WARNING, "ModComm channel failed"
					+ " (type /vigil in chat instead): " + t, t);
		}

		// --- Slash commands via ModConsole ---
		try {
			ModConsole.addConsoleListener(this);
		} catch (Throwable t) {
			LOG.log(Level.WARNING, "console listener failed: " + t, t);
		}

		LOG.info("tiranferthvigil loaded");
	}

	private static void sendHello() {
		try {
			PacketWriter w = new PacketWriter();
			// VigilState.handle accepts only protocol 1 with type 1, so it would reject this HELLO
			// layout.
			w.writeByte(1);  // proto
			w.writeByte(0);  // type HELLO
			channel.sendMessage(w.getBytes());
		} catch (IOException | RuntimeException e) {
			LOG.log(Level.WARNING, "HELLO failed: " + e, e);
		}
	}

	// --- ConsoleListener ---
	// Returns true when the command is ours and has been handled.

	@Override
	public boolean handleInput(String cmd, Boolean silent) {
		if (cmd == null) return false;
		String s = cmd.trim();
		// After trimming, only "vigil" alone or followed by a space matches, so a word such as
		// "vigilant" is left to other listeners.
		if (!s.equals("vigil") && !s.startsWith("vigil ")) {
			return false;
		}
		String[] p = s.split("\\s+");
		// No argument, and any unknown subcommand through the default branch, toggles the window.
		String sub = p.length > 1 ? p[1].toLowerCase() : "toggle";
		try {
			switch (sub) {
				case "on":
					VigilWindow.setOpen(true);
					break;
				case "off":
					VigilWindow.setOpen(false);
					break;
				case "test":
					// Phase, strikes and pace default to 0, 2 and 60, and a fifth word "open"
					// marks a question as waiting; "vigil test 1 3 80 open" shows STOCKS, three
					// strikes and 80 percent pace. A non-numeric value throws
					// NumberFormatException, caught below, before the window is opened.
					VigilState.demo(
							p.length > 2 ? Integer.parseInt(p[2]) : 0,
							p.length > 3 ? Integer.parseInt(p[3]) : 2,
							p.length > 4 ? Integer.parseInt(p[4]) : 60,
							p.length > 5 && p[5].equals("open"));
					VigilWindow.setOpen(true);
					VigilWindow.say("Watchman demo loaded: vigil test"
							+ " <phase 0-3> <strikes> <pace%> [open];"
							+ " vigil reset clears it");
					break;
				case "reset":
					VigilState.reset();
					break;
				case "status":
					VigilWindow.say("Watchman: channel "
							+ (channel != null && channel.isActive()
							? "active" : "not active")
							+ ", " + VigilState.status());
					break;
				default:
					VigilWindow.toggle();
			}
		} catch (Throwable t) {
			// Never let exceptions out of a mod command.
			LOG.log(Level.WARNING, "vigil command failed: " + t, t);
		}
		// Every vigil command is reported as handled, even one that failed.
		return true;
	}
}
