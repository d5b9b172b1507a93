package jeus.sessionmanager.servlet;

import java.math.BigInteger;
import java.security.SecureRandom;

import jeus.sessionmanager.message.JeusMessage_Session_Default;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.station.AdvancedLocalSessionStation;
import jeus.sessionmanager.servlet.session.factory.SessionFactory;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.servlet.util.lifecycle.LifeCycleSupport;
import jeus.util.logging.JeusLogger;
import jeus.util.pool.ScheduleTask;
import jeus.util.pool.ScheduledExecutor;

/**
 * The session manager of a web context. The web engine calls createSession, getSession (by the
 * external id), updateSession after each request and invalidate; they run the do... hooks of the
 * subclass. While started, a scavenger calls doScavenge every scavenge period.
 */
public abstract class JeusWebSessionManager extends LifeCycleSupport {
    protected static final JeusLogger logger = JeusSessionManagerConstants.DISTRIBUTED_SESSION_LOGGER;

    protected final String managerName;
    protected final SessionFactory sessionFactory;
    protected final ServletContextConfig sessionConfig;
    /** The primaries of this server; the subclass creates it. */
    protected AdvancedLocalSessionStation localStation;
    private final DistributedSessionManagerConfig config;
    private final SecureRandom random = new SecureRandom();
    private volatile ScheduleTask scavenger;

    protected JeusWebSessionManager(String managerName, SessionFactory sessionFactory, ServletContextConfig sessionConfig,
            DistributedSessionManagerConfig config) {
        this.managerName = managerName;
        this.sessionFactory = sessionFactory;
        this.sessionConfig = sessionConfig;
        this.config = config;
    }

    /** A new session with a fresh internal id (no dot in it); null when not started. */
    public WebSession createSession() {
        if (!isStarted()) {
            return null;
        }
        return doCreateSession(sessionConfig, new BigInteger(130, random).toString(32));
    }

    /** The valid session of the external id, marked accessed; null when there is none. */
    public WebSession getSession(String externalSessionId) {
        if (!isStarted() || externalSessionId == null) {
            return null;
        }
        WebSession session = doGetSession(externalSessionId);
        if (session == null) {
            return null;
        }
        if (!validate(session)) {
            destroy(session);
            return null;
        }
        session.access();
        return session;
    }

    /** Called after each request that used the session. */
    public void updateSession(WebSession session) {
        try {
            doUpdateSession(session, false);
        } catch (Exception e) {
            logger.log(JeusMessage_Session_Default.UpdateSessionFailed_2014_LEVEL,
                    JeusMessage_Session_Default.UpdateSessionFailed_2014, new Object[] { getInfo(), session.getId(), e });
        }
    }

    public void invalidate(WebSession session) {
        destroy(session);
    }

    protected abstract WebSession doCreateSession(ServletContextConfig sessionConfig, String sessionId);

    protected abstract WebSession doGetSession(String externalSessionId);

    protected abstract void doUpdateSession(WebSession session, boolean synchronousSending) throws Exception;

    protected abstract void doDestroySession(WebSession session);

    public abstract void doScavenge();

    protected void doStart(Object[] param) throws Throwable {
        scavenger = new Scavenger();
        ScheduledExecutor.getInstance().schedule(scavenger, config.getScavengePeriod());
    }

    protected void doStop(Object[] param) throws Throwable {
        scavenger.cancel();
        handleSessionsForStop();
    }

    /** What the subclass does with its sessions on stop. */
    protected void handleSessionsForStop() {
    }

    /** Returns the session it replaced, or null. */
    public WebSession storeSession(String internalId, WebSession session) {
        return localStation.putSession(internalId, session);
    }

    public WebSession removeSession(String internalId) {
        return localStation.removeSession(internalId);
    }

    /** Of two sessions, the valid one accessed last (the first on a tie); null when neither is valid. */
    public WebSession selectLastSession(WebSession first, WebSession second) {
        if (!validate(first)) {
            return validate(second) ? second : null;
        }
        if (!validate(second)) {
            return first;
        }
        return second.getThisAccessedTime() > first.getThisAccessedTime() ? second : first;
    }

    public void destroy(WebSession session) {
        if (session == null) {
            return;
        }
        doDestroySession(session);
        destroyInternal(session);
    }

    protected void destroyInternal(WebSession session) {
        session.invalidate();
    }

    public boolean validate(WebSession session) {
        return session != null && session.isValid();
    }

    /** Seconds. */
    public int getMaxInactiveInterval() {
        return config.getMaxInactiveInterval();
    }

    public int getAllSessionCount() {
        return localStation.getTotalSessionCount();
    }

    /** A shared manager is named after its server; peers address it by their server names. */
    public boolean isSharedSessionManager() {
        return managerName.equals(config.getServerName());
    }

    public String getInfo() {
        return managerName + "@" + config.getServerName();
    }

    public String getName() {
        return managerName;
    }

    /** Runs doScavenge while started; it starts waiting during start and ends with stop. */
    private class Scavenger extends ScheduleTask {
        public void run() {
            if (!isRunning()) {
                return;
            }
            try {
                if (isStarted()) {
                    doScavenge();
                }
            } finally {
                ScheduledExecutor.getInstance().schedule(this, config.getScavengePeriod());
            }
        }
    }
}
