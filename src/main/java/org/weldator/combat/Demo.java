/*
 * Builds fixed binary payloads with PacketWriter and hands them one by one to CombatState.handle
 * as a scripted fight. Every payload begins with the two header bytes from start, and the kind
 * byte is what separates status, hit, wounds, armour and end payloads. The fields after the header
 * are written in a fixed order, so the written sequence is the whole layout that handle receives.
 * inject clears the state first and then delivers the payloads synchronously, except the end
 * payload, which arrives later on a separate thread.
 */
package org.weldator.combat;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.gotti.wurmunlimited.modcomm.PacketWriter;

/**
 * Builds payloads with {@link PacketWriter} and feeds them straight into
 * {@link CombatState}. Nothing here touches the network.
 */
public final class Demo {
	private Demo() {
	}

	/** Starts a payload with a leading 1 byte followed by the kind byte. */
	private static PacketWriter start(final int kind) throws IOException {
		final PacketWriter w = new PacketWriter();
		w.writeByte(1);
		w.writeByte(kind);
		return w;
	}

	public static ByteBuffer status(
			final double damage, final double stamina,
			final int swingNext, final String name,
			final int targetBand, final int rating) throws IOException {
		final PacketWriter w = start(1);
		// Scales a 0..1 fraction onto the unsigned 16-bit range and rounds to the nearest step, so
		// 0.0 gives 0 and 1.0 gives 65535; the demo's 0.38 becomes 24903.3, which is sent as
		// 24903.
		w.writeShort((int)Math.round(damage * 65535.0));
		w.writeShort((int)Math.round(stamina * 65535.0));
		w.writeByte(3);
		w.writeByte(1);
		w.writeByte('P');
		w.writeByte(15);
		w.writeShort(swingNext);
		w.writeShort(2000);
		w.writeShort(0);
		w.writeLong(4242L);
		w.writeUTF(name);
		w.writeBoolean(false);
		w.writeByte(targetBand);
		w.writeByte(rating);
		return w.getBytes();
	}

	public static ByteBuffer hit(final boolean playerIsAttacker,
			final String other, final String location,
			final int wound,
			final int result, final int band,
			final float damage) throws IOException {
		final PacketWriter w = start(2);
		// The flag is written inverted: a player attack is sent as 0 and any other attacker as 1.
		w.writeByte(playerIsAttacker ? 0 : 1);
		w.writeUTF(other);
		w.writeUTF(location);
		w.writeByte(wound);
		w.writeByte(result);
		w.writeByte(band);
		w.writeFloat(damage);
		return w.getBytes();
	}

	public static ByteBuffer wounds() throws IOException {
		final PacketWriter w = start(3);
		// The count must equal the number of entries written after it, and each entry is one UTF
		// string followed by three bytes.
		w.writeByte(2);                      // count

		w.writeUTF("left arm");
		w.writeByte(1);
		w.writeByte(2);
		w.writeByte(1);

		w.writeUTF("torso");
		w.writeByte(0);
		w.writeByte(4);
		w.writeByte(0);
		return w.getBytes();
	}

	public static ByteBuffer armour() throws IOException {
		final PacketWriter w = start(4);
		// As with wounds, each of the three entries is a UTF name followed by three bytes.
		w.writeByte(3);                      // count

		w.writeUTF("head");
		w.writeByte(1);
		w.writeByte(2);
		w.writeByte(3);

		w.writeUTF("torso");
		w.writeByte(1);
		w.writeByte(4);
		w.writeByte(4);

		w.writeUTF("legs");
		w.writeByte(0);
		w.writeByte(0);
		w.writeByte(0);
		return w.getBytes();
	}

	public static ByteBuffer end() throws IOException {
		final PacketWriter w = start(5);
		w.writeInt(14300);
		w.writeShort(7);
		w.writeFloat(61.5f);
		w.writeFloat(23.0f);
		w.writeByte(1);
		return w.getBytes();
	}

	/**
	 * Resets the combat state and feeds it a scripted fight; the end payload
	 * follows on a background thread after a delay.
	 */
	public static void inject() throws IOException {
		// Resetting first keeps state from an earlier inject out of this run.
		CombatState.reset();

		// Armour and status are delivered before any hit, so the hits are handled after both are
		// already in the state.
		CombatState.handle(armour());
		CombatState.handle(status(0.38, 0.72, 1200, "Test wolf", 3, 1));

		CombatState.handle(hit(true, "Test wolf", "head", 1, 0, 3, 14.2f));
		CombatState.handle(hit(false, "Test wolf", "left arm", 1, 0, 2, 8.0f));
		CombatState.handle(hit(true, "Test wolf", "torso", 0, 1, 5, 31.4f));
		CombatState.handle(hit(false, "Test wolf", "", 255, 4, 0, -1.0f));
		CombatState.handle(hit(true, "Test wolf", "", 255, 2, 0, -1.0f));
		CombatState.handle(hit(false, "Test wolf", "torso", 3, 0, 3, 15.0f));

		CombatState.handle(wounds());

		// Deliver the end payload after twelve seconds.
		final Thread ender = new Thread("combat-demo-end") {
			@Override
			public void run() {
				try {
					// Any exception, including an interrupt during the sleep, is swallowed, so the
					// end payload is then silently never delivered.
					sleep(12000L);
					CombatState.handle(end());
				} catch(final Exception e) {
				}
			}
		};
		// As a daemon thread, it does not keep the JVM alive, and inject returns without waiting
		// for it.
		ender.setDaemon(true);
		ender.start();
	}
}
