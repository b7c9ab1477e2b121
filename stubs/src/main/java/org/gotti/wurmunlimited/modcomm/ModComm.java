/*
 * Stand-in for the mod loader's ModComm. connect and deliver are the host's side: the stand-in
 * client calls them for the :connect and :packet verbs.
 */
package org.gotti.wurmunlimited.modcomm;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ModComm {
    private static final Map<String, Channel> CHANNELS = new LinkedHashMap<String, Channel>();

    private ModComm() {
    }

    public static synchronized Channel registerChannel(String name, IChannelListener listener) {
        Channel channel = new Channel(name, listener);
        CHANNELS.put(name, channel);
        return channel;
    }

    /** The server connection opens. */
    public static synchronized void connect() {
        for (Channel channel : CHANNELS.values()) {
            channel.active = true;
            channel.listener.onServerConnected();
        }
    }

    /** The server sends bytes on a channel; false when no mod registered that channel. */
    public static synchronized boolean deliver(String name, byte[] data) {
        Channel channel = CHANNELS.get(name);
        if (channel == null) return false;
        channel.listener.handleMessage(ByteBuffer.wrap(data));
        return true;
    }
}
