/*
 * Keeps this server's primary sessions in one concurrent map keyed by internal id, and moves their
 * attributes between memory and passivation files. Only scavenge writes sessions out, while
 * getSession with activation, removeSession and activate read them back. A passivated session
 * keeps its map entry throughout. passivate and activate both lock on the session itself, so a
 * write-out and a read-back of the same session never overlap.
 */
package jeus.sessionmanager.servlet.impl.distributed.station;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jeus.sessionmanager.message.JeusMessage_Session_Default;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSession;
import jeus.sessionmanager.servlet.impl.distributed.session.MemoryReplicateSession;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.util.logging.JeusLogger;

/**
 * The sessions this server is primary for. With file passivation on, scavenge writes sessions idle
 * for the passivation timeout to files (folder/server/internalId) and drops their attributes from
 * memory; getSession with activation, or activate, reads them back.
 */
public class AdvancedLocalSessionStation {
    private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    private final DistributedSessionManagerConfig managerConfig;
    /**
     * Concurrent so that scavenge can walk it while request threads put and remove entries; its
     * iterator does not fail on such changes.
     */
    private final Map<String, WebSession> sessions = new ConcurrentHashMap<String, WebSession>();

    public AdvancedLocalSessionStation(ServletContextConfig sessionConfig, DistributedSessionManagerConfig managerConfig) {
        this.managerConfig = managerConfig;
    }

    /** With needActivation a passivated session is activated; one that fails to is dropped. */
    public WebSession getSession(String internalId, boolean needActivation) {
        // An unknown id gives null; without needActivation a passivated session comes back as it
        // is, without its attributes.
        WebSession session = sessions.get(internalId);
        if (needActivation && session instanceof JeusDistributableWebSession
                && ((JeusDistributableWebSession) session).needActivation()) {
            try {
                activate((JeusDistributableWebSession) session);
            } catch (Exception e) {
                logger.log(JeusMessage_Session_Default.ActivationFailed_2011_LEVEL,
                        JeusMessage_Session_Default.ActivationFailed_2011, new Object[] { internalId, e });
                // removeSession tries the read once more, and deletes the file if the session
                // still reports itself passivated and that read fails too.
                removeSession(internalId);
                return null;
            }
        }
        return session;
    }

    /** Returns the session stored before under the id, or null. */
    public WebSession putSession(String internalId, WebSession session) {
        return sessions.put(internalId, session);
    }

    /** A passivated session leaves with its attributes, read back from its file. */
    public WebSession removeSession(String internalId) {
        // Taken out of the map first, so no other caller finds the session while its file is read.
        WebSession session = sessions.remove(internalId);
        if (isFilePassivated(session)) {
            try {
                activate((JeusDistributableWebSession) session);
            } catch (Exception e) {
                // The file is dropped so it does not outlive the removed session.
                managerConfig.getPassivationFile(internalId).delete();
            }
        }
        return session;
    }

    public Set<Map.Entry<String, WebSession>> entrySet() {
        return sessions.entrySet();
    }

    public void activate(JeusDistributableWebSession session) throws Exception {
        // passivate locks the same object, so here the flag and the file are seen in one
        // consistent state.
        synchronized (session) {
            if (session.isFilePassivated()) {
                File file = managerConfig.getPassivationFile(session.getInternalId());
                session.activate(MemoryReplicateSession.readFrom(file));
                // Deleted only after activate returned; when reading or activating throws, the
                // file stays for a later try.
                file.delete();
            } else {
                session.activate(null);
            }
        }
    }

    /**
     * Removes the sessions that are no longer valid and returns them (added to the given list, or
     * to a new one for null); passivates idle ones when file passivation is on.
     */
    public List<WebSession> scavenge(List<WebSession> expired) {
        List<WebSession> result = expired == null ? new ArrayList<WebSession>() : expired;
        // One clock reading serves the whole pass: with a 60000 ms timeout, a session last
        // accessed at now - 60000 is passivated, and one at now - 59999 is not.
        long now = System.currentTimeMillis();
        for (Map.Entry<String, WebSession> entry : sessions.entrySet()) {
            WebSession session = entry.getValue();
            if (!session.isValid()) {
                // The two-argument remove succeeds only while the key still maps to this very
                // session, so a session replaced through putSession meanwhile is neither removed
                // nor reported.
                if (sessions.remove(entry.getKey(), session)) {
                    if (isFilePassivated(session)) {
                        // An invalid passivated session is not read back; its file is just
                        // deleted.
                        managerConfig.getPassivationFile(entry.getKey()).delete();
                    }
                    result.add(session);
                }
            } else if (managerConfig.useFile() && session instanceof JeusDistributableWebSession
                    && !isFilePassivated(session)
                    && now - session.getThisAccessedTime() >= managerConfig.getPassivationTimeout()) {
                passivate((JeusDistributableWebSession) session);
            }
        }
        return result;
    }

    private void passivate(JeusDistributableWebSession session) {
        synchronized (session) {
            try {
                session.getMemoryReplicatedSession().writeTo(managerConfig.getPassivationFile(session.getInternalId()));
                // Set only after the write succeeded; on failure the session stays in memory
                // unflagged, so the next scavenge tries again.
                session.setFilePassivated(true);
            } catch (Exception e) {
                logger.log(JeusMessage_Session_Default.PassivationFailed_2012_LEVEL,
                        JeusMessage_Session_Default.PassivationFailed_2012, new Object[] { session.getInternalId(), e });
            }
        }
    }

    private static boolean isFilePassivated(WebSession session) {
        // Null and sessions of other types count as not passivated, so removing an unknown id does
        // no file work.
        return session instanceof JeusDistributableWebSession && ((JeusDistributableWebSession) session).isFilePassivated();
    }

    public int getTotalSessionCount() {
        return sessions.size();
    }

    public int getPassivatedSessionCount() {
        int count = 0;
        for (WebSession session : sessions.values()) {
            count += isFilePassivated(session) ? 1 : 0;
        }
        return count;
    }

    public int getActiveSessionCount() {
        // Active means in memory with attributes: 10 entries of which 3 are passivated give 7.
        return getTotalSessionCount() - getPassivatedSessionCount();
    }
}
