/*
 * Sends each received packet to the method that serves it on the registered object and builds the
 * reply. Login opcodes, LOGIN to LOGIN_SESSION_ID, go whole to a login manager, which returns its
 * own reply, and GET_SESSION goes to the session manager's migrate, which does the same. Other
 * opcodes go through handle, whose result picks REPLY or ERROR_REPLY. That reply is the request
 * itself with its contents cleared and its opcode changed, so target name and flag go back
 * unchanged. An exception from the manager leaves as an IllegalStateException for the transceiver
 * to answer.
 */
package jeus.sessionmanager.servlet.impl.distributed.network.transceiver;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.List;

import jeus.sessionmanager.servlet.impl.distributed.BackupAccessTimes;
import jeus.sessionmanager.servlet.impl.distributed.JeusDistributedWebSessionManager;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.impl.distributed.replication.DistributedBackupList;
import jeus.sessionmanager.servlet.impl.distributed.replication.RemoteBackupManager;
import jeus.sessionmanager.servlet.service.loginmanager.JeusLoginManager;
import jeus.util.ByteArray;

/**
 * Where the listening side of the transceiver hands each request: registered is the manager or
 * login manager registered under the packet's target name, or null. Returns the reply: the
 * request opcode + REPLY, or + ERROR_REPLY when nobody here takes the request.
 */
public class SessionPacketDispatcher implements SessionNetworkConstants {
    public static SessionPacket dispatch(Object registered, SessionPacket request) {
        int opcode = request.getOpcode();
        // A login opcode without a login manager falls through; sent to a session manager it
        // reaches handle's default and gets the error reply.
        if (opcode >= LOGIN && opcode <= LOGIN_SESSION_ID && registered instanceof JeusLoginManager) {
            return ((JeusLoginManager) registered).handlePacket(request);
        }
        // CHECK_MANAGER succeeds for any registered object: sent to a login manager it returns 5 +
        // 65536 = 65541 without reaching handle.
        boolean done = opcode == CHECK_MANAGER && registered != null;
        if (registered instanceof JeusDistributedWebSessionManager) {
            JeusDistributedWebSessionManager manager = (JeusDistributedWebSessionManager) registered;
            if (opcode == GET_SESSION) {
                // The content holds the session id's bytes, decoded with the default charset; the
                // two flags are separate bits, so flag 12 sets both.
                return manager.migrate(new String(request.getContent().getArray()), request,
                        (request.getFlag() & FLAG_BACKUP) != 0, (request.getFlag() & FLAG_FULL_SEARCH) != 0);
            }
            try {
                // handle's result replaces the value above; for CHECK_MANAGER it returns true as
                // well.
                done = handle(manager, request);
            } catch (Exception e) {
                // the transceiver logs it and answers with the error reply
                throw new IllegalStateException(e);
            }
        }
        request.resetContents();
        // REMOVE_SESSION (258) comes back as 65794 when handled and as 131330 when not.
        request.setOpcode(opcode + (done ? REPLY : ERROR_REPLY));
        return request;
    }

    private static boolean handle(JeusDistributedWebSessionManager manager, SessionPacket request) throws Exception {
        // This is the packet's own list: readCount takes the count off its front, so the manager
        // sees only the session entries.
        List<ByteArray> contents = request.getContentsList();
        String from = request.getSendingServer();
        switch (request.getOpcode()) {
        case CHECK_MANAGER:
            return true;
        case REMOVE_SESSION:
            // Decoded the same way as the GET_SESSION id.
            String internalId = new String(request.getContent().getArray());
            if ((request.getFlag() & FLAG_BACKUP) != 0) {
                manager.removeBackupSession(internalId);
            } else {
                manager.removePrimarySession(internalId);
            }
            return true;
        case BACKUP_SESSION:
            // An access-only backup carries times, not sessions, and its result is whether every
            // copy was found here.
            if ((request.getFlag() & RemoteBackupManager.FLAG_ACCESS_ONLY) != 0) {
                return updateAccessTimes(manager, request);
            }
            manager.addBackupSession(DistributedBackupList.readCount(contents), contents, from);
            return true;
        case DUMP_BACKUP:
            manager.dumpBackup();
            return true;
        case FAIL_BACK_SESSIONS:
            manager.addFailBackSessions(DistributedBackupList.readCount(contents), contents, from);
            return true;
        case FAIL_BACK_REQUEST:
            // A refused fail-back gives the error reply.
            if (manager.allowFailBack()) {
                manager.failBack(from);
                return true;
            }
            return false;
        case UPDATE_SESSION:
            manager.addHandoverSessions(DistributedBackupList.readCount(contents), contents, from);
            return true;
        default:
            return false;
        }
    }

    /** The encoding is RemoteBackupManager's; false when a copy is not kept here (then a full copy comes). */
    private static boolean updateAccessTimes(JeusDistributedWebSessionManager manager, SessionPacket request)
            throws Exception {
        // Layout: an int count, then for each session the id read by the manager, two longs and an
        // int, passed in that order to BackupAccessTimes.update.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request.getContent().getArray()));
        boolean kept = true;
        for (int count = in.readInt(); count > 0; count--) {
            String internalId = manager.readSessionId(in);
            // The non-short-circuit &= still calls update for every entry after a miss, and one
            // miss is enough to make the result false.
            kept &= BackupAccessTimes.update(manager, request.getSendingServer(), internalId, in.readLong(),
                    in.readLong(), in.readInt());
        }
        // false becomes ERROR_REPLY in dispatch.
        return kept;
    }
}
