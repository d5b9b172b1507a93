package jeus.sessionmanager.servlet.impl.distributed.replication;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.JeusDistributedWebSessionManager;
import jeus.sessionmanager.servlet.impl.distributed.network.SCAddress;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.impl.distributed.remote.DynamicRemoteWebEngine;
import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSession;
import jeus.sessionmanager.servlet.impl.distributed.session.MemoryReplicateSession;
import jeus.sessionmanager.servlet.impl.distributed.station.AdvancedBackupSessionStation;
import jeus.sessionmanager.servlet.session.JeusWebSession;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.util.ByteArray;
import jeus.util.logging.JeusLogger;
import jeus.util.pool.ManagedThreadPoolFactory;
import jeus.util.server.JeusEnvironment;

/**
 * Sends the local primaries to the other servers: backups (BACKUP_SESSION) to the backup server,
 * hand-over batches (UPDATE_SESSION) on stop, fail-back batches (FAIL_BACK_SESSIONS). A backup that
 * could not be sent is kept, as a full copy, until checkBackupThread sends it again.
 */
public class RemoteBackupManager {
    private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    /**
     * Flag of a BACKUP_SESSION packet that carries access times only; its one content: the session
     * count, then for each session its id as readSessionId reads it (int length, bytes), the last
     * and this access time (longs) and the max inactive interval (int).
     */
    public static final int FLAG_ACCESS_ONLY = 1;

    private final SCAddress localId;
    private final DynamicRemoteWebEngine engine;
    private final DistributedSessionManagerConfig config;
    private final int maxUnit;
    private final Map<String, MemoryReplicateSession> failed = new ConcurrentHashMap<>();

    public RemoteBackupManager(SCAddress localId, DynamicRemoteWebEngine engine, DistributedSessionManagerConfig config) {
        this.localId = localId;
        this.engine = engine;
        this.config = config;
        maxUnit = (Integer) config.getProperty("jeus.sessionmanager.dumpbackup.max", Integer.class);
    }

    /**
     * The access times only when the manager marked just that (needUpdateOnlyAccess without
     * needUpdate) and the backup holds the session's last full copy; else, or when that fails, a
     * full copy. Every send waits for its reply, whatever sync says.
     */
    public void backupToRemote(JeusDistributableWebSession session, boolean sync) {
        String internalId = session.getInternalId();
        if (engine.getBackupServerName() == null) {
            return; // a lone server
        }
        if (session.needUpdateOnlyAccess() && !session.isNeedUpdate() && !session.isNew() && !failed.containsKey(internalId)) {
            SessionPacket packet = SessionPacket.makeSessionPacket(SessionNetworkConstants.BACKUP_SESSION, localId.getSmName(),
                    writeAccessTimes(Collections.singletonList(session)));
            packet.setFlag(FLAG_ACCESS_ONLY);
            if (engine.backupSession(packet)) {
                return;
            }
        }
        MemoryReplicateSession copy = session.getMemoryReplicatedSession();
        SessionPacket packet = SessionPacket.makeSessionPacket(SessionNetworkConstants.BACKUP_SESSION, localId.getSmName());
        packet.setContentsList(DistributedBackupList.toContents(Collections.singletonList(copy)));
        record(engine.backupSession(packet), Collections.singletonList(copy));
    }

    public static ByteArray writeAccessTimes(List<? extends JeusWebSession> sessions) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(sessions.size());
            for (JeusWebSession session : sessions) {
                byte[] id = session.getInternalId().getBytes();
                out.writeInt(id.length);
                out.write(id);
                out.writeLong(session.getLastAccessedTime());
                out.writeLong(session.getThisAccessedTime());
                out.writeInt(session.getMaxInactiveInterval());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new ByteArray(bytes.toByteArray());
    }

    /** All the given primaries, as full copies, to the backup server. */
    public void dumpBackup(Collection<Map.Entry<String, WebSession>> entries) {
        DistributedBackupList list = new DistributedBackupList(maxUnit);
        for (Map.Entry<String, WebSession> entry : entries) {
            MemoryReplicateSession copy = fullCopy(entry.getValue());
            if (copy != null) {
                list.addBackupSession(copy);
            }
        }
        if (engine.checkingBackup(localId.getSmName(), true)) {
            sendToBackup(list);
        } else {
            record(false, new ArrayList<>(list.get().values()));
        }
    }

    /** A local primary's full copy: a passivated one's is read from its file; null when that fails. */
    private MemoryReplicateSession fullCopy(WebSession session) {
        if (!(session instanceof JeusDistributableWebSession)) {
            return null;
        }
        synchronized (session) {
            MemoryReplicateSession copy = ((JeusDistributableWebSession) session).getMemoryReplicatedSession();
            return copy.isFilePassivated() ? AdvancedBackupSessionStation.readPassivated(config, copy.getInternalId()) : copy;
        }
    }

    private void sendToBackup(DistributedBackupList list) {
        String backupServer = engine.getBackupServerName();
        for (List<MemoryReplicateSession> batch : list.getBatches()) {
            SessionPacket packet = SessionPacket.makeSessionPacket(SessionNetworkConstants.BACKUP_SESSION, localId.getSmName());
            packet.setContentsList(DistributedBackupList.toContents(batch));
            record(backupServer != null && engine.sendSessionPacket(backupServer, packet), batch);
        }
    }

    /** A lone server has no backup server: nothing is kept for it then. */
    private void record(boolean sent, List<MemoryReplicateSession> copies) {
        for (MemoryReplicateSession copy : copies) {
            if (sent) {
                failed.remove(copy.getInternalId());
            } else if (engine.getBackupServerName() != null) {
                failed.put(copy.getInternalId(), copy);
            }
        }
    }

    /** On stop: each primary to one of the other servers, chosen as findHashServerSession looks for it. */
    public void handoverSession(Collection<Map.Entry<String, WebSession>> entries) throws InterruptedException {
        Set<String> current = engine.getAllCurrentServers();
        List<String> servers = current == null ? new ArrayList<String>() : new ArrayList<String>(current);
        servers.remove(localId.getServerName());
        if (config.excludeDasInCluster()) {
            servers.remove(JeusEnvironment.currentServerContext().getDomainAdminServerName());
        }
        if (servers.isEmpty()) {
            logger.log(JeusMessage_Session_Distributed.SkippedHandoverByNoServer_4703_LEVEL,
                    JeusMessage_Session_Distributed.SkippedHandoverByNoServer_4703, localId.getSmName());
            return;
        }
        Collections.sort(servers);
        List<DistributedBackupList> shares = new ArrayList<>();
        for (int i = 0; i < servers.size(); i++) {
            shares.add(new DistributedBackupList(maxUnit));
        }
        for (Map.Entry<String, WebSession> entry : entries) {
            MemoryReplicateSession copy = fullCopy(entry.getValue());
            if (copy != null) {
                int share = JeusDistributedWebSessionManager.getSessionIdHashNum(entry.getKey(), servers.size());
                shares.get(share).addBackupSession(copy);
            }
        }
        CountDownLatch latch = new CountDownLatch(servers.size());
        for (int i = 0; i < servers.size(); i++) {
            HandoverSessionWork work = new HandoverSessionWork(engine, localId, maxUnit, latch);
            work.setDumpBackupList(servers.get(i), shares.get(i));
            ManagedThreadPoolFactory.getSystemThreadPool().submit(work);
        }
        latch.await();
        logger.log(JeusMessage_Session_Distributed.HandoverSessionComplete_4741_LEVEL,
                JeusMessage_Session_Distributed.HandoverSessionComplete_4741, localId.getSmName());
    }

    public void failBack(String targetServer, Collection<MemoryReplicateSession> sessions, String managerName) {
        if (!engine.checkingServer(targetServer, managerName, DynamicRemoteWebEngine.CHECK_MOD_FAIL_BACK)) {
            return;
        }
        DistributedBackupList list = new DistributedBackupList(maxUnit);
        list.addBackupSessions(sessions);
        for (List<MemoryReplicateSession> batch : list.getBatches()) {
            SessionPacket packet = SessionPacket.makeSessionPacket(SessionNetworkConstants.FAIL_BACK_SESSIONS, managerName);
            packet.setContentsList(DistributedBackupList.toContents(batch));
            engine.sendFailBackupSessions(targetServer, packet);
        }
    }

    /** On each scavenge: the backups that failed go again once the backup server is alive. */
    public void checkBackupThread() {
        if (failed.isEmpty() || !engine.isBackupAlive()) {
            return;
        }
        DistributedBackupList list = new DistributedBackupList(maxUnit);
        list.addBackupSessions(failed.values());
        sendToBackup(list);
    }

    public void destroy() {
        failed.clear();
    }
}
