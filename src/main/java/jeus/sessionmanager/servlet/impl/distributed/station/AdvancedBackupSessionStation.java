package jeus.sessionmanager.servlet.impl.distributed.station;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jeus.sessionmanager.message.JeusMessage_Session_Default;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.session.MemoryReplicateSession;
import jeus.util.ByteArray;
import jeus.util.logging.JeusLogger;

/**
 * The backups this server keeps, by the primary server they came from, and the ids of the sessions
 * upgraded here from each downed server (for fail-back). With file passivation on, scavenge writes
 * idle backups to the passivation folder and keeps a mark in memory; removing a mark deletes its
 * file unless the file is kept for the local station (an upgrade).
 */
public class AdvancedBackupSessionStation {
    private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    private final DistributedSessionManagerConfig managerConfig;
    private final Map<String, Map<String, MemoryReplicateSession>> backups =
            new HashMap<String, Map<String, MemoryReplicateSession>>();
    private final Map<String, ArrayList<String>> upgraded = new HashMap<String, ArrayList<String>>();

    public AdvancedBackupSessionStation(DistributedSessionManagerConfig managerConfig) {
        this.managerConfig = managerConfig;
    }

    /** A session has one primary: an older backup of the id under another server is replaced. */
    public synchronized void addBackupSession(String primaryServer, String internalId, MemoryReplicateSession session) {
        removeSession(internalId, false);
        Map<String, MemoryReplicateSession> sessions = backups.get(primaryServer);
        if (sessions == null) {
            sessions = new HashMap<String, MemoryReplicateSession>();
            backups.put(primaryServer, sessions);
        }
        sessions.put(internalId, session);
    }

    /** Reads count sessions off the front of the list; a read failure ends the batch. */
    public void addBackupSessions(int count, List<ByteArray> serializedSessions, String primaryServer) {
        for (int i = 0; i < count; i++) {
            MemoryReplicateSession session;
            try {
                session = MemoryReplicateSession.getMemoryReplicateSession(serializedSessions);
            } catch (IOException e) {
                logger.log(JeusMessage_Session_Default.BackupReadFailed_2013_LEVEL,
                        JeusMessage_Session_Default.BackupReadFailed_2013, new Object[] { primaryServer, e });
                return;
            }
            addBackupSession(primaryServer, session.getInternalId(), session);
        }
    }

    /** A local primary given back to its server on fail-back is kept as that server's backup. */
    public void backupLocalSession(String primaryServer, String internalId, MemoryReplicateSession session) {
        addBackupSession(primaryServer, internalId, session);
    }

    /** The backup with its attributes (read from its file when passivated), or null. */
    public synchronized MemoryReplicateSession getSession(String internalId, boolean remove) {
        for (Map<String, MemoryReplicateSession> sessions : backups.values()) {
            MemoryReplicateSession session = remove ? sessions.remove(internalId) : sessions.get(internalId);
            if (session != null && session.isFilePassivated()) {
                try {
                    session = MemoryReplicateSession.readFrom(managerConfig.getPassivationFile(internalId));
                } catch (IOException e) {
                    session = null;
                }
                if (remove) {
                    managerConfig.getPassivationFile(internalId).delete();
                }
            }
            if (session != null) {
                return session;
            }
        }
        return null;
    }

    /** Takes the backup out as it is: a passivated mark keeps its file for the local station. */
    public synchronized MemoryReplicateSession getSessionWithPassivation(String primaryServer, String internalId) {
        Map<String, MemoryReplicateSession> sessions = backups.get(primaryServer);
        return sessions == null ? null : sessions.remove(internalId);
    }

    public void removeSession(String internalId) {
        removeSession(internalId, false);
    }

    public synchronized void removeSession(String internalId, boolean keepFile) {
        for (String primaryServer : backups.keySet()) {
            destroy(primaryServer, internalId, keepFile);
        }
    }

    public synchronized void destroy(String primaryServer, String internalId, boolean keepFile) {
        Map<String, MemoryReplicateSession> sessions = backups.get(primaryServer);
        MemoryReplicateSession session = sessions == null ? null : sessions.remove(internalId);
        if (session != null && !keepFile) {
            deleteFile(session);
        }
    }

    /** The backups of the primary with their attributes: passivated ones read from their files, unreadable ones left out. */
    public synchronized Collection<MemoryReplicateSession> getSessionFromServer(String primaryServer) {
        Map<String, MemoryReplicateSession> sessions = backups.get(primaryServer);
        List<MemoryReplicateSession> result = new ArrayList<MemoryReplicateSession>();
        if (sessions != null) {
            for (MemoryReplicateSession session : sessions.values()) {
                if (session.isFilePassivated()) {
                    session = readPassivated(managerConfig, session.getInternalId());
                }
                if (session != null) {
                    result.add(session);
                }
            }
        }
        return result;
    }

    /** The full copy in the session's passivation file; null, with a warning, when it cannot be read. */
    public static MemoryReplicateSession readPassivated(DistributedSessionManagerConfig managerConfig, String internalId) {
        try {
            return MemoryReplicateSession.readFrom(managerConfig.getPassivationFile(internalId));
        } catch (IOException e) {
            logger.log(JeusMessage_Session_Default.PassivatedReadFailed_2015_LEVEL,
                    JeusMessage_Session_Default.PassivatedReadFailed_2015, new Object[] { internalId, e });
            return null;
        }
    }

    public synchronized Collection<String> getSessionIdFromServer(String primaryServer) {
        Map<String, MemoryReplicateSession> sessions = backups.get(primaryServer);
        return sessions == null ? new ArrayList<String>() : new ArrayList<String>(sessions.keySet());
    }

    public synchronized void addUpgradeSessionListFromServer(String downedServer, ArrayList<String> internalIds) {
        ArrayList<String> ids = upgraded.get(downedServer);
        if (ids == null) {
            ids = new ArrayList<String>();
            upgraded.put(downedServer, ids);
        }
        ids.addAll(internalIds);
    }

    public synchronized ArrayList<String> getUpgradeSessionListFromServer(String downedServer) {
        ArrayList<String> ids = upgraded.get(downedServer);
        return ids == null ? new ArrayList<String>() : new ArrayList<String>(ids);
    }

    public synchronized void removeUpgradeSessionListFromServer(String downedServer) {
        upgraded.remove(downedServer);
    }

    /** A session in use here after its upgrade stays here: it leaves the fail-back lists. */
    public synchronized void revokeFailBackList(String internalId) {
        for (ArrayList<String> ids : upgraded.values()) {
            ids.remove(internalId);
        }
    }

    /** The primary servers whose backups are kept here. */
    public synchronized List<String> getBackupServerList() {
        return new ArrayList<String>(backups.keySet());
    }

    public synchronized void clearServerBackup(String primaryServer) {
        Map<String, MemoryReplicateSession> sessions = backups.remove(primaryServer);
        if (sessions != null) {
            for (MemoryReplicateSession session : sessions.values()) {
                deleteFile(session);
            }
        }
    }

    /**
     * Removes the expired backups and passivates idle ones when file passivation is on. The
     * manager gives no list for the expired ones: they are only removed.
     */
    public synchronized void scavenge(List<MemoryReplicateSession> expired) {
        long now = System.currentTimeMillis();
        for (Map<String, MemoryReplicateSession> sessions : backups.values()) {
            for (Iterator<Map.Entry<String, MemoryReplicateSession>> it = sessions.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, MemoryReplicateSession> entry = it.next();
                MemoryReplicateSession session = entry.getValue();
                if (!session.validate()) {
                    it.remove();
                    deleteFile(session);
                } else if (managerConfig.useFile() && !session.isFilePassivated()
                        && now - session.getThisAccessedTime() >= managerConfig.getPassivationTimeout()) {
                    try {
                        session.writeTo(managerConfig.getPassivationFile(entry.getKey()));
                        entry.setValue(session.toPassivatedMark());
                    } catch (IOException e) {
                        logger.log(JeusMessage_Session_Default.PassivationFailed_2012_LEVEL,
                                JeusMessage_Session_Default.PassivationFailed_2012, new Object[] { entry.getKey(), e });
                    }
                }
            }
        }
    }

    public synchronized int getTotalSessionCount() {
        int count = 0;
        for (Map<String, MemoryReplicateSession> sessions : backups.values()) {
            count += sessions.size();
        }
        return count;
    }

    public synchronized int getPassivatedSessionCount() {
        int count = 0;
        for (Map<String, MemoryReplicateSession> sessions : backups.values()) {
            for (MemoryReplicateSession session : sessions.values()) {
                count += session.isFilePassivated() ? 1 : 0;
            }
        }
        return count;
    }

    public synchronized void clear() {
        for (String primaryServer : getBackupServerList()) {
            clearServerBackup(primaryServer);
        }
        upgraded.clear();
    }

    private void deleteFile(MemoryReplicateSession session) {
        if (session.isFilePassivated()) {
            managerConfig.getPassivationFile(session.getInternalId()).delete();
        }
    }
}
