package jeus.sessionmanager.servlet.impl.distributed.session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

import jeus.sessionmanager.servlet.session.JeusWebSession;
import jeus.util.ByteArray;

/**
 * The serialized form of a session that backups, migrations and passivation files carry: id,
 * times, max inactive interval, the file-passivated mark and the attributes as bytes. One session
 * is one ByteArray. A file-passivated mark carries no attributes: they are in the passivation file
 * of the server that holds the mark.
 */
public class MemoryReplicateSession {
    private final String internalId;
    private final long creationTime, lastAccessedTime, thisAccessedTime;
    private final int maxInactiveInterval;
    private final boolean filePassivated;
    private final byte[] attributes;

    public MemoryReplicateSession(String internalId, long creationTime, long lastAccessedTime, long thisAccessedTime,
            int maxInactiveInterval, boolean filePassivated, byte[] attributes) {
        this.internalId = internalId;
        this.creationTime = creationTime;
        this.lastAccessedTime = lastAccessedTime;
        this.thisAccessedTime = thisAccessedTime;
        this.maxInactiveInterval = maxInactiveInterval;
        this.filePassivated = filePassivated;
        this.attributes = attributes;
    }

    /** Takes the first session off the list, so a batch is read by calling this once per session. */
    public static MemoryReplicateSession getMemoryReplicateSession(List<ByteArray> serializedSessions) throws IOException {
        if (serializedSessions.isEmpty()) {
            throw new EOFException("No serialized session is left.");
        }
        return read(serializedSessions.remove(0).getArray());
    }

    public static MemoryReplicateSession read(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        String id = in.readUTF();
        long creation = in.readLong(), last = in.readLong(), current = in.readLong();
        int interval = in.readInt();
        boolean passivated = in.readBoolean();
        byte[] attributes = new byte[in.readInt()];
        in.readFully(attributes);
        return new MemoryReplicateSession(id, creation, last, current, interval, passivated, attributes);
    }

    public byte[] toBytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(attributes.length + 64);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(internalId);
            out.writeLong(creationTime);
            out.writeLong(lastAccessedTime);
            out.writeLong(thisAccessedTime);
            out.writeInt(maxInactiveInterval);
            out.writeBoolean(filePassivated);
            out.writeInt(attributes.length);
            out.write(attributes);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static MemoryReplicateSession readFrom(File file) throws IOException {
        return read(Files.readAllBytes(file.toPath()));
    }

    public void writeTo(File file) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), toBytes());
    }

    /** The same session without its attributes, marked as kept in a passivation file. */
    public MemoryReplicateSession toPassivatedMark() {
        return new MemoryReplicateSession(internalId, creationTime, lastAccessedTime, thisAccessedTime,
                maxInactiveInterval, true, new byte[0]);
    }

    /** False once the session has expired. */
    public boolean validate() {
        return !JeusWebSession.isExpired(thisAccessedTime, maxInactiveInterval);
    }

    public String getInternalId() {
        return internalId;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    public long getThisAccessedTime() {
        return thisAccessedTime;
    }

    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    public boolean isFilePassivated() {
        return filePassivated;
    }

    public byte[] getAttributes() {
        return attributes;
    }
}
