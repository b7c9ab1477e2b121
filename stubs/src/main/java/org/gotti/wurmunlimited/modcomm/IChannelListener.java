/* Stand-in for the mod loader's channel listener. */
package org.gotti.wurmunlimited.modcomm;

import java.nio.ByteBuffer;

public interface IChannelListener {
    void handleMessage(ByteBuffer message);

    void onServerConnected();
}
