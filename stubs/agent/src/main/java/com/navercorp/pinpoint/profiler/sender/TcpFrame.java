/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the framing that
 * TcpDataSender speaks on its socket, also used by the stand-in replay server (stubs/replay-server).
 * A frame is: int length of the rest, byte kind, int request id (0 for SEND), the payload (a
 * HeaderTBaseSerializer message).
 */
package com.navercorp.pinpoint.profiler.sender;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TcpFrame {

    public static final byte SEND = 1;
    public static final byte REQUEST = 2;
    public static final byte RESPONSE = 3;

    private final byte kind;
    private final int requestId;
    private final byte[] payload;

    public TcpFrame(byte kind, int requestId, byte[] payload) {
        this.kind = kind;
        this.requestId = requestId;
        this.payload = payload;
    }

    public byte getKind() {
        return kind;
    }

    public int getRequestId() {
        return requestId;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(1 + 4 + payload.length);
        out.writeByte(kind);
        out.writeInt(requestId);
        out.write(payload);
        out.flush();
    }

    /**
     * Blocks until a whole frame is read; EOFException when the peer closed between frames.
     */
    public static TcpFrame readFrom(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 5) {
            throw new IOException("bad frame length:" + length);
        }
        byte kind = in.readByte();
        int requestId = in.readInt();
        byte[] payload = new byte[length - 5];
        in.readFully(payload);
        return new TcpFrame(kind, requestId, payload);
    }
}
