package jeus.sessionmanager.servlet.impl.distributed.session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jeus.sessionmanager.servlet.session.JeusWebSession;
import jeus.util.ByteArray;

/**
 * A session that can be backed up and moved. A request marks it: setAttribute and removeAttribute
 * need a full update, getAttribute records a GET access. A session built from its serialized form
 * keeps its attributes as bytes until it is activated; a file-passivated one has them in a
 * passivation file.
 */
public class JeusDistributableWebSession extends JeusWebSession {
    private volatile boolean needUpdate, needUpdateOnlyAccess, getAccess, filePassivated, remotePassivated;
    private volatile byte[] serializedAttributes;

    public Object getAttribute(String name) {
        getAccess = true;
        return super.getAttribute(name);
    }

    public void setAttribute(String name, Object value) {
        super.setAttribute(name, value);
        needUpdate = true;
    }

    public void removeAttribute(String name) {
        super.removeAttribute(name);
        needUpdate = true;
    }

    public void initByMemoryReplicateSession(MemoryReplicateSession source) {
        setSessionId(source.getInternalId());
        initializeTimes(source.getCreationTime(), source.getLastAccessedTime(), source.getThisAccessedTime(),
                source.getMaxInactiveInterval());
        attributes.clear();
        serializedAttributes = source.getAttributes();
    }

    /**
     * Makes the attributes live: from the passivation file's content when it is given, else from
     * the bytes the session was built from.
     */
    @SuppressWarnings("unchecked")
    public synchronized void activate(MemoryReplicateSession fromFile) throws IOException, ClassNotFoundException {
        if (fromFile != null) {
            serializedAttributes = fromFile.getAttributes();
            filePassivated = false;
        }
        byte[] bytes = serializedAttributes;
        if (bytes != null && bytes.length > 0) {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                attributes.putAll((Map<String, Object>) in.readObject());
            }
        }
        serializedAttributes = null;
        remotePassivated = false;
    }

    public boolean needActivation() {
        return filePassivated || remotePassivated || serializedAttributes != null;
    }

    /** The serialized form; a file-passivated session gives its mark only. */
    public synchronized MemoryReplicateSession getMemoryReplicatedSession() {
        byte[] bytes = filePassivated ? new byte[0] : serializedAttributes;
        if (bytes == null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (ObjectOutputStream objects = new ObjectOutputStream(out)) {
                    objects.writeObject(new HashMap<String, Object>(attributes));
                }
                bytes = out.toByteArray();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return new MemoryReplicateSession(internalId, creationTime, lastAccessedTime, thisAccessedTime,
                maxInactiveInterval, filePassivated, bytes);
    }

    public void serializeSessionForMigration(List<ByteArray> serializedSessions) throws IOException {
        serializedSessions.add(new ByteArray(getMemoryReplicatedSession().toBytes()));
    }

    /** Marking it passivated drops the attributes from memory: the file holds them. */
    public synchronized void setFilePassivated(boolean filePassivated) {
        this.filePassivated = filePassivated;
        if (filePassivated) {
            attributes.clear();
            serializedAttributes = null;
        }
    }

    public boolean isFilePassivated() {
        return filePassivated;
    }

    public void setRemotePassivated(boolean remotePassivated) {
        this.remotePassivated = remotePassivated;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdateOnlyAccess(boolean needUpdateOnlyAccess) {
        this.needUpdateOnlyAccess = needUpdateOnlyAccess;
    }

    public boolean needUpdateOnlyAccess() {
        return needUpdateOnlyAccess;
    }

    public boolean getAccess() {
        return getAccess;
    }

    public void setGetAccess(boolean getAccess) {
        this.getAccess = getAccess;
    }

    /** The names read are not kept: a GET access marks the session as a whole. */
    public void clearAccessSet() {
    }
}
