/*
 * Tests the replication encodings and SessionPacketDispatcher against a
 * JeusDistributedWebSessionManager for server2. Its doStart only creates the remote engine, so no
 * cluster is joined. JUnit builds a new instance for each test, so each test gets its own manager.
 * Requests are made with SessionPacket.makeSessionPacket, marked as sent by server1, and passed to
 * dispatch, which returns a reply. In every assertion below, the reply opcode is the request
 * opcode plus 65536 on success and plus 131072 on refusal.
 */
package jeus.sessionmanager.servlet.impl.distributed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import jeus.descriptor.JEUSDomainDescriptor;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.network.SCAddress;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.impl.distributed.network.transceiver.SessionPacketDispatcher;
import jeus.sessionmanager.servlet.impl.distributed.remote.DynamicRemoteWebEngineFactory;
import jeus.sessionmanager.servlet.impl.distributed.remote.DynamicRemoteWebEngineTest;
import jeus.sessionmanager.servlet.impl.distributed.replication.DistributedBackupList;
import jeus.sessionmanager.servlet.impl.distributed.replication.HandoverSessionWork;
import jeus.sessionmanager.servlet.impl.distributed.replication.RemoteBackupManager;
import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSession;
import jeus.sessionmanager.servlet.impl.distributed.session.MemoryReplicateSession;
import jeus.sessionmanager.servlet.session.factory.SessionFactory;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.stickyrouter.StickyRouter;
import jeus.util.ByteArray;

/** The replication's encodings and the dispatcher, on one manager (server2) without a cluster. */
public class ReplicationTest {
    /**
     * Ten seconds ago: the creation time of every copy, and the access time of copies meant to be
     * expired when scavenged.
     */
    private final long old = System.currentTimeMillis() - 10000;
    private final DistributedSessionManagerConfig config;
    private final JeusDistributedWebSessionManager manager;

    public ReplicationTest() throws Exception {
        Properties p = new Properties();
        p.setProperty("sessioncluster.name", "replication-test");
        // With fail-back disallowed, the fail-back request in removeAndFailBackRequests must be
        // refused.
        p.setProperty("sessioncluster.allowFailBack", "false");
        p.setProperty("sessioncluster.excludeAdminServer", "false");
        config = new DistributedSessionManagerConfig(new JEUSDomainDescriptor(p), "server2");
        manager = new JeusDistributedWebSessionManager("server2", new SessionFactory(),
                new ServletContextConfig(new StickyRouter("server2")), config) {
            protected void doStart(Object[] param) {
                dynamicRemoteEngine = DynamicRemoteWebEngineFactory.createRemoteEngine("replication-test", config);
            }
        };
        manager.start(null);
    }

    private MemoryReplicateSession copy(String id, long accessed) {
        // Backup copy with the given access times, an inactivity of 1 and a one-byte attribute
        // payload of 7. A copy accessed at old is therefore expired when scavenged, while one
        // accessed now is not.
        return new MemoryReplicateSession(id, old, accessed, accessed, 1, false, new byte[] { 7 });
    }

    private SessionPacket request(int opcode, int flag, List<MemoryReplicateSession> sessions) {
        SessionPacket packet = SessionPacket.makeSessionPacket(opcode, "server2");
        packet.setContentsList(DistributedBackupList.toContents(sessions));
        packet.setFlag(flag);
        packet.setSendingServer("server1");
        // Sends a batch of copies in one packet and returns the dispatcher's reply.
        return SessionPacketDispatcher.dispatch(manager, packet);
    }

    private SessionPacket access(JeusDistributableWebSession primary) {
        // An access-only 259 carries just the primary's times, written by writeAccessTimes, so the
        // backup can renew its copy without the attributes.
        SessionPacket access = SessionPacket.makeSessionPacket(259, "server2",
                RemoteBackupManager.writeAccessTimes(Arrays.asList(primary)));
        access.setFlag(RemoteBackupManager.FLAG_ACCESS_ONLY);
        access.setSendingServer("server1");
        return SessionPacketDispatcher.dispatch(manager, access);
    }

    @Test(timeout = 5000)
    public void batchesOfMaxUnit() throws Exception {
        // Batches hold at most 2 sessions. The repeated "a" replaces the earlier copy in place, so
        // the five distinct ids give [a, b], [c, d], [e], which is why the third batch has one
        // entry.
        DistributedBackupList list = new DistributedBackupList(2);
        for (String id : new String[] { "a", "b", "c", "a", "d", "e" }) {
            list.addBackupSession(copy(id, old));
        }
        List<List<MemoryReplicateSession>> batches = list.getBatches();
        assertEquals(3, batches.size());
        assertEquals(1, batches.get(2).size());
        List<ByteArray> contents = DistributedBackupList.toContents(batches.get(1));
        // readCount and each getMemoryReplicateSession take entries off the front of contents, so
        // after the count and both sessions the list is empty.
        assertEquals(2, DistributedBackupList.readCount(contents));
        assertEquals("c", MemoryReplicateSession.getMemoryReplicateSession(contents).getInternalId());
        assertEquals("d", MemoryReplicateSession.getMemoryReplicateSession(contents).getInternalId());
        assertTrue(contents.isEmpty());
    }

    @Test(timeout = 5000)
    public void accessTimesReachTheBackupCopy() throws Exception {
        // A backup with two copies succeeds and leaves two backups on server2.
        assertEquals(259 + 65536, request(259, 0, Arrays.asList(copy("a", old), copy("b", old))).getOpcode());
        assertEquals(2, manager.getBackupSessionCount());

        JeusDistributableWebSession primary = new JeusDistributableWebSession();
        primary.setSessionId("a");
        long now = System.currentTimeMillis();
        // The primary a was last accessed now and allows 60 of inactivity; these are the times the
        // access-only packet carries.
        primary.initializeTimes(old, now - 5, now, 60);
        assertEquals(259 + 65536, access(primary).getOpcode());

        // b still has its access time of old and is removed. a survives because the access packet
        // renewed its times.
        manager.doScavenge(); // the copy of b expired; a's times were renewed
        assertEquals(1, manager.getBackupSessionCount());
        // Opcode 256 with the id "a" and flag 4 returns the copy in the reply content. The copy
        // has the new access time and inactivity of 60 and still holds the attribute byte 7.
        SessionPacket get = SessionPacket.makeSessionPacket(256, "server2", new ByteArray("a".getBytes()));
        get.setFlag(4);
        MemoryReplicateSession a = MemoryReplicateSession.read(SessionPacketDispatcher.dispatch(manager, get).getContent().getArray());
        assertEquals(now, a.getThisAccessedTime());
        assertEquals(60, a.getMaxInactiveInterval());
        assertArrayEquals(new byte[] { 7 }, a.getAttributes());

        // a copy that is not kept here: an error, so the primary sends a full copy
        assertEquals(259 + 131072, access(primary).getOpcode());
    }

    @Test(timeout = 5000)
    public void removeAndFailBackRequests() throws Exception {
        // Accessed now, so x is not expired, and the remove alone takes the count to 0.
        request(259, 0, Arrays.asList(copy("x", System.currentTimeMillis())));
        SessionPacket remove = SessionPacket.makeSessionPacket(258, "server2", new ByteArray("x".getBytes()));
        remove.setFlag(4);
        assertEquals(258 + 65536, SessionPacketDispatcher.dispatch(manager, remove).getOpcode());
        assertEquals(0, manager.getBackupSessionCount());
        // fail-back is not allowed here
        assertEquals(262 + 131072, request(262, 0, Arrays.asList()).getOpcode());
        // Even without a manager, the dispatcher answers a 260 with a refusal reply.
        assertEquals(260 + 131072, SessionPacketDispatcher.dispatch(null, SessionPacket.makeSessionPacket(260, "x")).getOpcode());
    }

    @Test(timeout = 5000)
    public void handoverWorkCountsDownWhenTheServerIsGone() {
        CountDownLatch latch = new CountDownLatch(1);
        // The work gets server3 as the target of the dump while server3 is not running. The latch
        // must still reach 0, so a caller waiting on it is released.
        HandoverSessionWork work = new HandoverSessionWork(manager.dynamicRemoteEngine, new SCAddress(config), 2, latch);
        DistributedBackupList list = new DistributedBackupList(2);
        list.addBackupSession(copy("y", old));
        work.setDumpBackupList("server3", list);
        work.run();
        assertEquals(0, latch.getCount());
    }

    @Test(timeout = 10000)
    public void failedServersBackupsGoToTheOneRemainingServerWhenItIsRemote() throws Exception {
        final List<String> sent = new ArrayList<String>();
        JeusDistributedWebSessionManager server2 = new JeusDistributedWebSessionManager("server2", new SessionFactory(),
                new ServletContextConfig(new StickyRouter("server2")), config) {
            protected void doStart(Object[] param) {
                // The engine is made by DynamicRemoteWebEngineTest.seeing with server1 and
                // server3, and each send is recorded into sent as target and opcode.
                dynamicRemoteEngine = DynamicRemoteWebEngineTest.seeing(config, sent, "server1", "server3");
            }
        };
        server2.start(null);
        // A backup of h from server1, with no flag set, gives server2 something to hand over.
        SessionPacket backup = SessionPacket.makeSessionPacket(259, "server2");
        backup.setContentsList(DistributedBackupList.toContents(Arrays.asList(copy("h", System.currentTimeMillis()))));
        backup.setSendingServer("server1");
        SessionPacketDispatcher.dispatch(server2, backup);
        // Handing over server1's backups with server3 as the only other server sends them to
        // server3 in a single 263 packet.
        server2.handoverSession("server1");
        assertEquals(Arrays.asList("server3:263"), sent);
    }
}
