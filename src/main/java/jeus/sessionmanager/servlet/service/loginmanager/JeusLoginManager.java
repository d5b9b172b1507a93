package jeus.sessionmanager.servlet.service.loginmanager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jeus.sessionmanager.message.JeusMessage_LoginManager;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.impl.distributed.network.transceiver.TransportSessionTransceiver;
import jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.logininformation.LoginInformation;
import jeus.util.ByteArray;
import jeus.util.logging.JeusLogger;

/**
 * The login table of a session cluster, kept on its primary and secondary login-manager servers:
 * one session per user and login scope. A second login of a user with another session tells
 * every member to destroy the older one (clustering notice 4097).
 */
public class JeusLoginManager implements SessionNetworkConstants {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger(JeusLoginManager.class);

    /** Flag of a LOGIN or LOGOUT packet from the other login-manager server: stored or removed without notices. */
    public static final int FLAG_TABLE_COPY = 16;

    private final DistributedSessionManagerConfig config;
    private final TransportSessionTransceiver transceiver;
    // "scope,userId" -> the login
    private final Map<String, LoginInformation> table = new ConcurrentHashMap<>();

    public JeusLoginManager(DistributedSessionManagerConfig config, TransportSessionTransceiver transceiver) {
        this.config = config;
        this.transceiver = transceiver;
    }

    private static String key(String scope, String userId) {
        return scope + "," + userId;
    }

    /** Always true: the login is registered, even when the notice about the older session fails. */
    public boolean login(LoginInformation information) {
        LoginInformation older = table.put(key(information.getScope(), information.getUserId()), information);
        copyToOtherServer(LOGIN, information);
        if (older != null && !older.getSessionId().equals(information.getSessionId())) {
            try {
                sendDestroyNotice(older.getScope(), older.getSessionId());
            } catch (IOException e) {
                logger.log(JeusMessage_LoginManager._45219_LEVEL, JeusMessage_LoginManager._45219,
                        new Object[]{older.getSessionId(), older.getUserId()}, e);
            }
        }
        return true;
    }

    protected void sendDestroyNotice(String scope, String sessionId) throws IOException {
        config.getClusterSCF(config.getClusterName()).sendMessage("WebSessionCluster", "4097", scope, sessionId);
    }

    /**
     * Removes the user's entry when it holds this session. Always true: a logout of a session that
     * is no longer the user's is handled by leaving the newer entry (false would make the caller
     * switch login-manager servers).
     */
    public boolean logout(LoginInformation information) {
        remove(information);
        copyToOtherServer(LOGOUT, information);
        return true;
    }

    private void remove(LoginInformation information) {
        String key = key(information.getScope(), information.getUserId());
        LoginInformation current = table.get(key);
        if (current != null && current.getSessionId().equals(information.getSessionId())) {
            table.remove(key, current);
        }
    }

    private String getOtherServerName() {
        return config.getServerName().equals(config.getPrimaryServerName())
                ? config.getSecondaryServerName() : config.getPrimaryServerName();
    }

    /** A login or logout registered here reaches the other login-manager server while it is alive in the domain. */
    protected void copyToOtherServer(int opcode, LoginInformation information) {
        String other = getOtherServerName();
        if (other == null || !config.getDomainSCF().getCurrentAliveMemberNames().contains(other)) {
            return;
        }
        SessionPacket copy = SessionPacket.makeSessionPacket(opcode, config.getClusterName(), information.writeInformation());
        copy.setFlag(FLAG_TABLE_COPY);
        sendCopy(other, copy);
    }

    private void sendCopy(String serverName, SessionPacket copy) {
        try {
            if (transceiver.sendPacket(serverName, copy).getOpcode() != copy.getOpcode() + REPLY) {
                logger.log(JeusMessage_LoginManager._45220_LEVEL, JeusMessage_LoginManager._45220, serverName);
            }
        } catch (IOException e) {
            logger.log(JeusMessage_LoginManager._45220_LEVEL, JeusMessage_LoginManager._45220, serverName, e);
        }
    }

    public String getSessionId(String scope, String userId) {
        LoginInformation current = table.get(key(scope, userId));
        return current == null ? null : current.getSessionId();
    }

    /** When serverName is the other login-manager server, it gets a copy of this table to take over with. */
    public void checkBackupConnection(String serverName) {
        if (!serverName.equals(getOtherServerName()) || table.isEmpty()) {
            return;
        }
        SessionPacket copy = SessionPacket.makeSessionPacket(LOGIN, config.getClusterName());
        copy.setFlag(FLAG_TABLE_COPY);
        List<ByteArray> contents = new ArrayList<ByteArray>();
        for (LoginInformation information : table.values()) {
            contents.add(information.writeInformation());
        }
        copy.setContentsList(contents);
        sendCopy(serverName, copy);
    }

    /**
     * LOGIN (content: writeInformation; with FLAG_TABLE_COPY one content per entry), LOGOUT (with
     * FLAG_TABLE_COPY removed without being sent on), and
     * LOGIN_SESSION_ID (content "scope,userId"; reply content: the session id, an error reply for
     * an unknown user). A reply is the opcode + REPLY, an error the opcode + ERROR_REPLY.
     */
    public SessionPacket handlePacket(SessionPacket request) {
        int opcode = request.getOpcode();
        List<ByteArray> contents = request.getContentsList();
        SessionPacket reply = SessionPacket.makeSessionPacket(opcode + REPLY, request.getTargetName());
        if (opcode == LOGIN && request.getFlag() == FLAG_TABLE_COPY) {
            for (ByteArray content : contents) {
                LoginInformation information = LoginInformation.readInformation(content);
                table.put(key(information.getScope(), information.getUserId()), information);
            }
        } else if (opcode == LOGIN) {
            login(LoginInformation.readInformation(contents.get(0)));
        } else if (opcode == LOGOUT && request.getFlag() == FLAG_TABLE_COPY) {
            remove(LoginInformation.readInformation(contents.get(0)));
        } else if (opcode == LOGOUT) {
            logout(LoginInformation.readInformation(contents.get(0)));
        } else if (opcode == LOGIN_SESSION_ID) {
            String[] scopeAndUser = new String(contents.get(0).getArray()).split(",", 2);
            String sessionId = getSessionId(scopeAndUser[0], scopeAndUser[1]);
            if (sessionId == null) {
                reply.setOpcode(opcode + ERROR_REPLY);
            } else {
                reply.setContentsList(new ByteArray(sessionId.getBytes()));
            }
        } else {
            reply.setOpcode(opcode + ERROR_REPLY);
        }
        return reply;
    }
}
