/*
 * Keeps web sessions available across a cluster. Each session lives as a primary in the local
 * station and is copied to a backup server through RemoteBackupManager, while the backup station
 * holds the copies other servers send here. doStart builds the scope's remote engine and the
 * backup manager, then schedules recovery and fail-back requests. doGetSession resolves a sticky
 * id by searching this server first, then the sticky server, its earlier backups, the local backup
 * table and, under the handover strategy, a hash-chosen server and finally every server. Packets
 * from peers land in migrate, addBackupSession, addFailBackSessions and addHandoverSessions;
 * doScavenge, upgradeBackupSession, failBack and the handover methods move sessions as servers
 * fail, return or stop.
 */
package jeus.sessionmanager.servlet.impl.distributed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.descriptor.sessioncluster.SessionClusterDescriptor;
import jeus.sessionmanager.message.JeusMessage_Session_Default;
import jeus.sessionmanager.message.JeusMessage_Session_Distributed;
import jeus.sessionmanager.servlet.JeusWebSessionManager;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.network.SCAddress;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.impl.distributed.remote.DynamicRemoteWebEngine;
import jeus.sessionmanager.servlet.impl.distributed.remote.DynamicRemoteWebEngineFactory;
import jeus.sessionmanager.servlet.impl.distributed.replication.DistributedBackupList;
import jeus.sessionmanager.servlet.impl.distributed.replication.HandoverSessionWork;
import jeus.sessionmanager.servlet.impl.distributed.replication.RemoteBackupManager;
import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSession;
import jeus.sessionmanager.servlet.impl.distributed.session.MemoryReplicateSession;
import jeus.sessionmanager.servlet.impl.distributed.station.AdvancedBackupSessionStation;
import jeus.sessionmanager.servlet.impl.distributed.station.AdvancedLocalSessionStation;
import jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.logininformation.LoginInformation;
import jeus.sessionmanager.servlet.session.JeusWebSession;
import jeus.sessionmanager.servlet.session.factory.SessionFactory;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.stickyrouter.StickyRouter;
import jeus.util.ByteArray;
import jeus.util.pool.ManagedThreadPool;
import jeus.util.pool.ManagedThreadPoolFactory;
import jeus.util.pool.ScheduledExecutor;
import jeus.util.server.JeusEnvironment;
import jeus.xml.binding.jeusDD.SessionClusterConfigType;

/**
 * Distributed Session Manager
 * 클러스터링 지원시 필요한 SessionManager이다.
 * <p/>
 */
public class JeusDistributedWebSessionManager extends JeusWebSessionManager {

    // Variables
    protected DistributedSessionManagerConfig managerConfig;
    /**
     * Address of this manager, built from the config in the constructor. Its server name is
     * compared with sticky and backup server names throughout. Its manager name is written into
     * outgoing packets when the manager is not shared.
     */
    final SCAddress localId;

    /**
     * Login scope used by requestLogin and requestLogout when this manager's name equals the
     * server name; otherwise the manager name itself is the scope.
     */
    private static String SHARED_SCOPE = "domain_shared";

    // Components
    DynamicRemoteWebEngine dynamicRemoteEngine;
    /**
     * Sends primaries to the backup server. It is created in doStart after the engine it sends
     * through and set to null in doStop, which is why several callers test it for null first.
     */
    RemoteBackupManager remoteBackupManager;
    /**
     * Holds serialized copies of sessions whose primaries live on other servers, filed by the
     * owning server. It is created once in the constructor, and doStop clears it and sets it to
     * null.
     */
    private AdvancedBackupSessionStation backupStation;

    /**
     * Builds the local address, the primary station and the backup station from one config. No
     * network work happens here: the remote engine is created only in doStart.
     */
    public JeusDistributedWebSessionManager(String managerName, SessionFactory sessionFactory,
            ServletContextConfig sessionConfig, DistributedSessionManagerConfig managerConfig) {
        super(managerName, sessionFactory, sessionConfig, managerConfig);

        localId = new SCAddress(managerConfig);
        localStation = new AdvancedLocalSessionStation(sessionConfig, managerConfig);
        backupStation = new AdvancedBackupSessionStation(managerConfig);

        this.managerConfig = managerConfig;

        if (logger.isLoggable(JeusMessage_Session_Distributed.SessionRoutingInit_1102_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.SessionRoutingInit_1102_LEVEL,
                    JeusMessage_Session_Distributed.SessionRoutingInit_1102,
                    new String[] { getInfo(), localId.toString(), localId.toString() });
        }
    }

    /**
     * The parent start runs first. The engine is then created only if none is held, so a start
     * after doStop, which nulls it, gets a fresh one. The factory is keyed by the share scope, the
     * engine registers this manager before it starts, and the backup manager is built on top of
     * that engine.
     */
    protected void doStart(Object[] param) throws Throwable {
        super.doStart(param);
        String scope = managerConfig.getSessionShareScope();

        if (dynamicRemoteEngine == null) {
            dynamicRemoteEngine = DynamicRemoteWebEngineFactory.createRemoteEngine(scope, managerConfig);
            dynamicRemoteEngine.registerSessionManager(this);
            dynamicRemoteEngine.start(param);
        }

        // This must come after the engine block because the backup manager is given the engine as
        // its transport.
        if (remoteBackupManager == null) {
            remoteBackupManager = new RemoteBackupManager(localId, dynamicRemoteEngine, managerConfig);
        }

        // Once the engine's table holds this server (it joins when RUNNING, after this start): recovery
        // from each server this one backs up, fail-back from its backup server (its upgraded sessions).
        ScheduledExecutor.getInstance().schedule(new Runnable() {
            // Ends the retry chain once the manager has stopped running or doStop has released the
            // engine.
            public void run() {
                if (!isRunning() || dynamicRemoteEngine == null) {
                    return;
                }
                // A null iterator for this server's name means the engine's table does not list it
                // yet, so the same task is rescheduled every 500 ms until it does.
                if (dynamicRemoteEngine.getPreviousBackupIterator(localId.getServerName()) == null) {
                    ScheduledExecutor.getInstance().schedule(this, 500);
                    return;
                }
                // For each current server whose backup is this server, a DUMP_BACKUP request asks
                // it to resend its sessions, so the local backup table is refilled after this
                // server starts.
                for (String server : dynamicRemoteEngine.getAllCurrentServers()) {
                    if (localId.getServerName().equals(dynamicRemoteEngine.getBackupServer(server))) {
                        doRequestRecovery(getName(), server);
                    }
                }
                // When fail-back is allowed, the server that backs this one up is then asked to
                // return the sessions it took over while this server was away.
                if (allowFailBack()) {
                    doRequestFailBack(getName(), getBackupServerName());
                }
            }
        }, 500);

        // Optional settle time in seconds, taken on the starting thread after the task above is
        // scheduled. A value of 0 or less skips the pause. Example: 5 sleeps 5 × 1000 = 5000 ms.
        int waitingSecForStableClusterStatus =
                (Integer) managerConfig.getProperty("jeus.sessionmanager.cluster.stable.waiting.sec",
                                                    Integer.class);

        if (waitingSecForStableClusterStatus > 0) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.SessionManagerInitDelayStart_1103_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.SessionManagerInitDelayStart_1103_LEVEL,
                        JeusMessage_Session_Distributed.SessionManagerInitDelayStart_1103,
                        new String[] { getInfo(), String.valueOf(waitingSecForStableClusterStatus) });
            }

            try {
                // An interruption or other exception during the pause is only logged, and the
                // start goes on to its closing log.
                Thread.sleep(waitingSecForStableClusterStatus * 1000);
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.SessionManagerInitDelayException_1184_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.SessionManagerInitDelayException_1184_LEVEL,
                            JeusMessage_Session_Distributed.SessionManagerInitDelayException_1184,
                            new String[] { getInfo(), e.getMessage() });
                }
            }

            if (logger.isLoggable(JeusMessage_Session_Distributed.SessionManagerInitDelayDone_1104_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.SessionManagerInitDelayDone_1104_LEVEL,
                        JeusMessage_Session_Distributed.SessionManagerInitDelayDone_1104,
                        new String[] { getInfo(), String.valueOf(waitingSecForStableClusterStatus) });
            }
        }
    }

    /**
     * Has an empty body; any session work at stop is done in doStop through handoverSession.
     */
    protected void handleSessionsForStop() {
    }

    /**
     * Order matters. Under the handover strategy, sessions are pushed out first, while the backup
     * manager and engine still exist. Then the backup manager is destroyed, this manager is
     * unregistered, the scope's engine is destroyed, the backup station is emptied and dropped,
     * and the parent stop runs last.
     */
    protected void doStop(Object[] param) throws Throwable {
        if (managerConfig.getFailOverStrategy() == DistributedSessionManagerConfig.FAIL_OVER_TYPE.HANOVER) {
            handoverSession();
        }
        if (remoteBackupManager != null) {
            remoteBackupManager.destroy();
            remoteBackupManager = null;
        }
        if (dynamicRemoteEngine != null) {
            dynamicRemoteEngine.unRegisterSessionManager(this);
            String scope = managerConfig.getSessionShareScope();
            // Destroys the factory's engine for this scope only after this manager has
            // unregistered from it.
            DynamicRemoteWebEngineFactory.destroyRemoteEngine(scope);
            dynamicRemoteEngine = null;
        }
        if (backupStation != null) {
            backupStation.clear();
            backupStation = null;
        }
        super.doStop(param);
    }

    /**
     * Gives the new session the same timestamp for all three time values, plus the manager's max
     * inactive interval, and marks it as new. It is then stored as a primary under the internal id
     * given by the caller.
     */
    protected WebSession doCreateSession(ServletContextConfig sessionConfig, String sessionId) {
        JeusWebSession session = (JeusWebSession) sessionFactory.createSession(sessionConfig);
        long creationTime = System.currentTimeMillis();
        session.setSessionId(sessionId);
        session.initializeTimes(creationTime, creationTime, creationTime, getMaxInactiveInterval());
        session.setNewStatus(true);

        // NOTE:
        // Store created session to localStation.
        // clustering되지 않은 환경에서는 모든 세션들의 저장을 위해,
        // clustering된 환경에서는 primary session으로서의 저장을 위해 필요한 단계이다.
        storeSession(sessionId, session);

        // NOTE:
        // 생성된 세션에 대해 backups의 백업은 저장하지 않는다.
        // 하지만 browser까지 전달된 session이므로, request handling이 끝난때 백업될 것이다.
        return session;
    }

    /**
     * Delegates to removeSession, which clears the local primary, any local backup copy and the
     * copy on the backup server.
     */
    protected void doDestroySession(WebSession session) {
        removeSession((JeusWebSession) session);
    }

    protected WebSession doGetSession(String externalSessionId) {
        StickyRouter stickyRouter = sessionConfig.getStickyRouter();
        // The internal id is the external id without its routing part. It is the key in every
        // station and every packet.
        String internalId = stickyRouter.strip(externalSessionId);
        // The sticky server name comes from the routing part; it decides whether a local hit can
        // be trusted without asking other servers.
        String requestedServerName = stickyRouter.getStickyServerName(externalSessionId);
        // 요청이 있을 때도 stickyRouter에 대한 검사를 해서 없을 수도 있다.
        if (requestedServerName == null) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.SessionMustHaveRoutingInfo_1181_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.SessionMustHaveRoutingInfo_1181_LEVEL,
                        JeusMessage_Session_Distributed.SessionMustHaveRoutingInfo_1181,
                        new String[] { getInfo(), localId.toString(), externalSessionId });
            }
            // Without routing info the request is treated as sticky to this server, so an existing
            // local session is returned directly.
            requestedServerName = managerConfig.getServerName();
        }

        // The local lookup asks for activation. Its result is only a candidate when the sticky
        // server is elsewhere, because another server may hold a newer copy.
        JeusDistributableWebSession session, localSession = getLocalSession(internalId, true);
        JeusDistributableWebSession remoteSession;
        // The fast path needs both a local session and this server as the sticky target. A local
        // session sticky to another server still goes through the remote search and
        // selectLastSession.
        if (localSession != null && localId.getServerName().equals(requestedServerName)) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.SessionFoundLocal_1301_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.SessionFoundLocal_1301_LEVEL,
                        JeusMessage_Session_Distributed.SessionFoundLocal_1301, getInfo(), externalSessionId);
            }
            session = localSession;
        } else {
            // Remote search order, stopping at the first hit: the primary on the sticky server,
            // the backup copies on that server's earlier backup servers, the copy in this server's
            // own backup table (removed on read), and then, only under handover, the hash-chosen
            // server followed by every server.
            if (logger.isLoggable(JeusMessage_Session_Distributed.StartFindSessionFromRemote_1302_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.StartFindSessionFromRemote_1302_LEVEL,
                        JeusMessage_Session_Distributed.StartFindSessionFromRemote_1302,
                        new String[] { getInfo(), externalSessionId });
            }
            // sticky정보내의 server에 주 세션이 있는지 확인
            remoteSession = getSessionFromServer(requestedServerName, false, internalId, false);
            // The sticky server had no primary, or it is this server, for which
            // getSessionFromServer returns null without sending anything.
            if (remoteSession == null) {
                // 주 세션이 없다면
                // backup세션 확인 : sticky정보내의 server의 backup server - sticky정보내의 server의 이전 primary servers
                remoteSession = findBackupSession(requestedServerName, internalId);

                // backup세션도 없다면
                if (remoteSession == null) {
                    // 주세션 혹은 backup세션을 로컬의 backup table에서 조회
                    remoteSession = getBackupSession(internalId, true);
                    // 그래도 없다면
                    if (remoteSession == null) {
                        // Only the handover strategy spreads sessions by id hash when a server
                        // stops, so only then are the hash target and the full search tried.
                        if (managerConfig.getFailOverStrategy() ==
                            DistributedSessionManagerConfig.FAIL_OVER_TYPE.HANOVER) {
                            // 혹시 세션이 다른 서버로 핸드오버 된 것이 아닌지 조사
                            remoteSession = findHashServerSession(requestedServerName, internalId);
                            if (remoteSession == null) {
                                // 모든 서버를 대상으로 조회
                                remoteSession = fullSearchSession(internalId);
                            }
                        }
                    }
                }
            }
            if (remoteSession != null) {
                // Marking the found copy makes the next doUpdateSession send it as changed rather
                // than as access only, because it now has a new owner and backup.
                remoteSession.setNeedUpdate(true);
                if (logger.isLoggable(JeusMessage_Session_Distributed.SessionFoundRemote_1303_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.SessionFoundRemote_1303_LEVEL,
                            JeusMessage_Session_Distributed.SessionFoundRemote_1303,
                            new String[] { getInfo(), externalSessionId });
                }
            }

            // local세션과 remote세션 중 하나를 선택
            session = (JeusDistributableWebSession) selectLastSession(localSession, remoteSession);
            // selectLastSession may return the local copy, the remote copy or null. Null means
            // neither source had a usable session, and the request gets none.
            if (session == null)
                return null;

            // A remote copy wins ownership here: it is activated, stored as this server's primary,
            // and its backup-table entry is removed, so this server does not hold it twice.
            if (session == remoteSession) {
                // Set remote passivated value to true.
                session.setRemotePassivated(true);

                // activate the session
                if (localStation instanceof AdvancedLocalSessionStation) {
                    // If activation throws, the session is destroyed and the request gets no
                    // session instead of a partly loaded one.
                    try {
                        localStation.activate(session);
                    } catch (Exception e) {
                        destroy(session);
                        return null;
                    }
                }

                // Stored under the internal id, the same key the lookups above used.
                storeSession(internalId, session);
                backupStation.removeSession(internalId, false);
            } else {
                // The local copy won, so the id is taken off the backup station's fail-back list.
                backupStation.revokeFailBackList(internalId);
            }
        }
        // set config property
        if (session.getServletContextConfig() == null) {
            // Sessions rebuilt from remote bytes may arrive without a servlet context config; both
            // paths get it filled in here.
            session.setServletContextConfig(sessionConfig);
        }

        return session;
    }

    /**
     * Finds the server a handover would have chosen for this id. Current servers are sorted by
     * name so that every server computes the same order, and getSessionIdHashNum picks the index.
     * Example: {s3, s1, s2} sorts to [s1, s2, s3]; an id whose hashCode is 7 gives 7 % 3 = 1, so
     * s2 is asked. If the chosen server is the sticky server, which was already asked, null is
     * returned.
     */
    private JeusDistributableWebSession findHashServerSession(String requestedServerName, String internalId) {
        Set<String> currentServerSet = dynamicRemoteEngine.getAllCurrentServers();
        if (currentServerSet == null || currentServerSet.isEmpty()) {
            return null;
        }

        ArrayList<String> serverList = new ArrayList<String>(currentServerSet);
        Collections.sort(serverList);

        int hashNum = getSessionIdHashNum(internalId, serverList.size());

        if (hashNum >= serverList.size()) {
            return null;
        }

        // Only primaries are looked up on the chosen server, without the full-search flag.
        String targetServer = serverList.get(hashNum);
        if (targetServer.equals(requestedServerName)) {
            return null;
        }

        return getSessionFromServer(targetServer, false, internalId, false);
    }

    /**
     * Maps an id to an index from 0 to serverCount - 1 using the remainder of its String hashCode,
     * flipping a negative remainder. Example: hashCode -7 with 3 servers gives -7 % 3 = -1,
     * flipped to 1. handoverSession uses the same function, so spreading and lookup agree for the
     * same sorted list. serverCount must be positive, or the division throws ArithmeticException.
     */
    public static int getSessionIdHashNum(String internalId, int serverCount) {
        int hashNum = internalId.hashCode() % serverCount;
        if (hashNum < 0) {
            hashNum *= -1;
        }
        return hashNum;
    }

    /**
     * Sends a finished request's session to the backup server. It is skipped before start, for
     * sessions that are not distributable, and for expired ones. Backup level 2 marks a full
     * update only when getAccess() is true, level 3 marks it every time, and level 4 marks access
     * only; any other level leaves the flags as earlier code set them.
     */
    protected void doUpdateSession(WebSession session, boolean synchronousSending) throws Exception {
        if (!isStarted()) {
            return;
        }

        if (session instanceof JeusDistributableWebSession == false) {
            return;
        }

        // 만료되서 스케빈징된 세션은 백업할 필요가 없다.
        if (session.isExpired()) {
            return;
        }

        JeusDistributableWebSession distSession = (JeusDistributableWebSession) session;

        switch (managerConfig.getBackupLevelInt()) {
        case 2:
            if (distSession.getAccess()) {
                distSession.setNeedUpdate(true);
            }
            break;
        case 3:
            distSession.setNeedUpdate(true);
            break;
        case 4:
            distSession.setNeedUpdateOnlyAccess(true);
            break;
        }

        // Nothing has changed: only the access information is sent.
        if (!distSession.isNeedUpdate() && !distSession.needUpdateOnlyAccess()) {
            // The access set is cleared before the access-only flag is set. With this fallback,
            // every call reaches backupToRemote with at least one of the two flags raised.
            distSession.clearAccessSet();
            distSession.setNeedUpdateOnlyAccess(true);
        }

        remoteBackupManager.backupToRemote(distSession, false);
        // The flags are reset only after the send returns. If backupToRemote throws, the flags
        // stay set and the exception goes to the caller.
        distSession.setNeedUpdate(false);
        distSession.setGetAccess(false); // We will check the GET access from the next request.
    }

    /**
     * Asks each current server, in the set's own iteration order, with the full-search flag and
     * stops at the first hit. For this server's own name, getSessionFromServer checks the backup
     * copy on this server's backup server instead of sending to itself.
     */
    private JeusDistributableWebSession fullSearchSession(String internalId) {
        // Local에 없고, 자신의 이전 Primary, Backup서버에도 없을 때 모든 서버를 조회한다.
        JeusDistributableWebSession session = null;

        Set<String> servers = dynamicRemoteEngine.getAllCurrentServers();

        if (servers == null) {
            return null;
        }

        for (String targetServer : servers) {
            session = getSessionFromServer(targetServer, false, internalId, true);

            // 세션이 해당 서버에서 발견되면 더이상 진행하지 않는다.
            if (session != null) {
                break;
            }
        }

        return session;
    }

    /**
     * Clears every copy this manager knows of: the primary in the local station, any copy in the
     * local backup table, and the copy on this server's backup server through a REMOVE_SESSION
     * packet. A null session is ignored.
     */
    protected void removeSession(JeusWebSession session) {
        if (session == null)
            return;

        String internalId = session.getInternalId();

        // remove from primary table
        removeSession(internalId);

        // remove from the local backups
        removeBackupSession(internalId);

        // remove from the remote backups
        String backupServer = dynamicRemoteEngine.getBackupServerName();
        // destroyFromServer ignores a null or empty backup name and does nothing before start.
        destroyFromServer(backupServer, internalId);

        if (logger.isLoggable(JeusMessage_Session_Distributed.SessionWasRemoved_1314_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.SessionWasRemoved_1314_LEVEL,
                    JeusMessage_Session_Distributed.SessionWasRemoved_1314,
                    new String[] { getInfo(), session.getId() });
        }
    }

    // internal methods

    JeusDistributableWebSession getLocalSession(String internalId, boolean needActivation) {
        // needActivation is passed to the local station. doGetSession, migrate and
        // destroyByGMSNotify pass true; failBack passes false because it only checks whether the
        // id is present.
        return (JeusDistributableWebSession) localStation.getSession(internalId, needActivation);
    }

    /**
     * Makes an empty session from the factory, to be filled from replicated bytes. It returns null
     * when the factory's sessions are not distributable; getSessionFromServer and the backup
     * readers then return null.
     */
    JeusDistributableWebSession createJeusDistributableWebSessionType() {
        JeusWebSession session = (JeusWebSession) sessionFactory.createSession(sessionConfig);

        if (session instanceof JeusDistributableWebSession == false)
            return null;

        return (JeusDistributableWebSession) session;
    }

    /**
     * Fetches a session from another server with a GET_SESSION packet and rebuilds it here.
     * isBackup asks the target for its backup copy; isFullSearch marks a last-resort search.
     * Returns null for a null target, an error reply, an empty reply or a failed rebuild.
     */
    protected JeusDistributableWebSession getSessionFromServer(String targetServer, boolean isBackup, String internalId,
            boolean isFullSearch) {
        // 자기 자신에게 요청을 보내지 않도록 loopback을 막는다.
        // 한번 remote에 정보를 요청해서 없으면 더이상 요청하지 않는다.

        String myServerName = managerConfig.getServerName();
        if (targetServer == null) {
            return null;
        }

        // No packet is sent to this server itself. A backup lookup reads and removes the local
        // backup entry, a plain primary lookup returns null, and a full search turns to this
        // server's backup server.
        if (targetServer.equals(myServerName)) {
            if (isBackup) {
                return getBackupSession(internalId, true);
            } else if (!isFullSearch) {
                return null;
            } else {
                // A full search for this server's own primary asks this server's backup server for
                // its backup copy. If the backup is this server too, or unknown, the search ends
                // here rather than calling itself again.
                String backupServer = dynamicRemoteEngine.getBackupServer(targetServer);
                if (backupServer != null && !myServerName.equals(backupServer)) {
                    JeusDistributableWebSession session = getSessionFromServer(backupServer, true, internalId, true);
                    return session;
                } else {
                    return null;
                }
            }
        }

        // A shared manager addresses the packet by the target server name, and any other manager
        // by this manager's name. The id is encoded with the platform default charset, the same
        // charset readSessionId uses to decode.
        SessionPacket sendPacket = SessionPacket.makeSessionPacket(SessionNetworkConstants.GET_SESSION,
                (isSharedSessionManager() ? targetServer : localId.getSmName()),
                new ByteArray(internalId.getBytes()));
        // A plain primary lookup sends no flag.
        if (isBackup) {
            // Backup and full search are combined with bitwise OR, so the target receives both
            // flags in one packet.
            if (isFullSearch) {
                sendPacket.setFlag(SessionNetworkConstants.FLAG_BACKUP | SessionNetworkConstants.FLAG_FULL_SEARCH);
            } else {
                sendPacket.setFlag(SessionNetworkConstants.FLAG_BACKUP);
            }
        } else {
            if (isFullSearch) {
                sendPacket.setFlag(SessionNetworkConstants.FLAG_FULL_SEARCH);
            }
        }

        SessionPacket receivePacket =
                dynamicRemoteEngine.getRemoteSession(this.getName(), targetServer, sendPacket, internalId);

        if (receivePacket != null) {
            // An error reply's opcode is the request opcode plus ERROR_REPLY, the same encoding
            // migrate uses before it has started. Such a reply is only logged and ends in null.
            if (receivePacket.getOpcode() == SessionNetworkConstants.GET_SESSION + SessionNetworkConstants.ERROR_REPLY) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.ReceiveErrorPacket_3188_LEVEL,
                            JeusMessage_Session_Distributed.ReceiveErrorPacket_3188,
                            new String[] { localId.toString(), targetServer });
                }
            } else {
                List<ByteArray> contentsList = receivePacket.getContentsList();

                // An empty content list is what migrate sends when it has no session, so it means
                // not found rather than failure.
                if (contentsList == null || contentsList.isEmpty()) {
                    return null;
                }

                JeusDistributableWebSession session = createJeusDistributableWebSessionType();
                if (session != null) {
                    try {
                        // The reply's content list is turned back into a replicated session and
                        // copied into the fresh session object. Any exception is logged with the
                        // id and server and yields null.
                        MemoryReplicateSession memoryReplicateSession =
                                MemoryReplicateSession.getMemoryReplicateSession(contentsList);

                        session.initByMemoryReplicateSession(memoryReplicateSession);

                        return session;
                    } catch (Exception e) {
                        if (logger.isLoggable(JeusMessage_Session_Distributed.GetSessionFailed_1383_LEVEL)) {
                            logger.log(JeusMessage_Session_Distributed.GetSessionFailed_1383_LEVEL,
                                    JeusMessage_Session_Distributed.GetSessionFailed_1383,
                                    new String[] { localId.toString(), internalId, targetServer }, e);
                        }
                        return null;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Goes through the servers the engine lists as earlier backups of requestFrom, asking each one
     * for its backup copy, and returns the first found. A null iterator returns null at once.
     */
    private JeusDistributableWebSession findBackupSession(String requestFrom, String internalId) {
        JeusDistributableWebSession session = null;

        Iterator serverIterator = dynamicRemoteEngine.getPreviousBackupIterator(requestFrom);

        if (serverIterator == null) {
            return null;
        }

        while (serverIterator.hasNext()) {
            String targetServer = (String) serverIterator.next();
            session = getSessionFromServer(targetServer, true, internalId, false);
            if (session != null) {
                break;
            }
        }

        return session;
    }

    /**
     * Rebuilds a session from the local backup table. With remove set to true, the entry is taken
     * out so that the caller holds the only copy. Returns null before start, when there is no
     * entry, or when the factory does not make distributable sessions.
     */
    JeusDistributableWebSession getBackupSession(String internalId, boolean remove) {
        if (!isStarted()) {
            return null;
        }

        MemoryReplicateSession byteSession = backupStation.getSession(internalId, remove);
        if (byteSession == null) {
            return null;
        }

        JeusDistributableWebSession session = createJeusDistributableWebSessionType();
        if (session == null) {
            return null;
        }

        session.initByMemoryReplicateSession(byteSession);
        return session;
    }

    /**
     * Like getBackupSession, but reads the copy filed under a given server through the station's
     * passivation-aware lookup. The file-passivated mark is carried onto the rebuilt session.
     */
    private JeusDistributableWebSession getUpgradeSession(String serverName, String internalId) {
        if (!isStarted()) {
            return null;
        }

        MemoryReplicateSession byteSession = backupStation.getSessionWithPassivation(serverName, internalId);
        if (byteSession == null) {
            return null;
        }

        JeusDistributableWebSession session = createJeusDistributableWebSessionType();
        if (session == null) {
            return null;
        }

        session.initByMemoryReplicateSession(byteSession);
        if (byteSession.isFilePassivated()) {
            session.setFilePassivated(true);
        }

        return session;
    }

    // [S]Migration Logic

    public SessionPacket migrate(String internalId, SessionPacket receivePacket, boolean fromBackup,
            boolean fullSearch) {
        // Answers a peer's GET_SESSION by handing the session over and giving up this server's
        // copies. fromBackup reads and removes the backup-table entry. Otherwise the primary is
        // read, treated as missing if it fails validate, and in a full search the backup table is
        // tried next. The request packet object is reused as the reply.
        JeusDistributableWebSession session;

        // Before start, the reply carries the error opcode with error code 0; getSessionFromServer
        // logs that and returns null.
        if (!isStarted()) {
            receivePacket.setOpcode(SessionNetworkConstants.GET_SESSION + SessionNetworkConstants.ERROR_REPLY);
            receivePacket.setErrorCode(0);
            return receivePacket;
        }

        if (fromBackup) {
            session = getBackupSession(internalId, true);
        } else {
            session = getLocalSession(internalId, true);
            if (!validate(session)) {
                session = null;
            }
            // A full search falls back to the backup table, so a peer can recover a copy this
            // server holds for someone else.
            if (session == null && fullSearch) {
                session = getBackupSession(internalId, true);
            }
        }

        // NOTE:
        // If session is null, we cannot determine a request is failed or session is null.
        if (session == null) {
            // Not found is a normal REPLY with its contents reset; the requester sees an empty
            // list.
            receivePacket.setOpcode(SessionNetworkConstants.GET_SESSION + SessionNetworkConstants.REPLY);
            receivePacket.resetContents();
            return receivePacket;
        }

        // The local primary is removed before serializing. The session object is still held in
        // this method, so it can be serialized after removal. Removal errors are not passed on to
        // the requester.
        try {
            this.removeSession(internalId);
        } catch (Exception e) {
            // No exception has to send to client
        }

        // The copy on this server's backup server is also removed, because the requester becomes
        // the owner.
        String backupServer = dynamicRemoteEngine.getBackupServerName();
        destroyFromServer(backupServer, internalId);

        List<ByteArray> serializedSession = new ArrayList<ByteArray>();
        // The session is serialized into a fresh list set as the reply's contents. If
        // serialization fails, the failure is logged and the contents are reset, so the requester
        // receives an empty REPLY.
        try {
            session.serializeSessionForMigration(serializedSession);
            receivePacket.setContentsList(serializedSession);
        } catch (Exception e) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.SessionSerializeFailed_2781_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.SessionSerializeFailed_2781_LEVEL,
                        JeusMessage_Session_Distributed.SessionSerializeFailed_2781, session.getId(), e);
            }
            receivePacket.resetContents();
        }

        receivePacket.setOpcode(SessionNetworkConstants.GET_SESSION + SessionNetworkConstants.REPLY);
        return receivePacket;
    }

    /**
     * Sends a removal for internalId to targetServer; skipped when not started or when the name is
     * null or empty. FLAG_BACKUP is set when the target is this server's backup server.
     */
    void destroyFromServer(String targetServer, String internalId) {
        if (!isStarted()) {
            return;
        }

        if (targetServer == null || targetServer.isEmpty()) {
            return;
        }

        if (logger.isLoggable(JeusMessage_Session_Distributed.SessionWillRemovedFrom_1316_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.SessionWillRemovedFrom_1316_LEVEL,
                    JeusMessage_Session_Distributed.SessionWillRemovedFrom_1316,
                    new String[] { getInfo(), localId.toString(), internalId, targetServer });
        }

        // Built the same way as the GET_SESSION packet in getSessionFromServer: the address
        // depends on whether the manager is shared, and the id is default-charset bytes.
        SessionPacket sendPacket = SessionPacket.makeSessionPacket(SessionNetworkConstants.REMOVE_SESSION,
                (isSharedSessionManager() ? targetServer : localId.getSmName()),
                new ByteArray(internalId.getBytes()));
        if (targetServer.equals(dynamicRemoteEngine.getBackupServerName())) {
            sendPacket.setFlag(SessionNetworkConstants.FLAG_BACKUP);
        }

        // The engine sends the packet; this method reads no reply.
        dynamicRemoteEngine.removeSession(targetServer, sendPacket, internalId);
    }

    /**
     * Files a copy in the backup table under targetServer as its owner. Null and file-passivated
     * copies are skipped. handoverSession calls this when this server is the backup of the server
     * a session is spread to.
     */
    private void addBackupSession(String targetServer, MemoryReplicateSession session) {
        // Because we cannot determine the sticky (requested server) server value,
        // this should also put into backups regardless this server's primary config value.
        if (session == null || session.isFilePassivated()) {
            return;
        }

        backupStation.addBackupSession(targetServer, session.getInternalId(), session);
    }

    /**
     * Receives a batch from a primary server: sessionCount entries serialized in the list, filed
     * under targetServer. The backup station parses them.
     */
    public void addBackupSession(int sessionCount, List<ByteArray> serializedSessionList, String targetServer) {
        backupStation.addBackupSessions(sessionCount, serializedSessionList, targetServer);
    }

    /**
     * Does nothing before start; otherwise the id's entry is removed from the backup table.
     */
    public void removeBackupSession(String internalId) {
        if (!isStarted()) {
            return;
        }

        backupStation.removeSession(internalId);
    }

    /**
     * Sends every local station entry through remoteBackupManager.dumpBackup. upgradeBackupSession
     * uses the same call for the sessions it promotes. Does nothing before start.
     */
    public void dumpBackup() {
        if (!isStarted()) {
            return;
        }

        remoteBackupManager.dumpBackup(localStation.entrySet());
    }

    /**
     * Removes a session by internal id when notified from outside. The primary, activated if
     * needed, goes through destroyInternal, and any local backup copy is cleared. A missing
     * primary skips destroyInternal, but the backup entry is still removed.
     */
    public void destroyByGMSNotify(String sessionId) {
        JeusWebSession session = getLocalSession(sessionId, true);
        destroyInternal(session);
        removeBackupSession(sessionId);
    }

    /**
     * Removes the primary, runs the parent destroy, and then sends the backup server a blank
     * session with the same id. It goes through the normal backup path rather than a
     * REMOVE_SESSION packet, with all times set to 0 and a max inactive interval of 1.
     */
    private void destroyInternal(JeusWebSession session) {
        if (session == null) {
            return;
        }

        removeSession(session.getInternalId());

        super.destroyInternal(session);

        // NOTE:
        // Backup session destruction
        JeusDistributableWebSession removalSession = createJeusDistributableWebSessionType();
        // NOTE:
        // One minute make the session to be removed in next scavenging period.
        removalSession.initializeTimes(0L, 0L, 0L, 1);
        removalSession.setSessionId(session.getInternalId());

        try {
            // A failed send is ignored, so the destroy itself still completes.
            remoteBackupManager.backupToRemote(removalSession, false);
        } catch (Exception e) {
            // If the secondary removal fails, the secondary will be seen as a ghost.
            // However in this case, it will be handled on the checkTimeout process.
        }
    }

    /**
     * Asks primaryServer for a DUMP_BACKUP so that this server, as its backup, receives its
     * sessions again. A null or empty name is ignored, and only a true result from the engine is
     * logged.
     */
    protected void doRequestRecovery(String applicationName, String primaryServer) {
        if (primaryServer == null || primaryServer.isEmpty()) {
            return;
        }

        SessionPacket sendPacket = SessionPacket.makeSessionPacket(SessionNetworkConstants.DUMP_BACKUP,
                (isSharedSessionManager() ? primaryServer : applicationName));
        if (dynamicRemoteEngine.requestDumpBackup(primaryServer, sendPacket)) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.RequestDumpBackup_3115_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.RequestDumpBackup_3115_LEVEL,
                        JeusMessage_Session_Distributed.RequestDumpBackup_3115,
                        new String[] { getInfo(), primaryServer });
            }
        }
    }

    /**
     * Asks the named server, normally this server's backup, with a FAIL_BACK_REQUEST to return
     * sessions it took over. A null or empty name is ignored, and only a true result is logged.
     */
    protected void doRequestFailBack(String applicationName, String requestedFailBackServer) {
        if (requestedFailBackServer == null || requestedFailBackServer.isEmpty()) {
            return;
        }

        SessionPacket sendPacket = SessionPacket.makeSessionPacket(SessionNetworkConstants.FAIL_BACK_REQUEST,
                (isSharedSessionManager() ? requestedFailBackServer : applicationName));
        if (dynamicRemoteEngine.requestFailBack(requestedFailBackServer, sendPacket)) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.RequestFailBack_3505_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.RequestFailBack_3505_LEVEL,
                        JeusMessage_Session_Distributed.RequestFailBack_3505,
                        new String[] { getInfo(), requestedFailBackServer });
            }
        }
    }

    /**
     * Returns a string representation of the object.
     *
     * @return a string representation of the object.
     */
    public String toString() {
        return "JeusDistributedSessionManager[" + getName() + "]";
    }

    // Maintain callback methods
    public void doScavenge() {
        // Runs each period: expires local primaries, then backup copies, then calls
        // checkBackupThread, and, when a primary server name is configured, retries the primary
        // takeover. Any Throwable is swallowed so that one failure does not end later scavenges.
        try {
            scavengeLocal();
            scavengeBackup();
            remoteBackupManager.checkBackupThread();

            if (managerConfig.getPrimaryServerName() != null) {
                // try the primary takeover
                dynamicRemoteEngine.takeOver(true);
            }
        } catch (Throwable e) {
            // Preventing errors thrown by bad application or main functions of sessionmanager
        }
    }

    /**
     * Unlike scavengeBackup, this also runs while the manager is stopping. The station returns the
     * expired sessions, and each one is passed to destroy so the full destroy path runs. Example:
     * 10 sessions with 3 returned gives valid 7 and invalid 3.
     */
    private void scavengeLocal() {
        if (!isStarted() && !isStopping()) {
            return;
        }

        int totalSessionCount = localStation.getTotalSessionCount();
        if (totalSessionCount <= 0) {
            if (logger.isLoggable(JeusMessage_Session_Default.LocalSessionIsEmpty_2002_LEVEL)) {
                logger.log(JeusMessage_Session_Default.LocalSessionIsEmpty_2002_LEVEL,
                        JeusMessage_Session_Default.LocalSessionIsEmpty_2002, getInfo());
            }
            return;
        }

        List<WebSession> invalidateSessionList = localStation.scavenge(null);
        int invalid = invalidateSessionList.size();
        int valid = totalSessionCount - invalid;
        int activeSessionCount = localStation.getActiveSessionCount();
        int passivatedSessionCount = localStation.getPassivatedSessionCount();

        // With nothing expired and nothing passivated, the summary is logged at FINE with no level
        // check. Otherwise the expired sessions are destroyed and the summary uses the message's
        // own level.
        if (invalid <= 0 && passivatedSessionCount <= 0) {
            logger.log(Level.FINE, JeusMessage_Session_Distributed.LocalSessionScavenged_1502, new String[] {
                    managerConfig.getSessionManagerName(), String.valueOf(totalSessionCount),
                    String.valueOf(valid), String.valueOf(invalid),
                    String.valueOf(activeSessionCount),
                    String.valueOf(passivatedSessionCount) });
        } else {
            for (WebSession invalidateSession : invalidateSessionList) {
                destroy(invalidateSession);
            }

            if (logger.isLoggable(JeusMessage_Session_Distributed.LocalSessionScavenged_1502_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.LocalSessionScavenged_1502_LEVEL,
                        JeusMessage_Session_Distributed.LocalSessionScavenged_1502, new String[] {
                        managerConfig.getSessionManagerName(), String.valueOf(totalSessionCount),
                        String.valueOf(valid),
                        String.valueOf(invalid),
                        String.valueOf(activeSessionCount),
                        String.valueOf(passivatedSessionCount) });
            }
        }
    }

    private void scavengeBackup() {
        if (!isStarted()) {
            return;
        }

        // Expiry of backup copies is left entirely to the backup station; nothing is destroyed
        // through this manager.
        backupStation.scavenge(null);
    }

    // [S]JDMS methods

    public boolean requestLogin(String userId, String internalSessionId) {
        // Registers userId's login under a scope through the engine: "domain_shared" when this
        // manager is named after its server, the manager name otherwise. If the first request
        // fails, takeOver(false) is run and the request is retried once; the retry's result is
        // returned and logged when it is false. Returns false before start.
        if (!isStarted()) {
            return false;
        }

        // sharing scope
        String scope = (this.getName().equals(localId.getServerName()) ? SHARED_SCOPE : this.getName());

        // Request Login
        LoginInformation loginInformation = new LoginInformation(scope, userId, internalSessionId);
        boolean result;

        // try login
        if (!(result = dynamicRemoteEngine.requestLogin(loginInformation))) {
            // try takeOver again
            dynamicRemoteEngine.takeOver(false);

            // try login again
            result = dynamicRemoteEngine.requestLogin(loginInformation);

            if (!result && logger.isLoggable(JeusMessage_Session_Distributed.RequestLoginFailed_4174_LEVEL))
                logger.log(JeusMessage_Session_Distributed.RequestLoginFailed_4174_LEVEL,
                        JeusMessage_Session_Distributed.RequestLoginFailed_4174, userId);
        }

        return result;
    }

    public boolean requestLogout(String userId, String internalSessionId) {
        // Mirror of requestLogin: the fourth LoginInformation argument is true, with the same
        // scope rule and a single retry after takeOver(false).
        if (!isStarted()) {
            return false;
        }

        // sharing scope
        String scope = (this.getName().equals(localId.getServerName()) ? SHARED_SCOPE : this.getName());

        // Request Logout
        LoginInformation loginInformation = new LoginInformation(scope, userId, internalSessionId, true);
        boolean result;

        // try logout
        if (!(result = dynamicRemoteEngine.requestLogout(loginInformation))) {
            // try takeOver again
            dynamicRemoteEngine.takeOver(false);

            // try logout again
            result = dynamicRemoteEngine.requestLogout(loginInformation);

            if (!result && logger.isLoggable(JeusMessage_Session_Distributed.RequestLogoutFailed_4177_LEVEL))
                logger.log(JeusMessage_Session_Distributed.RequestLogoutFailed_4177_LEVEL,
                        JeusMessage_Session_Distributed.RequestLogoutFailed_4177, userId);
        }

        return result;
    }

    // [E]JDMS Method

    public int getActiveSessionCount() {
        return localStation.getActiveSessionCount();
    }

    public int getPassivatedSessionCount() {
        return localStation.getPassivatedSessionCount();
    }

    /**
     * Asks the engine each time, so the answer follows the current backup table. It needs the
     * engine, so it is usable only between doStart and doStop.
     */
    public String getBackupServerName() {
        return dynamicRemoteEngine.getBackupServerName();
    }

    public void setPassivationTimeout(long timeout) {
        managerConfig.setPassivationTimeout(timeout);
    }

    public long getPassivationTimeout() {
        // Returns -1 when file passivation is off, which tells callers the timeout does not apply.
        if (managerConfig.useFile()) {
            return managerConfig.getPassivationTimeout();
        } else {
            return -1;
        }
    }

    public void setReadTimeout(long value) {
        managerConfig.setReadTimeout(value);
    }

    public void setConnectTimeout(long value) {
        managerConfig.setConnectTimeout(value);
    }

    public long getReadTimeout() {
        return managerConfig.getReadTimeout();
    }

    public long getConnectTimeout() {
        return managerConfig.getConnectTimeout();
    }

    public boolean useFile() {
        return managerConfig.useFile();
    }

    public String getBackupTableInfo() {
        return dynamicRemoteEngine.getBackupTableInfo();
    }

    public String getSharedSessionScope() {
        JEUSDomainDescriptor domainDescriptor = JEUSConfigurationRoot.getInstance().getRuntimeDomainDescriptor();
        SessionClusterDescriptor sessionClusterDescriptor = domainDescriptor.getSessionClusterDescriptor();

        // Reports "SPECIFIC" when the domain's session cluster is not domain-wide and has a
        // specific-scope entry for this manager's cluster name. Every other case returns the
        // cluster name itself.
        if (sessionClusterDescriptor.isDomainWideSessionCluster() == false) {
            SessionClusterConfigType sessionClusterConfigType =
                    sessionClusterDescriptor.getSpecificScopeClusterConfigJaxb(managerConfig.getClusterName());
            if (sessionClusterConfigType != null) {
                return "SPECIFIC";
            }
        }

        return managerConfig.getClusterName();
    }

    /**
     * Returns 0 when the manager is not started, including after doStop has dropped the backup
     * station.
     */
    public long getBackupSessionCount() {
        if (isStarted()) {
            return backupStation.getTotalSessionCount();
        }
        return 0;
    }

    public long getConnectionCount() {
        if (isStarted()) {
            return dynamicRemoteEngine.getConnectionCount();
        }
        return 0;
    }

    public long getPassivatedBackupSessionCount() {
        if (isStarted()) {
            return backupStation.getPassivatedSessionCount();
        }
        return 0;
    }

    public void failBack(String targetServer) {
        if (!isStarted()) {
            return;
        }

        // Returns to targetServer the sessions this server held for it. If the backup table still
        // has copies filed under that server, those are sent as they are.
        Collection<MemoryReplicateSession> needFailBackSessions = backupStation.getSessionFromServer(targetServer);
        // With no such copies, the list saved by upgradeBackupSession is used instead. Each listed
        // id still present locally is removed as a primary, filed back as a backup of
        // targetServer, and sent. Ids no longer present are skipped, and the saved list is dropped
        // afterwards.
        if (needFailBackSessions.isEmpty()) {
            needFailBackSessions = new ArrayList<MemoryReplicateSession>();
            // NOTE:
            // upgrade된 세션 목록을 기준으로 로컬 세션을 확인하고, 없을 경우 skip한다
            ArrayList<String> failBackSessionId = backupStation.getUpgradeSessionListFromServer(targetServer);
            for (String internalId : failBackSessionId) {
                JeusDistributableWebSession localSession = getLocalSession(internalId, false);

                if (localSession != null) {
                    // 1. removeSession
                    removeSession(internalId);

                    // 2. add backup list
                    MemoryReplicateSession memoryReplicateSession = localSession.getMemoryReplicatedSession();
                    assert memoryReplicateSession != null;
                    // The copy is filed under targetServer, so this server becomes that server's
                    // backup for the session again.
                    backupStation.backupLocalSession(targetServer, internalId, memoryReplicateSession);
                    needFailBackSessions.add(memoryReplicateSession);
                }
            }

            backupStation.removeUpgradeSessionListFromServer(targetServer);
        }

        // Nothing to send is only logged; otherwise the batch is sent under this manager's name.
        if (needFailBackSessions.isEmpty()) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.SkipFailBackByNotAvailable_3511_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.SkipFailBackByNotAvailable_3511_LEVEL,
                        JeusMessage_Session_Distributed.SkipFailBackByNotAvailable_3511,
                        new Object[] { managerName, targetServer });
            }
        } else {
            remoteBackupManager.failBack(targetServer, needFailBackSessions, managerName);
        }
    }

    /**
     * Promotes every backup copy held for downedServer to a local primary, so requests can be
     * served here. Each id is rebuilt through getUpgradeSession, stored, and recorded. The whole
     * set is then dumped to this server's backup server in one call, and the id list is saved per
     * server for a later failBack.
     */
    public void upgradeBackupSession(String downedServer) {
        if (logger.isLoggable(JeusMessage_Session_Distributed.UpgradeStarted_4301_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.UpgradeStarted_4301_LEVEL,
                    JeusMessage_Session_Distributed.UpgradeStarted_4301, downedServer);
        }

        // NOTE: 세션ID를 가져와서 upgrade함.
        Collection<String> collection = backupStation.getSessionIdFromServer(downedServer);

        // We have to send the session from local backup to remote backup
        String backupServer = dynamicRemoteEngine.getBackupServerName();

        // id list, mapping
        Map<String, WebSession> upgradedSessionMap = new HashMap<String, WebSession>();
        ArrayList<String> failBackSessionList = new ArrayList<String>();
        for (String internalId : collection) {
            // (from local dump backup table, do active, updateBackupSession)
            JeusDistributableWebSession session = getUpgradeSession(downedServer, internalId);
            assert session != null;

            // dump to local table
            storeSession(internalId, session);
            if (logger.isLoggable(JeusMessage_Session_Distributed.SessionUpgraded_4302_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.SessionUpgraded_4302_LEVEL,
                        JeusMessage_Session_Distributed.SessionUpgraded_4302, internalId);
            }

            // successed
            failBackSessionList.add(internalId);
            upgradedSessionMap.put(internalId, session);
        }

        // NOTE: 실제 세션을 백업으로 보내는 함수
        // we will dump session backups to backup server
        if (!upgradedSessionMap.isEmpty()) {
            // A failed dump is logged and the upgrade still finishes, because the sessions are
            // already primaries here. The dump is skipped when the backup manager is null.
            try {
                if (remoteBackupManager != null) {
                    remoteBackupManager.dumpBackup(upgradedSessionMap.entrySet());
                }

                if (logger.isLoggable(JeusMessage_Session_Distributed.UpgradeSessionDumpBackupToServer_4303_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.UpgradeSessionDumpBackupToServer_4303_LEVEL,
                            JeusMessage_Session_Distributed.UpgradeSessionDumpBackupToServer_4303,
                            new String[] { localId.toString(), backupServer });
                }
            } catch (Exception e) {
                if (logger
                        .isLoggable(JeusMessage_Session_Distributed.UpgradeSessionBackupToServerFailed_4371_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.UpgradeSessionBackupToServerFailed_4371_LEVEL,
                            JeusMessage_Session_Distributed.UpgradeSessionBackupToServerFailed_4371,
                            new String[] { localId.toString(), backupServer }, e);
                }
            }
        }

        // NOTE: 세션 upgrade후에 fail back 떄 사용할 세션 목록을 저장하는 부분
        backupStation.addUpgradeSessionListFromServer(downedServer, failBackSessionList);
    }

    /**
     * Receives sessions that a server returns in a fail-back. Each of backupCount iterations
     * passes the same list to getMemoryReplicateSession. A read failure stops the rest of the
     * batch without the closing log. Entries that fail validate are skipped. Returns at once
     * unless the manager is running.
     */
    public void addFailBackSessions(int backupCount, List<ByteArray> serializedSessionList, String serverFrom) {
        if (!isRunning()) {
            return;
        }

        // Received sessions are backed up again unless they came from this server's own backup server.
        String myBackupServer = getBackupServerName();
        // Example: if serverFrom is s2 and this server's backup is s2, needToBackup is false; from
        // s3 it is true.
        boolean needToBackup = !serverFrom.equals(myBackupServer);

        int count = 0;
        for (int i = 0; i < backupCount; i++) {
            MemoryReplicateSession failBackedSession;
            try {
                failBackedSession = MemoryReplicateSession.getMemoryReplicateSession(serializedSessionList);
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.BackupSessionFailedByReadFail_3373_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.BackupSessionFailedByReadFail_3373_LEVEL,
                            JeusMessage_Session_Distributed.BackupSessionFailedByReadFail_3373,
                            new String[] { localId.toString(), serverFrom }, e);
                }
                return;
            }

            boolean valid = failBackedSession.validate();

            if (valid) {
                JeusDistributableWebSession session = createJeusDistributableWebSessionType();
                session.initByMemoryReplicateSession(failBackedSession);

                // Only the count and the log depend on a null result from storeSession; the backup
                // step below runs either way.
                if (storeSession(session.getInternalId(), session) == null) {
                    if (logger.isLoggable(JeusMessage_Session_Distributed.FailBackSessionReceive_3510_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.FailBackSessionReceive_3510_LEVEL,
                                JeusMessage_Session_Distributed.FailBackSessionReceive_3510,
                                session.getInternalId());
                    }
                    count++;
                }

                try {
                    // A backup needs a differing sender, a known backup server and a live backup
                    // manager. A send failure is logged and the loop continues.
                    if (needToBackup && myBackupServer != null && remoteBackupManager != null) {
                        remoteBackupManager.backupToRemote(session, false);
                    }
                } catch (Exception e) {
                    if (logger
                            .isLoggable(JeusMessage_Session_Distributed.FailBackFailedButContinue_3512_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.FailBackFailedButContinue_3512_LEVEL,
                                JeusMessage_Session_Distributed.FailBackFailedButContinue_3512,
                                myBackupServer, e);
                    }
                }
            }
        }

        if (logger.isLoggable(JeusMessage_Session_Distributed.FailBackReceiveDone_3509_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.FailBackReceiveDone_3509_LEVEL,
                    JeusMessage_Session_Distributed.FailBackReceiveDone_3509,
                    new String[] { serverFrom, String.valueOf(count) });
        }
    }

    /**
     * Reads a length-prefixed id: a 4-byte big-endian int from DataInputStream, then that many
     * bytes, decoded with the platform default charset to match the getBytes used when ids go into
     * packets. A negative length raises IOException, and a stream that ends early raises
     * EOFException.
     */
    public String readSessionId(DataInputStream dataInputStream) throws Exception {
        int sessionIdCount = dataInputStream.readInt();
        if (sessionIdCount < 0) {
            throw new IOException("Invalid session id length: " + sessionIdCount);
        }

        // The buffer is capped at 1024 bytes and refilled in a loop that handles short reads.
        // Example: a length of 3000 is read in chunks of at most 1024, 1024 and 952 bytes.
        int chunkSize = Math.min(sessionIdCount, 1024);
        ByteArrayOutputStream sessionIdBytes = new ByteArrayOutputStream(chunkSize);
        byte[] buffer = new byte[chunkSize];
        int remaining = sessionIdCount;
        while (remaining > 0) {
            int read = dataInputStream.read(buffer, 0, Math.min(remaining, buffer.length));
            if (read < 0) {
                throw new EOFException();
            }
            sessionIdBytes.write(buffer, 0, read);
            remaining -= read;
        }
        return new String(sessionIdBytes.toByteArray());
    }

    public void clearBackup() {
        if (!isStarted()) {
            return;
        }

        // Drops backup copies this server should no longer hold, checking each server that has
        // copies filed here.
        List<String> primaryList = backupStation.getBackupServerList();
        String myServerName = localId.getServerName();
        for (String primaryServerName : primaryList) {
            String backupCurrent = dynamicRemoteEngine.getBackupServer(primaryServerName);
            // With a fail-over strategy other than NONE, a server absent from the engine's backup
            // table has its copies cleared.
            if (managerConfig.getFailOverStrategy() != DistributedSessionManagerConfig.FAIL_OVER_TYPE.NONE) {
                // In this case, there is no information on the backup table. clear the primary session backup.
                if (backupCurrent == null) {
                    backupStation.clearServerBackup(primaryServerName);
                }
            }
            // Copies are also cleared for a reachable server whose current backup is another
            // server.
            if (dynamicRemoteEngine.isServerReachable(primaryServerName) && backupCurrent != null &&
                !myServerName.equals(backupCurrent)) {
                backupStation.clearServerBackup(primaryServerName);
            }
        }
    }

    /**
     * Clears the primary and the local backup entry by id, like removeSession. The remote removal
     * runs on a new thread so the caller does not wait on the network, and the log may be written
     * before that thread finishes.
     */
    public void removePrimarySession(final String internalId) {
        // remove from primary table
        removeSession(internalId);

        // remove from the local backups
        removeBackupSession(internalId);

        new Thread() {
            public void run() {
                // remove from the remote backups
                String backupServer = dynamicRemoteEngine.getBackupServerName();
                destroyFromServer(backupServer, internalId);
            }
        }.start();

        if (logger.isLoggable(JeusMessage_Session_Distributed.SessionWasRemoved_1314_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.SessionWasRemoved_1314_LEVEL,
                    JeusMessage_Session_Distributed.SessionWasRemoved_1314,
                    new String[] { getInfo(), internalId });
        }
    }

    public boolean allowFailBack() {
        return managerConfig.allowFailBack();
    }

    public void addFailedServer(String serverName) {
        dynamicRemoteEngine.addFailedServer(serverName);
    }

    /**
     * Receives the share of a server's handover that hashed to this server. It follows the
     * addFailBackSessions loop, but checks isStarted rather than isRunning, and backs up every
     * valid session regardless of sender. A read failure stops the rest of the batch.
     */
    public void addHandoverSessions(int backupCount, List<ByteArray> serializedSessionList, String serverFrom) {
        if (!isStarted()) {
            return;
        }

        String myBackupServer = getBackupServerName();

        int count = 0;
        for (int i = 0; i < backupCount; i++) {
            MemoryReplicateSession memoryReplicateSession;

            try {
                memoryReplicateSession =
                        MemoryReplicateSession.getMemoryReplicateSession(serializedSessionList);
            } catch (Exception e) {
                if (logger.isLoggable(JeusMessage_Session_Distributed.HandoverSessionReceiveFailed_4775_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.HandoverSessionReceiveFailed_4775_LEVEL,
                            JeusMessage_Session_Distributed.HandoverSessionReceiveFailed_4775,
                            new String[] { localId.toString(), serverFrom }, e);
                }
                return;
            }

            boolean valid = memoryReplicateSession.validate();
            // direct add
            if (valid) {
                JeusDistributableWebSession spreadSession = createJeusDistributableWebSessionType();
                spreadSession.initByMemoryReplicateSession(memoryReplicateSession);

                if (storeSession(spreadSession.getInternalId(), spreadSession) == null) {
                    if (logger
                            .isLoggable(JeusMessage_Session_Distributed.HandoverSessionReceived_4721_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.HandoverSessionReceived_4721_LEVEL,
                                JeusMessage_Session_Distributed.HandoverSessionReceived_4721,
                                spreadSession.getInternalId());
                    }

                    count++;
                }

                try {
                    if (remoteBackupManager != null) {
                        remoteBackupManager.backupToRemote(spreadSession, false);
                    }
                } catch (Exception e) {
                    if (logger.isLoggable(
                            JeusMessage_Session_Distributed.HandoverSendingFailedButContinue_4713_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.HandoverSendingFailedButContinue_4713_LEVEL,
                                JeusMessage_Session_Distributed.HandoverSendingFailedButContinue_4713,
                                new String[] { localId.toString(), myBackupServer }, e);
                    }
                }
            }
        }

        if (logger.isLoggable(JeusMessage_Session_Distributed.HandoverSessionReceiveDone_4724_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.HandoverSessionReceiveDone_4724_LEVEL,
                    JeusMessage_Session_Distributed.HandoverSessionReceiveDone_4724,
                    new String[] { serverFrom, String.valueOf(count) });
        }
    }

    /**
     * Handles the share of a handover that hashed to this server without using the network.
     * Entries that are not replicated sessions are removed from the list. File-passivated copies
     * are destroyed in the backup station under the failed server and skipped. Copies that fail
     * validate are left in the list, and the rest become local primaries and are backed up.
     */
    private void addHandoverSessionDirectly(String failedServerName,
            DistributedBackupList localHandoverSessionList) {
        String myBackupServer = getBackupServerName();

        int count = 0;
        Map backupSessions = localHandoverSessionList.get();
        for (Iterator backupSessionIterator = backupSessions.values().iterator();
                backupSessionIterator.hasNext(); ) {
            Object value = backupSessionIterator.next();

            if (value instanceof MemoryReplicateSession == false) {
                backupSessionIterator.remove();
                continue;
            }

            MemoryReplicateSession memoryReplicateSession = (MemoryReplicateSession) value;
            boolean valid = memoryReplicateSession.validate();
            // direct add
            if (valid) {
                String internalId = memoryReplicateSession.getInternalId();
                if (memoryReplicateSession.isFilePassivated()) {
                    backupStation.destroy(failedServerName, internalId, false);
                    if (logger.isLoggable(
                            JeusMessage_Session_Distributed.HandoverSkipPassivatedSession_4725_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.HandoverSkipPassivatedSession_4725_LEVEL,
                                JeusMessage_Session_Distributed.HandoverSkipPassivatedSession_4725,
                                internalId);
                    }
                    continue;
                }

                JeusDistributableWebSession spreadSession = createJeusDistributableWebSessionType();
                spreadSession.initByMemoryReplicateSession(memoryReplicateSession);

                // The count covers only sessions for which storeSession returned null; the backup
                // below runs either way.
                if (storeSession(spreadSession.getInternalId(), spreadSession) == null) {
                    count++;
                }

                try {
                    if (remoteBackupManager != null) {
                        remoteBackupManager.backupToRemote(spreadSession, false);
                    }
                } catch (Exception e) {
                    if (logger.isLoggable(
                            JeusMessage_Session_Distributed.HandoverSendingFailedButContinue_4713_LEVEL)) {
                        logger.log(JeusMessage_Session_Distributed.HandoverSendingFailedButContinue_4713_LEVEL,
                                JeusMessage_Session_Distributed.HandoverSendingFailedButContinue_4713,
                                new String[] { localId.toString(), myBackupServer }, e);
                    }
                }
            }
        }

        if (logger.isLoggable(JeusMessage_Session_Distributed.HandoverSessionReceiveDone_4724_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.HandoverSessionReceiveDone_4724_LEVEL,
                    JeusMessage_Session_Distributed.HandoverSessionReceiveDone_4724,
                    new String[] { failedServerName, String.valueOf(count) });
        }
    }

    /**
     * Called at stop under the handover strategy. When there are any sessions, all local primaries
     * are passed to remoteBackupManager.handoverSession. A failure is logged with its stack trace
     * at the message's level, or at INFO without it, and is not passed on to doStop.
     */
    private void handoverSession() {
        if (logger.isLoggable(JeusMessage_Session_Distributed.StartHandover_4701_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.StartHandover_4701_LEVEL,
                    JeusMessage_Session_Distributed.StartHandover_4701, new String[] { getInfo() });
        }

        if (this.getAllSessionCount() == 0) {
            if (logger.isLoggable(JeusMessage_Session_Distributed.SkippedHandoverByNoSession_4702_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.SkippedHandoverByNoSession_4702_LEVEL,
                        JeusMessage_Session_Distributed.SkippedHandoverByNoSession_4702,
                        new String[] { getInfo() });
            }

            return;
        }

        try {
            remoteBackupManager.handoverSession(localStation.entrySet());
        } catch (Throwable t) {
            if (logger.isLoggable(
                    JeusMessage_Session_Distributed.HandoverSessionFailedException_4772_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.HandoverSessionFailedException_4772_LEVEL,
                        JeusMessage_Session_Distributed.HandoverSessionFailedException_4772,
                        new String[] { getInfo(), t.getMessage() }, t);
            } else {
                logger.log(Level.INFO,
                        JeusMessage_Session_Distributed.HandoverSessionFailedException_4772,
                        new String[] { getInfo(), t.getMessage() });
            }
        }
    }

    /**
     * Spreads the backup copies held for failedServerName across the remaining servers. The failed
     * server, and the domain admin server when the config excludes it, are taken out of the server
     * set. Sessions are grouped by getSessionIdHashNum over the sorted names, the same scheme
     * findHashServerSession uses. Remote groups go through HandoverSessionWork on the system pool,
     * the local group is added directly, and the method waits on a latch sized to the server
     * count.
     */
    public void handoverSession(String failedServerName) {
        if (logger.isLoggable(JeusMessage_Session_Distributed.StartBackupHandover_4706_LEVEL)) {
            logger.log(JeusMessage_Session_Distributed.StartBackupHandover_4706_LEVEL,
                    JeusMessage_Session_Distributed.StartBackupHandover_4706,
                    new String[] { getInfo(), failedServerName });
        }

        Collection<MemoryReplicateSession> targetBackupSessions =
                backupStation.getSessionFromServer(failedServerName);

        if (targetBackupSessions.isEmpty()) {
            if (logger
                    .isLoggable(JeusMessage_Session_Distributed.SkippedBackupHandoverByNoSession_4707_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.SkippedBackupHandoverByNoSession_4707_LEVEL,
                        JeusMessage_Session_Distributed.SkippedBackupHandoverByNoSession_4707,
                        new String[] { getInfo() });
            }

            return;
        }

        try {
            Set<String> currentServerSet = dynamicRemoteEngine.getAllCurrentServers();
            if (currentServerSet != null) {
                currentServerSet.remove(failedServerName);

                if (managerConfig.excludeDasInCluster()) {
                    currentServerSet.remove(JeusEnvironment.currentServerContext().getDomainAdminServerName());
                }
            }

            // With no server left to receive sessions, the handover is skipped and only logged.
            if (currentServerSet == null || currentServerSet.isEmpty()) {
                if (logger
                        .isLoggable(JeusMessage_Session_Distributed.SkippedHandoverByNoServer_4703_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.SkippedHandoverByNoServer_4703_LEVEL,
                            JeusMessage_Session_Distributed.SkippedHandoverByNoServer_4703,
                            new String[] { localId.getSmName() });
                }

                return;
            }
            ArrayList<String> serverList = new ArrayList<String>(currentServerSet);

            // The configured dump maximum is given to every DistributedBackupList and
            // HandoverSessionWork as its max unit.
            int maxUnit = (Integer) managerConfig.getProperty("jeus.sessionmanager.dumpbackup.max",
                                                              Integer.class);
            int otherServerCount = currentServerSet.size();
            // One count per remaining server; the local share counts down once on this thread.
            CountDownLatch countDownLatch = new CountDownLatch(otherServerCount);
            ManagedThreadPool threadPool = ManagedThreadPoolFactory.getSystemThreadPool();

            // HandOver session dispersal.
            DistributedBackupList localHandoverSessionList = null;
            // With one remaining server there is no hashing. All sessions stay together and are
            // added locally when that server is this one, else sent to it.
            if (otherServerCount == 1) {
                // The single remaining server may be this one, in which case its list becomes the
                // local handover list and no work is submitted.
                String spreadServerName = serverList.get(0);
                if (spreadServerName.equals(localId.getServerName())) {
                    localHandoverSessionList = new DistributedBackupList(maxUnit);
                    localHandoverSessionList.addBackupSessions(targetBackupSessions);
                } else {
                    HandoverSessionWork handoverSessionWork =
                            new HandoverSessionWork(dynamicRemoteEngine, localId, maxUnit, countDownLatch);
                    DistributedBackupList spreadSessionList = new DistributedBackupList(maxUnit);
                    spreadSessionList.addBackupSessions(targetBackupSessions);
                    handoverSessionWork.setDumpBackupList(spreadServerName, spreadSessionList);
                    threadPool.submit(handoverSessionWork);
                }
            } else {
                // Sorting gives each server the same index on every server. Example: remaining
                // [s1, s2, s3] and an id whose hashCode is 8 gives 8 % 3 = 2, so the session goes
                // into s3's list.
                Collections.sort(serverList);
                ArrayList<DistributedBackupList> backupLists = new ArrayList<DistributedBackupList>(otherServerCount);
                for (int count = 0; count < otherServerCount; count++) {
                    DistributedBackupList backupList = new DistributedBackupList(maxUnit);
                    backupLists.add(backupList);
                }

                for (MemoryReplicateSession memoryReplicateSession : targetBackupSessions) {
                    String sessionId = memoryReplicateSession.getInternalId();
                    int targetMod = getSessionIdHashNum(sessionId, otherServerCount);
                    DistributedBackupList list = backupLists.get(targetMod);

                    list.addBackupSession(memoryReplicateSession);
                    String spreadServerName = serverList.get(targetMod);
                    // If this server backs up the chosen server, a copy is also filed here under
                    // that server, so the moved session keeps a backup.
                    if (localId.getServerName().equals(dynamicRemoteEngine.getBackupServer(spreadServerName))) {
                        addBackupSession(spreadServerName, memoryReplicateSession);
                    }
                }

                for (int count = 0; count < otherServerCount; count++) {
                    String spreadServerName = serverList.get(count);
                    // This server's own list is kept for direct adding instead of being sent to
                    // itself.
                    if (spreadServerName.equals(localId.getServerName())) {
                        localHandoverSessionList = backupLists.get(count);
                    } else {
                        HandoverSessionWork handoverSessionWork =
                                new HandoverSessionWork(dynamicRemoteEngine, localId, maxUnit, countDownLatch);

                        DistributedBackupList spreadSessionList = backupLists.get(count);

                        handoverSessionWork.setDumpBackupList(spreadServerName, spreadSessionList);
                        threadPool.submit(handoverSessionWork);
                    }
                }
            }

            // The local share is added on this thread before the wait, so it does not depend on
            // the pool.
            if (localHandoverSessionList != null) {
                addHandoverSessionDirectly(failedServerName, localHandoverSessionList);
                countDownLatch.countDown();
            }

            try {
                if (logger.isLoggable(
                        JeusMessage_Session_Distributed.HandoverSessionWaitingOtherServer_4731_LEVEL)) {
                    logger.log(JeusMessage_Session_Distributed.HandoverSessionWaitingOtherServer_4731_LEVEL,
                            JeusMessage_Session_Distributed.HandoverSessionWaitingOtherServer_4731,
                            new String[] { localId.getSmName(), String.valueOf(otherServerCount) });
                }

                // The wait has no timeout, and an interruption or other Throwable here is ignored
                // before the completion log.
                countDownLatch.await();
            } catch (Throwable ignored) {
            }

            if (logger.isLoggable(JeusMessage_Session_Distributed.HandoverSessionComplete_4741_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.HandoverSessionComplete_4741_LEVEL,
                        JeusMessage_Session_Distributed.HandoverSessionComplete_4741, localId.getSmName());
            }
        } catch (Throwable t) {
            if (logger.isLoggable(
                    JeusMessage_Session_Distributed.HandoverBackupSessionFailedException_4773_LEVEL)) {
                logger.log(JeusMessage_Session_Distributed.HandoverBackupSessionFailedException_4773_LEVEL,
                        JeusMessage_Session_Distributed.HandoverBackupSessionFailedException_4773,
                        new String[] { getInfo(), t.getMessage() }, t);
            } else {
                logger.log(Level.INFO,
                        JeusMessage_Session_Distributed.HandoverBackupSessionFailedException_4773,
                        new String[] { getInfo(), t.getMessage() });
            }
        }
    }
}
