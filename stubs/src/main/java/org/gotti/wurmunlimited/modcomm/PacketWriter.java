/* Stand-in for the mod loader's PacketWriter: a DataOutputStream over a byte array. */
package org.gotti.wurmunlimited.modcomm;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class PacketWriter extends DataOutputStream {
    public PacketWriter() {
        super(new ByteArrayOutputStream());
    }

    public ByteBuffer getBytes() {
        return ByteBuffer.wrap(((ByteArrayOutputStream) out).toByteArray());
    }
}
