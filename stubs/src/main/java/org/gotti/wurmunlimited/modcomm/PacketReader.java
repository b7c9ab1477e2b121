/* Stand-in for the mod loader's PacketReader: a DataInputStream over the buffer's remaining bytes. */
package org.gotti.wurmunlimited.modcomm;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.ByteBuffer;

public class PacketReader extends DataInputStream {
    public PacketReader(ByteBuffer buffer) {
        super(new ByteArrayInputStream(remaining(buffer)));
    }

    private static byte[] remaining(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        return bytes;
    }
}
