/*
 * Stand-in for a mod channel to the game server. What a mod sends is printed as the channel name
 * and the bytes in hex: that is what the server (not rebuilt here) receives.
 */
package org.gotti.wurmunlimited.modcomm;

import java.nio.ByteBuffer;

public class Channel {
    final String name;
    final IChannelListener listener;
    volatile boolean active;

    Channel(String name, IChannelListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void sendMessage(ByteBuffer message) {
        StringBuilder hex = new StringBuilder();
        ByteBuffer bytes = message.duplicate();
        while (bytes.hasRemaining()) hex.append(String.format(" %02x", bytes.get() & 0xff));
        System.out.println(name + " -> server:" + hex);
    }

    public boolean isActive() {
        return active;
    }
}
