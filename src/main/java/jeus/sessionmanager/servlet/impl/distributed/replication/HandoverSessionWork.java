/*
 * Runs on a pool thread and sends one target server its share of a hand-over. It first checks that
 * the target can take a hand-over, then sends each batch of the share as its own UPDATE_SESSION
 * packet. RemoteBackupManager.handoverSession makes one of these per server, all with one shared
 * latch, and waits on that latch.
 */
package jeus.sessionmanager.servlet.impl.distributed.replication;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.SCAddress;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.impl.distributed.remote.DynamicRemoteWebEngine;
import jeus.sessionmanager.servlet.impl.distributed.session.MemoryReplicateSession;
import jeus.util.logging.JeusLogger;

/**
 * Sends one server's share of a hand-over as UPDATE_SESSION batches (the list's batches), and
 * counts the latch down whatever happens.
 */
public class HandoverSessionWork implements Runnable {
    private static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    private final DynamicRemoteWebEngine engine;
    private final SCAddress localId;
    private final CountDownLatch latch;
    private String server;
    private DistributedBackupList list;

    /** The list's own max unit makes the batches. */
    public HandoverSessionWork(DynamicRemoteWebEngine engine, SCAddress localId, int maxUnit, CountDownLatch latch) {
        this.engine = engine;
        this.localId = localId;
        this.latch = latch;
    }

    /**
     * Call this before the work is submitted: run reads server and list with no null check.
     */
    public void setDumpBackupList(String server, DistributedBackupList list) {
        this.server = server;
        this.list = list;
    }

    public void run() {
        try {
            // When the check fails, the work returns early; the finally block still counts the
            // latch down.
            if (!engine.checkingServer(server, localId.getSmName(), DynamicRemoteWebEngine.CHECK_MOD_HANDOVER)) {
                return;
            }
            for (List<MemoryReplicateSession> batch : list.getBatches()) {
                SessionPacket packet = SessionPacket.makeSessionPacket(SessionNetworkConstants.UPDATE_SESSION, server);
                packet.setContentsList(DistributedBackupList.toContents(batch));
                // A failed batch is only logged. The next batches are still sent, and nothing is
                // retried.
                if (!engine.updateSession(server, packet)) {
                    logger.log(JeusMessage_Session_Distributed.SendingSessionPacketFailed_2195_LEVEL,
                            JeusMessage_Session_Distributed.SendingSessionPacketFailed_2195,
                            new String[] { localId.toString(), server, String.valueOf(SessionNetworkConstants.UPDATE_SESSION) });
                }
            }
        } finally {
            // Without this, latch.await in handoverSession would block forever after any early
            // return or exception.
            latch.countDown();
        }
    }
}
