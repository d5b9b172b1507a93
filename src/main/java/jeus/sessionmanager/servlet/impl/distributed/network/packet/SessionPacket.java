/*
 * Holds one request or reply between session managers and turns it into bytes on a data stream and
 * back. A packet is made with makeSessionPacket, filled through the setters, written with writeTo
 * and rebuilt with readFrom, which reads the fields in the same order: opcode, flag, error code,
 * target name, sending server, content count, then each content as a length and its bytes. The
 * content list can be replaced or cleared, so a received request can be sent back as the reply.
 */
package jeus.sessionmanager.servlet.impl.distributed.network.packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jeus.util.ByteArray;

/**
 * A request or reply between the session managers of two servers.
 */
public class SessionPacket {
    private int opcode;
    private int flag;
    private int errorCode;
    private String targetName;
    private String sendingServer;
    /**
     * Starts empty, so a packet made without content writes a count of 0.
     */
    private List<ByteArray> contents = new ArrayList<>();

    public static SessionPacket makeSessionPacket(int opcode, String targetName) {
        SessionPacket packet = new SessionPacket();
        packet.opcode = opcode;
        packet.targetName = targetName;
        return packet;
    }

    public static SessionPacket makeSessionPacket(int opcode, String targetName, ByteArray content) {
        SessionPacket packet = makeSessionPacket(opcode, targetName);
        packet.setContentsList(content);
        return packet;
    }

    public int getOpcode() {
        return opcode;
    }

    public void setOpcode(int opcode) {
        this.opcode = opcode;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getSendingServer() {
        return sendingServer;
    }

    public void setSendingServer(String sendingServer) {
        this.sendingServer = sendingServer;
    }

    public List<ByteArray> getContentsList() {
        return contents;
    }

    /** The first content, or null when there is none. */
    public ByteArray getContent() {
        return contents.isEmpty() ? null : contents.get(0);
    }

    public void setContentsList(ByteArray content) {
        // A new list replaces the old one, so a list fetched earlier through getContentsList keeps
        // its elements.
        contents = new ArrayList<>();
        contents.add(content);
    }

    public void setContentsList(List<ByteArray> contentsList) {
        // The packet keeps its own copy, so later changes to the caller's list don't reach it.
        contents = new ArrayList<>(contentsList);
    }

    public void resetContents() {
        contents = new ArrayList<>();
    }

    public void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(opcode);
        out.writeInt(flag);
        out.writeInt(errorCode);
        // writeUTF cannot take null, so a missing name goes out as an empty string, and readFrom
        // returns that empty string, not null.
        out.writeUTF(targetName == null ? "" : targetName);
        out.writeUTF(sendingServer == null ? "" : sendingServer);
        out.writeInt(contents.size());
        for (ByteArray content : contents) {
            byte[] bytes = content.getArray();
            // The length prefix lets readFrom size its buffer: a 3-byte content goes out as the
            // int 3 followed by the 3 bytes.
            out.writeInt(bytes.length);
            out.write(bytes);
        }
        // The transceiver wraps its streams in buffers; without the flush the packet could stay in
        // the buffer while the peer waits for it.
        out.flush();
    }

    public static SessionPacket readFrom(DataInputStream in) throws IOException {
        // The null target name is only a placeholder until the read below replaces it.
        SessionPacket packet = makeSessionPacket(in.readInt(), null);
        packet.flag = in.readInt();
        packet.errorCode = in.readInt();
        packet.targetName = in.readUTF();
        packet.sendingServer = in.readUTF();
        // A count of 0 or less reads no content and leaves the list empty.
        for (int count = in.readInt(); count > 0; count--) {
            byte[] bytes = new byte[in.readInt()];
            // Blocks until every byte has arrived, or throws EOFException when the stream ends
            // first.
            in.readFully(bytes);
            packet.contents.add(new ByteArray(bytes));
        }
        return packet;
    }
}
