package jeus.sessionmanager.servlet.impl.distributed;

import java.util.ArrayList;
import java.util.List;

import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSession;
import jeus.util.ByteArray;

/**
 * Sets the access times of a backup copy a manager keeps, for the access-only backups
 * (BACKUP_SESSION) that the transceiver's dispatcher decodes; the manager's backup table is reached
 * from this package.
 */
public class BackupAccessTimes {
    /** False when no copy of the id is kept here. */
    public static boolean update(JeusDistributedWebSessionManager manager, String primaryServer, String internalId,
            long lastAccessedTime, long thisAccessedTime, int maxInactiveInterval) {
        JeusDistributableWebSession copy = manager.getBackupSession(internalId, false);
        if (copy == null) {
            return false;
        }
        copy.initializeTimes(copy.getCreationTime(), lastAccessedTime, thisAccessedTime, maxInactiveInterval);
        List<ByteArray> contents = new ArrayList<>();
        contents.add(new ByteArray(copy.getMemoryReplicatedSession().toBytes()));
        manager.addBackupSession(1, contents, primaryServer);
        return true;
    }
}
