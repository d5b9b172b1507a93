package jeus.sessionmanager.servlet.impl.distributed.replication;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jeus.sessionmanager.servlet.impl.distributed.session.MemoryReplicateSession;
import jeus.util.ByteArray;

/**
 * Sessions to send to one server, by id, sent in batches of at most maxUnit. A batch goes as the
 * contents of one packet: the session count (4 bytes), then one serialized session per ByteArray.
 */
public class DistributedBackupList {
    private final int maxUnit;
    private final Map<String, MemoryReplicateSession> sessions = new LinkedHashMap<>();

    public DistributedBackupList(int maxUnit) {
        this.maxUnit = Math.max(1, maxUnit);
    }

    public void addBackupSession(MemoryReplicateSession session) {
        sessions.put(session.getInternalId(), session);
    }

    public void addBackupSessions(Collection<MemoryReplicateSession> list) {
        for (MemoryReplicateSession session : list) {
            addBackupSession(session);
        }
    }

    public Map<String, MemoryReplicateSession> get() {
        return sessions;
    }

    public List<List<MemoryReplicateSession>> getBatches() {
        List<List<MemoryReplicateSession>> batches = new ArrayList<>();
        List<MemoryReplicateSession> all = new ArrayList<>(sessions.values());
        for (int from = 0; from < all.size(); from += maxUnit) {
            batches.add(all.subList(from, Math.min(from + maxUnit, all.size())));
        }
        return batches;
    }

    public static List<ByteArray> toContents(List<MemoryReplicateSession> batch) {
        List<ByteArray> contents = new ArrayList<>(batch.size() + 1);
        contents.add(new ByteArray(ByteBuffer.allocate(4).putInt(batch.size()).array()));
        for (MemoryReplicateSession session : batch) {
            contents.add(new ByteArray(session.toBytes()));
        }
        return contents;
    }

    /** Takes the count off the front of received contents; the sessions stay in the list. */
    public static int readCount(List<ByteArray> contents) {
        return ByteBuffer.wrap(contents.remove(0).getArray()).getInt();
    }
}
