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
		final PacketWriter bb = new PacketWriter();
		bb.writeByte(1);
		bb.writeByte(kind);
		return bb;
	}

	public static ByteBuffer status(
			final double normX, final double normY,
			final int hpNow, final String name,
			final int stance, final int mode) throws IOException {
		final PacketWriter bb = start(1);
		// Scales a 0..1 fraction onto the unsigned 16-bit range and rounds to the nearest step, so
		// 0.0 gives 0 and 1.0 gives 65535; the demo's 0.38 becomes 24903.3, which is sent as
		// 24903.
		bb.writeShort((int)Math.round(normX * 65535.0));
		bb.writeShort((int)Math.round(normY * 65535.0));
		bb.writeByte(3);
		bb.writeByte(1);
		bb.writeByte((int)'P');
		bb.writeByte(15);
		bb.writeShort(hpNow);
		bb.writeShort(2000);
		bb.writeShort(0);
		bb.writeLong(4242L);
		bb.writeUTF(name);
		bb.writeBoolean(false);
		bb.writeByte(stance);
		bb.writeByte(mode);
		return bb.getBytes();
	}

	public static ByteBuffer hit(final boolean playerIsAttacker,
			final String targetName, final String targetAttack,
			final int targetAttackStrength,
			final int playerMax, final int playerParried,
			final float playerSwing) throws IOException {
		final PacketWriter bb = start(2);
		// The flag is written inverted: a player attack is sent as 0 and any other attacker as 1.
		bb.writeByte(playerIsAttacker ? 0 : 1);
		bb.writeUTF(targetName);
		bb.writeUTF(targetAttack);
		bb.writeByte(targetAttackStrength);
		bb.writeByte(playerMax);
		bb.writeByte(playerParried);
		bb.writeFloat(playerSwing);
		return bb.getBytes();
	}

	public static ByteBuffer wounds() throws IOException {
		final PacketWriter bb = start(3);
		// The count must equal the number of entries written after it, and each entry is one UTF
		// string followed by three bytes.
		bb.writeByte(2);                      // count

		bb.writeUTF("left arm");
		bb.writeByte(1);
		bb.writeByte(2);
		bb.writeByte(1);

		bb.writeUTF("torso");
		bb.writeByte(0);
		bb.writeByte(4);
		bb.writeByte(0);
		return bb.getBytes();
	}

	public static ByteBuffer armour() throws IOException {
		final PacketWriter bb = start(4);
		// As with wounds, each of the three entries is a UTF name followed by three bytes.
		bb.writeByte(3);                      // count

		bb.writeUTF("head");
		bb.writeByte(1);
		bb.writeByte(2);
		bb.writeByte(3);

		bb.writeUTF("torso");
		bb.writeByte(1);
		bb.writeByte(4);
		bb.writeByte(4);

		bb.writeUTF("legs");
		bb.writeByte(0);
		bb.writeByte(0);
		bb.writeByte(0);
		return bb.getBytes();
	}

	public static ByteBuffer end() throws IOException {
		final PacketWriter bb = start(5);
		bb.writeInt(14300);
		bb.writeShort(7);
		bb.writeFloat(61.5f);
		bb.writeFloat(23.0f);
		bb.writeByte(1);
		return bb.getBytes();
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
