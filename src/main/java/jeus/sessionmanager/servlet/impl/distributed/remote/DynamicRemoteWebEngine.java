/*
 * Connects a local distributed web session manager to the other servers of its share scope,
 * sending session packets through a transceiver and judging each reply by its opcode. Whether a
 * target is alive comes from the share-scope SCF membership view, and login-manager targets are
 * checked against the domain SCF instead. Membership callbacks rebuild the backup table while
 * holding its lock and compare its version from before and after the rebuild. Only when the
 * version changed do they run failover or fail-back, a dump backup to the new backup server, and
 * clearing of the failed-server set and local backup data. Login, logout and session-id lookups go
 * to the server that currently holds the login manager, directly when that server is this one and
 * by packet otherwise, after waiting for any takeover in progress. doStart must run first, because
 * it sets scfContext and serverName; until then the liveness checks and table queries return false
 * or null.
 */
package jeus.sessionmanager.servlet.impl.distributed.remote;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import jeus.net.SocketID;
import jeus.scf.MemberInfo;
import jeus.scf.SCFContext;
import jeus.sessionmanager.message.JeusMessage_LoginManager;
import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusSessionManagerConstants;
import jeus.sessionmanager.servlet.JeusWebSessionManager;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.JeusDistributedWebSessionManager;
import jeus.sessionmanager.servlet.impl.distributed.network.ServerLocationInfo;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.impl.distributed.network.scf.LoginManagerMessageListener;
import jeus.sessionmanager.servlet.impl.distributed.network.scf.SessionSCFActiveEventListener;
import jeus.sessionmanager.servlet.impl.distributed.network.scf.SessionSCFService;
import jeus.sessionmanager.servlet.impl.distributed.network.transceiver.TransportSessionTransceiver;
import jeus.sessionmanager.servlet.impl.distributed.network.transceiver.TransportSessionTransceiverFactory;
import jeus.sessionmanager.servlet.impl.distributed.replication.DynamicBackupTable;
import jeus.sessionmanager.servlet.service.loginmanager.JeusLoginManager;
import jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.logininformation.LoginInformation;
import jeus.sessionmanager.servlet.util.lifecycle.LifeCycleSupport;
import jeus.util.ByteArray;
import jeus.util.ErrorMsgManager;
import jeus.util.logging.JeusLogger;
import jeus.util.server.JeusEnvironment;

/**
 * Lifecycle hooks are doStart and doStop. This engine is also the SCF listener for session-manager
 * join and leave events and the RemoteMonitoring target that reports failed servers and triggers
 * login-manager takeover.
 */
public class DynamicRemoteWebEngine extends LifeCycleSupport implements RemoteMonitoring, SessionNetworkConstants,
        SessionSCFActiveEventListener {
    /**
     * Every log call below is guarded by isLoggable, so message arguments are built only when the
     * level is enabled.
     */
    protected static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    /**
     * These are mode flags carried on CHECK_MANAGER packets: checkingBackup sets only
     * CHECK_MOD_DUMP_BACKUP, and checkingServer passes whatever mode the caller gives.
     */
    public static final int CHECK_MOD_BACKUP = 1;
    public static final int CHECK_MOD_DUMP_BACKUP = 2;
    public static final int CHECK_MOD_FAIL_BACK = 3;
    public static final int CHECK_MOD_HANDOVER = 4;

    /**
     * Created once in the constructor, then started by doStart. Every remote packet goes through
     * it, and it also holds the registered session managers and login managers by name.
     */
    private TransportSessionTransceiver transceiver;

    /* Cluster base variable */
    private SessionSCFService sessionSCFService;
    /**
     * Set only when a login manager is configured, so stopGMSService checks it for null before
     * deregistering.
     */
    private LoginManagerMessageListener loginManagerListener;
    /**
     * Also the monitor for every membership callback, so a rebuild, the version comparison and the
     * follow-up steps are never interleaved with another callback's.
     */
    private final DynamicBackupTable dynamicBackupTable;
    /**
     * Names of servers reported as failed by monitoring. onSessionManagerReady reads it to force
     * handling of a rejoin, and every callback that sees a table change clears it.
     */
    private Set<String> failedChecker;

    /* Local Manager .. */
    private JeusDistributedWebSessionManager distributedWebSessionManager;
    /**
     * Share-scope SCF, assigned in startGMSService. While it is null, isAlive, makeBackupTable,
     * getBackupServer and getBackupTableInfo fall back to false, no-op or null.
     */
    private SCFContext scfContext;
    /**
     * Cluster-named SCF that carries login-manager traffic; assigned only when a login manager is
     * configured.
     */
    private SCFContext clusterScfContext;
    /**
     * This server's member name as SCF reports it. Callbacks compare it with table entries to
     * decide whether this server is the backup of a leaving or joining server.
     */
    protected String serverName;
    /**
     * Cached result of the last successful makeBackupTable lookup for this server. isBackupAlive
     * and connectToBackup read this cache, while getBackupServerName queries the table each time.
     */
    private volatile String backupServerName;

    /* Management  */
    protected DistributedSessionManagerConfig managerConfig;

    /* LoginManager */
    private Object takeOverLeaderThreadName = null; // leader thread name
    /**
     * Waiting threads block on this monitor, and the takeover leader calls notifyAll on it when
     * done.
     */
    private final Object takeOverWaitingLock = new Object(); // waiting lock
    /**
     * Target of every login request. Null means no login manager is known, and requests then fail
     * at once.
     */
    private volatile String currentLoginManagerServer;
    /**
     * Candidate picked by the last doTakeOver. A non-monitoring takeover that finds the current
     * server null starts again from this value.
     */
    private volatile String beforeTriedServer;
    /**
     * Fixed after the constructor: true when either a primary or a secondary login-manager server
     * is configured.
     */
    private boolean availableLoginManager = false;
    /**
     * Set by membership callbacks after a table change. connectToBackup pushes a full dump only
     * while this is true.
     */
    private volatile boolean dumpBackupAvailable;

    /**
     * Package-private, so instances are made only from this package. The transceiver exists from
     * construction on, while SCF state waits for doStart.
     */
    DynamicRemoteWebEngine(DistributedSessionManagerConfig managerConfig) {
        dynamicBackupTable = new DynamicBackupTable();
        // Monitoring threads add to it while membership events read and clear it.
        failedChecker = Collections.synchronizedSet(new HashSet<>());
        backupServerName = null;
        this.managerConfig = managerConfig;

        if (transceiver == null) {
            // The factory picks the transceiver type from the configured network scope.
            transceiver = TransportSessionTransceiverFactory.createSessionTransceiver(managerConfig.getNetworkScope(), managerConfig);
        }

        // Example: with no primary and secondary "s2", availableLoginManager is true but the
        // target starts null, so login requests return false until a takeover picks "s2".
        currentLoginManagerServer = managerConfig.getPrimaryServerName();
        if (managerConfig.getPrimaryServerName() != null || managerConfig.getSecondaryServerName() != null) {
            availableLoginManager = true;
        }

    }

    /**
     * Order matters: the table scope is set and the transceiver started before the SCF listeners
     * are registered. Callbacks that arrive after registration can then rebuild the table and send
     * packets.
     */
    protected void doStart(Object[] param) throws Throwable {
        dynamicBackupTable.setTableScope(managerConfig.getSessionShareScope());
        transceiver.start();
        startGMSService(availableLoginManager);
    }

    /**
     * Only the SCF listeners are deregistered here; the table, transceiver and login-manager
     * target keep their state.
     */
    protected void doStop(Object[] param) throws Throwable {
        stopGMSService();
    }

    /**
     * serverName is taken from the SCF's own member info here, so every comparison with serverName
     * elsewhere depends on this having run.
     */
    private void startGMSService(boolean useLoginManager) {
        // 1 . Prepare Cluster Service
        scfContext = managerConfig.getClusterSCF(managerConfig.getSessionShareScope());
        serverName = scfContext.getMyInfo().getName();

        // This engine is passed as the event listener, so the onSessionManager* callbacks come
        // from this service, which is given the configured failover and restart delays.
        sessionSCFService = new SessionSCFService(managerConfig.getSessionShareScope(), scfContext, "WebSessionCluster", this, managerConfig.getFailOverDelay(),
                managerConfig.getRestartDelay());

        // exclude the admin server when configured
        if (managerConfig.excludeDasInCluster()) {
            // The admin server is excluded here and also removed in makeBackupTable, so the events
            // and the backup table leave out the same server.
            sessionSCFService.addExcludeServerName(getAdminServerName());
        }

        // Registered only after the exclusion is in place, so events are filtered from the first
        // one on.
        scfContext.registerListener(sessionSCFService);

        // 2 . if Using LoginManager, Add GMSService
        if (useLoginManager) {
            // Login-manager messages use the SCF for the cluster name, not the share scope used
            // for session traffic.
            clusterScfContext = managerConfig.getClusterSCF(managerConfig.getClusterName());
            loginManagerListener = new LoginManagerMessageListener("WebSessionCluster", this);
            clusterScfContext.registerListener(loginManagerListener);
        }
    }

    /**
     * Returns at once if doStart never reached startGMSService, since nothing was registered.
     */
    private void stopGMSService() {
        if (scfContext == null) {
            return;
        }
        scfContext.deregisterListener(sessionSCFService);
        if (clusterScfContext != null && loginManagerListener != null)
            clusterScfContext.deregisterListener(loginManagerListener);
    }

    /**
     * Hands back the table's iterator of servers recorded as backups for the target.
     * checkingFailBackup treats a null result as "none".
     */
    public Iterator getPreviousBackupIterator(String targetName) {
        return dynamicBackupTable.getBackupServerIterator(targetName);
    }

    /**
     * Returns false when the target is not alive, the send throws, no reply comes or the reply is
     * the error opcode. Any other reply counts as success.
     */
    public boolean updateSession(String targetServer, SessionPacket sendingPacket) {
        if (isAlive(targetServer)) {
            // A packet addressed to this server is readdressed to the target; a packet already
            // naming another server keeps its name.
            if (sendingPacket.getTargetName().equals(serverName)) {
                sendingPacket.setTargetName(targetServer);
            }
            // The caller's opcode is always replaced by UPDATE_SESSION.
            sendingPacket.setOpcode(UPDATE_SESSION);
            SessionPacket receivePacket = null;
            try {
                receivePacket = sendPacket(targetServer, sendingPacket);
            } catch (IOException e) {
                // do nothing.
            }
            // An IOException above leaves receivePacket null, so a send failure ends here as false
            // without being logged.
            if (receivePacket == null) {
                return false;
            }
            // Only UPDATE_SESSION plus ERROR_REPLY is an error; the packet's opcode was forced to
            // UPDATE_SESSION above, so the reply is matched against that.
            if (receivePacket.getOpcode() == UPDATE_SESSION + ERROR_REPLY) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL,
                            JeusMessage_Session_Distributed.ReceiveErrorPacket_3188,
                            new String[]{serverName, targetServer});
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Looks up the backup server in the table at call time and shadows the cached field. The
     * caller's opcode is kept, but the error check expects a BACKUP_SESSION request.
     */
    public boolean backupSession(SessionPacket sendingPacket) {
        String backupServerName = getBackupServerName();
        if (isAlive(backupServerName)) {
            // Same readdressing as updateSession: a packet naming this server is sent on as
            // addressed to the backup.
            if (sendingPacket.getTargetName().equals(serverName)) {
                sendingPacket.setTargetName(backupServerName);
            }
            try {
                SessionPacket receivePacket = sendPacket(backupServerName, sendingPacket);
                if (receivePacket == null) {
                    return false;
                }
                if (receivePacket.getOpcode() == BACKUP_SESSION + ERROR_REPLY) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL,
                                JeusMessage_Session_Distributed.ReceiveErrorPacket_3188,
                                new String[]{serverName, backupServerName});
                    }
                    return false;
                }
                return true;
            } catch (IOException ioe) {
                // A send failure is logged with the exception and falls through to false.
                if (logger.isLoggable(JeusMessage_Session_Distributed.RequestBackupFailed_3185_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.RequestBackupFailed_3185_LEVEL,
                            JeusMessage_Session_Distributed.RequestBackupFailed_3185,
                            new String[]{serverName, backupServerName}, ioe);
                }
            }
        }
        return false;
    }

    /**
     * @param targetServer  target server name
     * @param sendingPacket session information
     * @return true if succeed , otherwise false
     */
    public boolean sendSessionPacket(String targetServer, SessionPacket sendingPacket) {
        // Generic send: the caller's opcode is kept and used to compute both error forms. An
        // IOException is logged with the opcode and ends as false.
        if (isAlive(targetServer)) {
            try {
                // Readdressing is done inside the try so that it happens only once the target is
                // known to be alive.
                if (sendingPacket.getTargetName().equals(serverName)) {
                    sendingPacket.setTargetName(targetServer);
                }
                SessionPacket receivePacket = sendPacket(targetServer, sendingPacket);
                if (receivePacket == null) {
                    return false;
                }
                // A reply counts as an error when its opcode is the request opcode plus ERROR_REPLY
                // or plus 3. Any other reply counts as success.
                if (receivePacket.getOpcode() == sendingPacket.getOpcode() + ERROR_REPLY
                        || receivePacket.getOpcode() == sendingPacket.getOpcode() + 3) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL,
                                JeusMessage_Session_Distributed.ReceiveErrorPacket_3188,
                                new String[]{serverName, backupServerName});
                    }
                    return false;
                }
                return true;
            } catch (IOException ioe) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.SendingSessionPacketFailed_2195_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.SendingSessionPacketFailed_2195_LEVEL,
                            JeusMessage_Session_Distributed.SendingSessionPacketFailed_2195,
                            new String[]{serverName, targetServer, String.valueOf(sendingPacket.getOpcode())}, ioe);
                }
            }
        }
        return false;
    }

    /**
     * @return whether the backup server is alive and, when checking a session manager, has it
     */
    public boolean checkingBackup(String managerName, boolean isDumpBackup) {
        // Example: with managerName equal to the cluster name or this server's name, only the
        // backup's liveness is returned. Any other name sends CHECK_MANAGER and requires a
        // non-error reply.
        String backupServerName = getBackupServerName();
        // return true in cluster check mode;
        if (managerName.equals(managerConfig.getClusterName()) || managerName.equals(serverName)) {
            return isAlive(backupServerName);
        }
        // it means check
        if (isAlive(backupServerName)) {
            SessionPacket receivePacket;
            // CHECK_MANAGER asks the backup whether the named manager exists there.
            SessionPacket sendingPacket = SessionPacket.makeSessionPacket(CHECK_MANAGER, managerName);
            if (isDumpBackup) {
                // Without the dump-backup flag the packet goes out with whatever flag
                // makeSessionPacket sets by default.
                sendingPacket.setFlag(CHECK_MOD_DUMP_BACKUP);
            }

            try {
                receivePacket = sendPacket(backupServerName, sendingPacket);
            } catch (IOException e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115_LEVEL,
                            JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115,
                            new String[]{serverName, managerName, backupServerName});
                }
                // A failed send is logged and reported as false, the same as an error reply.
                return false;
            }

            if (receivePacket == null) {
                return false;
            }
            if (receivePacket.getOpcode() == CHECK_MANAGER + ERROR_REPLY) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115_LEVEL,
                            JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115,
                            new String[]{serverName, managerName, backupServerName});
                }
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Same as checkingBackup but for any target and with the caller's mode always set as the flag.
     * A dead target, no reply, an error reply or an IOException all give false.
     */
    public boolean checkingServer(String targetServerName, String managerName, int checkingMode) {
        // return true in cluster check mode;
        if (managerName.equals(managerConfig.getClusterName()) || managerName.equals(serverName)) {
            // A cluster-wide or server-named check needs no packet, only SCF liveness of the
            // target.
            return isAlive(targetServerName);
        }
        // it means check
        if (isAlive(targetServerName)) {
            SessionPacket sendingPacket = SessionPacket.makeSessionPacket(CHECK_MANAGER, managerName);
            sendingPacket.setFlag(checkingMode);

            try {
                SessionPacket receivePacket = sendPacket(targetServerName, sendingPacket);
                // A null reply and an error reply both count as "not alive". Every false path
                // logs the same message.
                if (receivePacket != null && receivePacket.getOpcode() != CHECK_MANAGER + ERROR_REPLY) {
                    return true;
                }
                if (logger.isLoggable(JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115_LEVEL,
                            JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115,
                            new String[]{serverName, managerName, backupServerName});
                }
                return false;
            } catch (IOException ioe) {
                // The catch does not return, so an IOException is logged here with its cause and
                // then once more by the final log below.
                if (logger.isLoggable(JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115_LEVEL,
                            JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115,
                            new String[]{serverName, managerName, backupServerName}, ioe);
                }
            }
        }

        if (logger.isLoggable(JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115_LEVEL,
                    JeusMessage_Session_Distributed.SessionManagerIsNotAlive_3115,
                    new String[]{serverName, managerName, backupServerName});
        }
        return false;
    }


    /**
     * Reads the cached backupServerName, which stays null until the first successful
     * makeBackupTable, so isAlive gives false before that.
     */
    public boolean isBackupAlive() {
        if (transceiver == null) {
            return false;
        }
        return isAlive(backupServerName);
    }

    /**
     * Sends the caller's packet without readdressing it or changing its opcode; the error check
     * expects a REMOVE_SESSION request. A send failure is logged with internalId and gives false.
     */
    public boolean removeSession(String target, SessionPacket sendPacket, String internalId) {
        if (isAlive(target)) {
            try {
                // The session is logged before and after the send, so a hang can be placed between
                // the two messages.
                if (logger.isLoggable(JeusMessage_Session_Distributed.RemoveSessionSending_1311_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.RemoveSessionSending_1311_LEVEL,
                            JeusMessage_Session_Distributed.RemoveSessionSending_1311, new Object[]{target, internalId});
                }
                SessionPacket receivePacket = sendPacket(target, sendPacket);
                if (logger.isLoggable(JeusMessage_Session_Distributed.RemoveSessionSent_1312_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.RemoveSessionSent_1312_LEVEL,
                            JeusMessage_Session_Distributed.RemoveSessionSent_1312, new Object[]{target, internalId});
                }
                if (receivePacket == null) {
                    return false;
                }
                if (receivePacket.getOpcode() == REMOVE_SESSION + ERROR_REPLY) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL,
                                JeusMessage_Session_Distributed.ReceiveErrorPacket_3188,
                                new String[]{serverName, backupServerName});
                    }
                    return false;
                }
                return true;
            } catch (IOException ioe) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.RemoveSessionFailed_1382_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.RemoveSessionFailed_1382_LEVEL,
                            JeusMessage_Session_Distributed.RemoveSessionFailed_1382, new String[]{target, internalId},
                            ioe);
                }
                return false;
            }
        }
        return false;
    }


    /**
     * Returns an int rather than a boolean: 1 when the target accepted the fail-back sessions, 0
     * for a dead target, a send failure or any error reply.
     */
    public int sendFailBackupSessions(String targetServer, SessionPacket sendPacket) {
        if (isAlive(targetServer)) {
            try {
                // Readdressed the same way as the other senders when the packet names this server.
                if (sendPacket.getTargetName().equals(serverName)) {
                    sendPacket.setTargetName(targetServer);
                }
                SessionPacket receivePacket = sendPacket(targetServer, sendPacket);

                // Both error forms from sendSessionPacket apply here: 264 is FAIL_BACK_SESSIONS + 3. A
                // null reply is treated the same way. The result is 1 for accepted and 0 otherwise.
                if (receivePacket == null || receivePacket.getOpcode() == FAIL_BACK_SESSIONS + ERROR_REPLY
                        || receivePacket.getOpcode() == 264) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL,
                                JeusMessage_Session_Distributed.ReceiveErrorPacket_3188,
                                new String[]{serverName, targetServer});
                    }
                    return 0;
                }
                return 1;
            } catch (IOException ioe) {
                // An IOException is logged without its cause and gives 0.
                if (logger.isLoggable(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL,
                            JeusMessage_Session_Distributed.ReceiveErrorPacket_3188,
                            new String[]{serverName, targetServer});
                }
                return 0;
            }
        }
        return 0;
    }


    /**
     * Returns the raw reply with no opcode check, so an error reply reaches the caller, who must
     * read the opcode. Null covers a dead target, no reply or a send failure.
     */
    public SessionPacket getRemoteSession(String managerName, String targetServer, SessionPacket sendPacket, String internalId) {
        if (isAlive(targetServer)) {
            try {
                SessionPacket receivePacket = sendPacket(targetServer, sendPacket);
                if (receivePacket == null) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.FailToFindSession_1381_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.FailToFindSession_1381_LEVEL,
                                JeusMessage_Session_Distributed.FailToFindSession_1381,
                                new String[]{managerName, targetServer, internalId});
                    }
                    return null;
                }
                return receivePacket;
            } catch (IOException ioe) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.FailToFindSession_1381_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.FailToFindSession_1381_LEVEL,
                            JeusMessage_Session_Distributed.FailToFindSession_1381,
                            new String[]{managerName, targetServer, internalId}, ioe);
                }
            }
        }
        return null;
    }

    /**
     * Used for login-manager targets; it asks the domain SCF rather than the share-scope one. Null
     * or empty names are never alive, and this server's own name always is.
     */
    private boolean isAliveInDomain(String target) {
        if (target == null || target.isEmpty()) {
            return false;
        }

        // the local server is always alive
        if (target.equals(serverName)) {
            return true;
        }

        // otherwise check with domain SCF.
        SCFContext scfContext = managerConfig.getDomainSCF();
        // Without a domain SCF no remote server counts as alive.
        if (scfContext != null) {
            return scfContext.getCurrentAliveMemberNames().contains(target);
        }

        return false;
    }

    /**
     * Liveness in the share scope. Before doStart both serverName and scfContext are null, so
     * every name gives false.
     */
    private boolean isAlive(String target) {
        if (target == null || target.isEmpty()) {
            return false;
        }

        // the local server is always alive
        if (target.equals(serverName)) {
            return true;
        }

        // otherwise check with SCF.
        return scfContext != null && scfContext.getCurrentAliveMemberNames().contains(target);
    }


    /**
     * The version is read before taking the lock. A rebuild in between, by this call or by a
     * callback that held the lock first, still shows up as a change.
     */
    public void onSessionManagerReady(String joinServer) {
        int tableVersion = dynamicBackupTable.getBackupTableVersion();
        synchronized (dynamicBackupTable) {
            // first : Copy Original BackupTable Information : Check if need fail Back
            String beforeBackup = getBackupServerName();
            // Must run before makeBackupTable, because it asks the old table whether this server
            // was listed as a backup of the joining server.
            boolean needFailBack = checkingFailBackup(joinServer);

            makeBackupTable();

            // if table version is same, check if target is in any state.
            int afterTableVersion = dynamicBackupTable.getBackupTableVersion();
            // An unchanged table still needs handling when the joining server is this server's
            // backup or was reported failed, since it may have restarted without its data. Any
            // other rejoin returns here.
            if (tableVersion == afterTableVersion) {
                if (joinServer.equals(backupServerName) || failedChecker.contains(joinServer)) {
                    // if my side failed before .. if backup table is same, connect, clear.. force
                    if (logger.isLoggable(JeusMessage_Session_Distributed.ServerIsFailedBefore_1318_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.ServerIsFailedBefore_1318_LEVEL,
                                JeusMessage_Session_Distributed.ServerIsFailedBefore_1318, joinServer);
                    }
                } else {
                    return;
                }
            }

            // 1-1 check need dumpBackup
            dumpBackupAvailable = (backupServerName != null && (!backupServerName.equals(beforeBackup) || backupServerName.equals(joinServer)));
            // 1-2 check Need failBack and do it.
            if (needFailBack) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.FailBackStart_3514_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.FailBackStart_3514_LEVEL,
                            JeusMessage_Session_Distributed.FailBackStart_3514,
                            new String[]{managerConfig.getSessionManagerName(), joinServer});
                }

                // Fail-back happens before connectToBackup, so sessions are returned to the
                // joining server before any dump to the backup.
                failBack(joinServer);
            }

            // 2. transceiver
            connectToBackup(true);

            // 3. update failedChecker
            if (!failedChecker.isEmpty()) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.ClearFailedServerSet_1319_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.ClearFailedServerSet_1319_LEVEL,
                            JeusMessage_Session_Distributed.ClearFailedServerSet_1319, failedChecker.toString());
                }
                // Cleared only after the forced-handling check above has read it.
                failedChecker.clear();
            }

            // 4. clear backup
            clearServerBackup();

            // 5. check if server is available backup target of login manager
            checkLoginManager(joinServer);
        }
    }


    /**
     * The parameter shadows the serverName field and holds the joining server, not this one. With
     * no login manager registered under the cluster name, nothing happens.
     */
    private void checkLoginManager(String serverName) {
        JeusLoginManager loginManager = (JeusLoginManager) transceiver.getLoginManager(managerConfig.getClusterName());
        if (loginManager == null) {
            return;
        }
        loginManager.checkBackupConnection(serverName);
    }

    /**
     * A reconnect runs the same path as a join, including the version check and the failed-server
     * handling.
     */
    public void onSessionManagerReconnect(String serverName) {
        onSessionManagerReady(serverName);
    }


    /**
     * Unlike the fail path, only the UPGRADE strategy acts on a stop; HANOVER sessions are not
     * handed over here.
     */
    public void onSessionManagerLeftByStop(String stoppedServerName) {
        int tableVersion = dynamicBackupTable.getBackupTableVersion();
        synchronized (dynamicBackupTable) {
            // Read from the old table, before makeBackupTable replaces it, to learn whether this
            // server backed up the stopped one.
            String backupServerOfStoppedServer = getBackupServer(stoppedServerName);
            String beforeMyBackup = getBackupServerName();

            if (serverName.equals(backupServerOfStoppedServer) &&
                    managerConfig.getFailOverStrategy() == DistributedSessionManagerConfig.FAIL_OVER_TYPE.UPGRADE) {
                distributedWebSessionManager.upgradeBackupSession(stoppedServerName);
            }

            makeBackupTable();

            int afterTableVersion = dynamicBackupTable.getBackupTableVersion();
            // Any upgrade above has already happened; an unchanged table skips only the dump, the
            // failed-set clearing and the backup clearing.
            if (tableVersion == afterTableVersion) {
                // NO update Backup Table
                return;
            }

            // 1. Check Need Dump Backup
            dumpBackupAvailable = (backupServerName != null && (!backupServerName.equals(beforeMyBackup) || backupServerName.equals(stoppedServerName)));

            // 2. Transceiver
            connectToBackup(true);

            if (!failedChecker.isEmpty()) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.ClearFailedServerSet_1319_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.ClearFailedServerSet_1319_LEVEL,
                            JeusMessage_Session_Distributed.ClearFailedServerSet_1319, failedChecker.toString());
                }
                failedChecker.clear();
            }

            clearServerBackup();
        }
    }

    /**
     * Failover applies only when the old table lists this server as the failed server's backup.
     * HANOVER hands sessions over, UPGRADE promotes backup copies, and any other strategy does
     * nothing.
     */
    public void onSessionManagerLeftByFail(String failedServerName) {
        int tableVersion = dynamicBackupTable.getBackupTableVersion();
        synchronized (dynamicBackupTable) {
            // 1. FailOver Session
            String backupServerOfFailedServer = getBackupServer(failedServerName);
            String beforeMyBackup = getBackupServerName();

            if (serverName.equals(backupServerOfFailedServer)) {
                if (managerConfig.getFailOverStrategy() == DistributedSessionManagerConfig.FAIL_OVER_TYPE.HANOVER) {
                    distributedWebSessionManager.handoverSession(failedServerName);
                } else if (managerConfig.getFailOverStrategy() == DistributedSessionManagerConfig.FAIL_OVER_TYPE.UPGRADE) {
                    distributedWebSessionManager.upgradeBackupSession(failedServerName);
                }
            }

            // 2. remake BackupTable
            makeBackupTable();

            int afterTableVersion = dynamicBackupTable.getBackupTableVersion();
            // An unchanged table leaves the failed-server set and local backup data as they are.
            if (tableVersion == afterTableVersion) {
                // NO update Backup Table
                return;
            }

            // 3.1 Need Dump Backup
            dumpBackupAvailable = (backupServerName != null && (!backupServerName.equals(beforeMyBackup) || backupServerName.equals(failedServerName)));

            // 3.2 Transceiver
            connectToBackup(true);
            // Cleared only after a table change, the same as in the stop and ready paths.
            if (!failedChecker.isEmpty()) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.ClearFailedServerSet_1319_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.ClearFailedServerSet_1319_LEVEL,
                            JeusMessage_Session_Distributed.ClearFailedServerSet_1319, failedChecker.toString());
                }
                failedChecker.clear();
            }

            // 5. clear backup
            clearServerBackup();
        }
    }

    /**
     * Example: when the table lists "B" and "C" as backups of the joining "A" and this server is
     * "C", the result is true. A null iterator or no match gives false.
     */
    private boolean checkingFailBackup(String joinServerName) {
        Iterator<String> serverIterator = dynamicBackupTable.getBackupServerIterator(joinServerName);
        if (serverIterator == null) {
            return false;
        }
        while (serverIterator.hasNext()) {
            String targetServer = serverIterator.next();
            if (targetServer.equals(serverName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Passed straight through from the transceiver.
     */
    public Map getConnectionStatus() {
        return transceiver.getConnectionStatus();
    }

    public long getConnectionCount() {
        return transceiver.getConnectionCount();
    }

    /**
     * The parameter shadows the field. The result is null before doStart, otherwise whatever the
     * table records for that server.
     */
    public String getBackupServer(String serverName) {
        if (scfContext == null) {
            return null;
        }
        return dynamicBackupTable.getBackupServer(serverName);
    }

    /**
     * Null before doStart; otherwise the table's own short text form.
     */
    public String getBackupTableInfo() {
        if (scfContext == null) {
            return null;
        }
        return dynamicBackupTable.printSimpleTable();
    }

    /**
     * Builds a name and host list for every alive member except the excluded admin server and
     * hands it to the table. A missing member info or any Throwable leaves the table and
     * backupServerName unchanged, and callers then see an unchanged version.
     */
    private void makeBackupTable() {
        if (scfContext == null) {
            return;
        }

        //Retrieve the list of current alive servers
        List<String> servers = new ArrayList<>(scfContext.getCurrentAliveMemberNames());

        if (managerConfig.excludeDasInCluster()) {
            servers.remove(getAdminServerName());
        }

        //Generate the Location Information for Each Server
        List<ServerLocationInfo> serverRoutingInfoList = new ArrayList<>();
        try {
            // The loop variable shadows the serverName field; inside the loop it names each
            // member, not this server.
            for (String serverName : servers) {
                MemberInfo currentMemberInfo = scfContext.getCurrentMemberInfo(serverName);
                if (currentMemberInfo != null) {
                    SocketID socketId = currentMemberInfo.getAddress();
                    if (socketId != null) {
                        serverRoutingInfoList.add(new ServerLocationInfo(serverName, socketId.getHost()));
                    } else {
                        String hostName = getTargetHost(serverName);
                        if (hostName != null) {
                            serverRoutingInfoList.add(new ServerLocationInfo(serverName, hostName));
                        }
                    }
                } else {
                    // A member that is listed as alive but has no info aborts the whole rebuild,
                    // so the table never sees a partial membership.
                    return;
                }
            }
        } catch (Throwable t) {
            return;
        }

        String result = dynamicBackupTable.makeBackupTable(serverRoutingInfoList);
        // A non-null result is a text the table produced during the rebuild, logged at INFO.
        if (result != null) {
            if (logger.isLoggable(Level.INFO)) {
                logger.info(result);
            }
        }

        // Runs only after a completed rebuild and uses the field serverName, since the loop's
        // shadowing has ended.
        backupServerName = dynamicBackupTable.getBackupServer(serverName);
    }

    /**
     * Tries the configured socket address first. If configuration throws IllegalStateException, it
     * falls back to the node map cached by SessionSCFService, and gives null when neither knows
     * the server.
     */
    private String getTargetHost(String target) {
        try {
            InetSocketAddress address = managerConfig.getServerINetSocketAddress(target);
            if (address == null) {
                return null;
            }
            return address.getHostName();
        } catch (IllegalStateException e) {
            // fall back to the locally cached node address map
            SocketID socketID = SessionSCFService.NODE_INFO_MAP.get(target);
            if (socketID != null) {
                return socketID.getHost();
            }
            return null;
        }
    }

    /**
     * Every call in this class passes true, so dumpBackupAvailable decides in practice. A missing
     * or dead backup or a missing transceiver skips the dump.
     */
    private void connectToBackup(boolean needDumpBackup) {
        if (backupServerName == null) {
            return;
        }
        if (!isAlive(backupServerName)) {
            return;
        }

        if (transceiver == null) {
            return;
        }

        if (needDumpBackup && dumpBackupAvailable) {
            // The dump runs only when the transceiver reports a usable connection to the backup.
            if (transceiver.checkAndConnectToTarget(backupServerName)) {
                // dumpBackup
                dumpBackup(distributedWebSessionManager);
            }
        }
    }

    /**
     * The cast throws ClassCastException for managers that are not distributed ones. The last
     * manager registered becomes the one used for failover, fail-back, dumps and backup clearing.
     */
    public void registerSessionManager(JeusWebSessionManager manager) {
        if (manager == null) {
            return;
        }
        this.distributedWebSessionManager = (JeusDistributedWebSessionManager) manager;
        transceiver.registerSessionManager(manager.getName(), manager);
    }

    /**
     * Managers with no name are ignored. The distributedWebSessionManager field keeps its
     * reference after unregistering.
     */
    public void unRegisterSessionManager(JeusWebSessionManager manager) {
        if (manager == null || manager.getName() == null || manager.getName().isEmpty()) {
            return;
        }
        transceiver.unRegisterSessionManager(manager.getName());
    }

    /**
     * A null target or transceiver becomes an IOException, so the callers' IOException handlers
     * also cover these cases.
     */
    private SessionPacket sendPacket(String target, SessionPacket sendingPacket) throws IOException {
        if (target == null || transceiver == null) {
            throw new IOException(
                    ErrorMsgManager.getLocalizedString(JeusMessage_Session_Distributed.RemoteEngineAlreadyDestroyed_1508));
        }
        return transceiver.sendPacket(target, sendingPacket);
    }

    private String getAdminServerName() {
        // Taken from the current server context, so it reflects the domain this server runs in.
        return JeusEnvironment.currentServerContext().getDomainAdminServerName();
    }

    /**
     * Returns the SCF's set itself, not a copy, and null before doStart.
     */
    public Set<String> getAllCurrentServers() {
        if (scfContext != null)
            return scfContext.getCurrentAliveMemberNames();
        return null;
    }

    /**
     * Looks up the table on every call rather than reading the cached field, so it reflects a
     * rebuild at once.
     */
    public String getBackupServerName() {
        return dynamicBackupTable.getBackupServer(serverName);
    }

    /**
     * Casts again, so the manager passed in must be a distributed session manager.
     */
    private void dumpBackup(JeusWebSessionManager manager) {
        ((JeusDistributedWebSessionManager) manager).dumpBackup();
    }

    /**
     * Sends the caller's packet unchanged; only DUMP_BACKUP plus ERROR_REPLY counts as an error,
     * and any other reply is success.
     */
    public boolean requestDumpBackup(String targetServer, SessionPacket sendPacket) {
        if (!isAlive(targetServer)) {
            return false;
        }
        try {
            SessionPacket receivePacket = sendPacket(targetServer, sendPacket);
            if (receivePacket == null) {
                return false;
            }
            if (receivePacket.getOpcode() == DUMP_BACKUP + ERROR_REPLY) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.RequestDumpBackupFailed_3184_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.RequestDumpBackupFailed_3184_LEVEL,
                            JeusMessage_Session_Distributed.RequestDumpBackupFailed_3184,
                            new String[]{serverName, targetServer});
                }
                return false;
            }
            return true;
        } catch (IOException ioe) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.RequestDumpBackupFailed_3184_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.RequestDumpBackupFailed_3184_LEVEL,
                        JeusMessage_Session_Distributed.RequestDumpBackupFailed_3184,
                        new String[]{serverName, targetServer}, ioe);
            }
            return false;
        }
    }

    /**
     * Same pattern as requestDumpBackup, with FAIL_BACK_REQUEST plus ERROR_REPLY as the only error
     * opcode.
     */
    public boolean requestFailBack(String targetServer, SessionPacket sendPacket) {
        if (!isAlive(targetServer)) {
            return false;
        }

        try {
            SessionPacket receivePacket = sendPacket(targetServer, sendPacket);
            if (receivePacket == null) {
                return false;
            }

            if (receivePacket.getOpcode() == FAIL_BACK_REQUEST + ERROR_REPLY) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.RequestFailBackFailed_3571_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.RequestFailBackFailed_3571_LEVEL,
                            JeusMessage_Session_Distributed.RequestFailBackFailed_3571,
                            new String[]{serverName, targetServer});
                }
                return false;
            }
            return true;
        } catch (IOException ioe) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.RequestFailBackFailed_3571_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.RequestFailBackFailed_3571_LEVEL,
                        JeusMessage_Session_Distributed.RequestFailBackFailed_3571,
                        new String[]{serverName, targetServer}, ioe);
            }
            return false;
        }
    }

    /************************************************* Login Manager area Start *************************************************/
    public boolean requestLogin(LoginInformation information) {
        // With no primary or secondary configured, login checks are turned off and every request
        // is refused.
        if (!availableLoginManager()) {
            return false;
        }

        // Blocks while a takeover is choosing a new login-manager server, so the target read next
        // is the result of that takeover.
        checkAndWaitTakeOver();
        // Read once into a local variable, so a concurrent takeover cannot change the target
        // between the local check and the send.
        String targetServer = currentLoginManagerServer;
        if (targetServer == null) {
            return false;
        }

        String clusterName = managerConfig.getClusterName();

        if (isLocal(targetServer)) {
            // When this server holds the login manager, the call goes to it directly with no
            // packet.
            JeusLoginManager loginManager = getLoginManager(clusterName);
            if (loginManager == null) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.FinSessionManagerFailed_4172_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.FinSessionManagerFailed_4172_LEVEL,
                            JeusMessage_Session_Distributed.FinSessionManagerFailed_4172);
                }
                return false;
            }
            return loginManager.login(information);
        }

        // The login information is serialized into the packet before the liveness check, so the
        // packet is built even when the target turns out to be down.
        SessionPacket sendPacket = SessionPacket.makeSessionPacket(LOGIN, clusterName, information.writeInformation());
        // Liveness is checked in the domain SCF, because the login-manager server may not belong
        // to this share scope.
        if (!isAliveInDomain(targetServer)) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLoginTryFailed_4173_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.RequestLoginTryFailed_4173_LEVEL,
                        JeusMessage_Session_Distributed.RequestLoginTryFailed_4173,
                        new String[]{information.getUserId(), targetServer});
            }
            return false;
        }

        try {
            SessionPacket receivePacket = sendPacket(targetServer, sendPacket);
            if (receivePacket == null) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLoginTryFailed_4173_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.RequestLoginTryFailed_4173_LEVEL,
                            JeusMessage_Session_Distributed.RequestLoginTryFailed_4173,
                            new String[]{information.getUserId(), targetServer});
                }
                return false;
            }
            // Only LOGIN plus REPLY means the login was accepted; an error reply or any other
            // opcode gives false.
            return receivePacket.getOpcode() == LOGIN + REPLY;
        } catch (IOException ioe) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLoginTryFailed_4173_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.RequestLoginTryFailed_4173_LEVEL,
                        JeusMessage_Session_Distributed.RequestLoginTryFailed_4173,
                        new String[]{information.getUserId(), targetServer});
            }
            return false;
        }
    }

    /**
     * Follows the same path as requestLogin. The serialized information is set with
     * setContentsList rather than passed to makeSessionPacket.
     */
    public boolean requestLogout(LoginInformation loginInformation) {
        if (!availableLoginManager()) {
            return false;
        }

        checkAndWaitTakeOver();
        String targetServer = currentLoginManagerServer;

        if (targetServer == null) {
            return false;
        }

        String clusterName = managerConfig.getClusterName();
        if (isLocal(targetServer)) {
            JeusLoginManager loginManager = getLoginManager(managerConfig.getClusterName());
            // A local login-manager server with no registered login manager gives false, without
            // the log message that requestLogin writes.
            if (loginManager == null) {
                return false;
            }
            return loginManager.logout(loginInformation);
        }

        SessionPacket sendPacket = SessionPacket.makeSessionPacket(LOGOUT, clusterName);
        sendPacket.setContentsList(loginInformation.writeInformation());

        if (!isAliveInDomain(targetServer)) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176_LEVEL,
                        JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176,
                        new String[]{loginInformation.getUserId(), targetServer});
            }
            return false;
        }

        try {
            SessionPacket receivePacket = sendPacket(targetServer, sendPacket);
            if (receivePacket == null) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176_LEVEL,
                            JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176,
                            new String[]{loginInformation.getUserId(), targetServer});
                }
                return false;
            }
            // Only LOGOUT plus REPLY counts as success.
            return receivePacket.getOpcode() == LOGOUT + REPLY;
        } catch (IOException ioe) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176_LEVEL,
                        JeusMessage_Session_Distributed.RequestLogoutTryFailed_4176,
                        new String[]{loginInformation.getUserId(), targetServer});
            }
            return false;
        }
    }

    /**
     * Returns the session id the login manager holds for the user in the given scope, or null when
     * disabled, during a failed takeover, on a dead target, on a failed send or on any non-reply
     * opcode.
     */
    public String requestLoginSessionId(String scope, String userId) {
        if (!availableLoginManager()) {
            return null;
        }

        checkAndWaitTakeOver();
        String targetServer = currentLoginManagerServer;

        if (targetServer == null) {
            return null;
        }

        String clusterName = managerConfig.getClusterName();
        if (isLocal(targetServer)) {
            JeusLoginManager loginManager = getLoginManager(managerConfig.getClusterName());
            if (loginManager == null) {
                return null;
            }
            return loginManager.getSessionId(scope, userId);
        }

        SessionPacket sendPacket = SessionPacket.makeSessionPacket(LOGIN_SESSION_ID, clusterName);
        // Example: scope "web" and user "u1" become the payload "web,u1", encoded with the
        // platform default charset.
        String message = scope + "," + userId;
        sendPacket.setContentsList(new ByteArray(message.getBytes()));
        if (!isAliveInDomain(targetServer)) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175_LEVEL,
                        JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175, new String[]{userId, targetServer});
            }
            return null;
        }

        try {
            SessionPacket receivePacket = sendPacket(targetServer, sendPacket);
            if (receivePacket == null) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175_LEVEL,
                            JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175,
                            new String[]{userId, targetServer});
                }

                return null;
            }
            // Any other reply gives null, the same as an unknown user.
            if (receivePacket.getOpcode() != LOGIN_SESSION_ID + REPLY) {
                return null;
            }
            // The reply body is decoded with the platform default charset, the same charset used
            // to encode the request.
            return new String(receivePacket.getContent().getArray());
        } catch (IOException ioe) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175_LEVEL,
                        JeusMessage_Session_Distributed.RequestLoginNameTryFailed_4175,
                        new String[]{userId, targetServer});
            }
            return null;
        }
    }

    /**
     * Compares with this server's SCF name, so it depends on doStart having set serverName.
     */
    private boolean isLocal(String targetServer) {
        return serverName.equals(targetServer);
    }

    /**
     * Looks the login manager up by name in the transceiver's registry and casts the result.
     */
    private JeusLoginManager getLoginManager(String sessionManagerName) {
        return (JeusLoginManager) transceiver.getLoginManager(sessionManagerName);
    }

    /**
     * The first unlocked check keeps the common case free of locking. The check under the lock
     * catches a leader that cleared the name before this thread got the monitor, so a notifyAll
     * already sent is not waited for.
     */
    private void checkAndWaitTakeOver() {
        if (takeOverLeaderThreadName == null)
            return;

        synchronized (takeOverWaitingLock) {
            if (takeOverLeaderThreadName == null)
                return;

            try {
                // Waits for a single notifyAll and then returns. An interrupt also ends the wait,
                // and the caller goes on with whatever target is set.
                takeOverWaitingLock.wait();
            } catch (InterruptedException ie) {
            }
        }
    }

    private boolean availableLoginManager() {
        return availableLoginManager;
    }
/************************************************* Login Manager area End *************************************************/

    private void failBack(String targetServerName) {
        // Delegates to the registered manager, which must exist by the time a fail-back is needed.
        distributedWebSessionManager.failBack(targetServerName);
    }

    private void clearServerBackup() {
        // Membership callbacks can arrive before any manager is registered, so the call is skipped
        // while none is.
        if (distributedWebSessionManager != null) {
            distributedWebSessionManager.clearBackup();
        }
    }

    public void handleMessageFromSCF(String message, String scope, String parameter) {
        // Parsing happens before the try, so a non-numeric message throws NumberFormatException to
        // the SCF caller instead of being logged below.
        int messageCode = Integer.valueOf(message);
        try {
            switch (messageCode) {
                case 4097: {
                    if (distributedWebSessionManager != null) {
                        // The parameter from the SCF message is passed through to the manager,
                        // which is skipped when none is registered.
                        distributedWebSessionManager.destroyByGMSNotify(parameter);
                    }
                    break;
                }

                default:
                    // Every other code is logged as invalid and otherwise ignored.
                    if (logger.isLoggable(JeusMessage_Session_Distributed.ScfMessageInvalidCode_3580_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.ScfMessageInvalidCode_3580_LEVEL,
                                JeusMessage_Session_Distributed.ScfMessageInvalidCode_3580, message);
                    }
                    break;
            }
        } catch (Exception e) {
            // Failures while handling a known code are logged with the exception and not rethrown
            // to the SCF.
            if (logger.isLoggable(JeusMessage_Session_Distributed.ScfMessageHandleFailed_3581_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.ScfMessageHandleFailed_3581_LEVEL,
                        JeusMessage_Session_Distributed.ScfMessageHandleFailed_3581, message, e);
            }
        }
    }

/* TakeOver Area */

    public void takeOver(boolean isMonitoring) {
        // Several threads may call this; the first becomes the leader and the others wait for it.

        while (true) {
            // The leader is picked by thread name, under the lock so only one thread sets it. Two
            // threads with the same name would both run doTakeOver.
            synchronized (takeOverWaitingLock) {
                if (takeOverLeaderThreadName == null) {
                    takeOverLeaderThreadName = Thread.currentThread().getName();
                }
            }

            // The name check runs outside the lock, and that is enough because only the thread
            // that set the name can match it.
            if (Thread.currentThread().getName().equals(takeOverLeaderThreadName)) {
                try {
                    doTakeOver(isMonitoring);
                } finally {
                    // Cleared before notifyAll, so every woken thread, and checkAndWaitTakeOver,
                    // sees that no takeover is running.
                    takeOverLeaderThreadName = null;
                    synchronized (takeOverWaitingLock) {
                        takeOverWaitingLock.notifyAll();
                    }
                }
                return;
            } else {
                // waiting until the leader finishes
                synchronized (takeOverWaitingLock) {
                    if (takeOverLeaderThreadName == null) {
                        // the leader already finished, so try to become the leader
                        continue;
                    }
                    try {
                        takeOverWaitingLock.wait();
                    } catch (InterruptedException ie) {
                        // ignored
                    }
                }
                // A waiter returns after one wakeup, including one caused by an interrupt, and
                // does not check the outcome of the takeover.
                return;
            }
        }
    }

    /**
     * A monitoring takeover keeps the primary while it is current and otherwise retries it. A
     * stop-triggered takeover alternates between primary and secondary. The chosen candidate
     * becomes current only if the domain SCF reports it alive.
     */
    private void doTakeOver(boolean monitoring) {
        if (monitoring) {
            // 1. Check if primary server is alive..
            if (currentLoginManagerServer != null) {
                // While the primary is current, the method returns whether or not the primary is
                // alive; liveness only decides whether the normal-status message is logged.
                if (currentLoginManagerServer.equals(managerConfig.getPrimaryServerName())) {
                    boolean alive = isAliveInDomain(currentLoginManagerServer);
                    //Running on Primary Node with normal status.
                    if (alive && logger.isLoggable(JeusMessage_LoginManager._45218_LEVEL)) {
                        logger.log(JeusMessage_LoginManager._45218_LEVEL, JeusMessage_LoginManager._45218, currentLoginManagerServer);
                    }

                    return;
                }
            }

            beforeTriedServer = managerConfig.getPrimaryServerName();
        } else {
            // currentLoginManagerServer can be null here

            if (currentLoginManagerServer == null) {
                // After an earlier failed switch left no current server, the last candidate is
                // used as the reference point for alternating.
                currentLoginManagerServer = beforeTriedServer;
            }

            // case of first try.
            if (currentLoginManagerServer == null) {
                beforeTriedServer = managerConfig.getPrimaryServerName();
            }
            // if current server is primary => connect to secondary
            else if (currentLoginManagerServer.equals(managerConfig.getPrimaryServerName())) {
                beforeTriedServer = managerConfig.getSecondaryServerName();
            }
            // if current server is secondary => connect to primary
            else {
                beforeTriedServer = managerConfig.getPrimaryServerName();
            }
        }

        // A null candidate, such as an unconfigured secondary, is not alive in the domain and
        // comes here as false.
        if (isAliveInDomain(beforeTriedServer)) {
            currentLoginManagerServer = beforeTriedServer;
            if (monitoring) {
                // switched because of a login manager failure
                if (logger.isLoggable(JeusMessage_LoginManager._45214_LEVEL)) {
                    logger.log(JeusMessage_LoginManager._45214_LEVEL, JeusMessage_LoginManager._45214, beforeTriedServer);
                }
            } else {
                // switched after the login manager was stopped
                if (logger.isLoggable(JeusMessage_LoginManager._45216_LEVEL)) {
                    logger.log(JeusMessage_LoginManager._45216_LEVEL, JeusMessage_LoginManager._45216, beforeTriedServer);
                }
            }
        } else {
            if (beforeTriedServer == null) {
                // With no candidate configured, the current server and its state are left
                // untouched and nothing is logged.
                return;
            }
            // the other login manager server is not alive
            if (monitoring) {
                // In monitoring mode the current server is kept even though the candidate is down,
                // so requests keep going to it.
                if (logger.isLoggable(JeusMessage_LoginManager._45215_LEVEL)) {
                    logger.log(JeusMessage_LoginManager._45215_LEVEL, JeusMessage_LoginManager._45215, beforeTriedServer);
                }
            } else {
                // After login manager destroyed..
                currentLoginManagerServer = null;

                if (logger.isLoggable(JeusMessage_LoginManager._45217_LEVEL)) {
                    logger.log(JeusMessage_LoginManager._45217_LEVEL, JeusMessage_LoginManager._45217, beforeTriedServer);
                }
            }
        }
    }

/* JeusMonitor area */

    public void addFailedServer(String failedServer) {
        failedChecker.add(failedServer);

        if (logger.isLoggable(JeusMessage_Session_Distributed.AddScfFailServer_1317_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.AddScfFailServer_1317_LEVEL,
                    JeusMessage_Session_Distributed.AddScfFailServer_1317,
                    new String[]{failedServer, failedChecker.toString()});
        }
    }


    /**
     * The answer is the transceiver's check-and-connect result for that server; with no
     * transceiver the server counts as unreachable.
     */
    public boolean isServerReachable(String server) {
        if (transceiver != null)
            return transceiver.checkAndConnectToTarget(server);

        return false;
    }
}
