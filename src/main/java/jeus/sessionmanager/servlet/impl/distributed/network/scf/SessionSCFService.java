/*
 * Turns membership events of the session cluster into calls on a SessionSCFActiveEventListener,
 * and records each joining member's session address in the shared NODE_INFO_MAP.
 * memberLeftByFailure does not report the failure at once: it stores the failure time and
 * schedules a task that reports it after failOverDelay. A later join cancels that task and reports
 * the failure itself, then counts as a reconnect if it came within restartDelay of the failure,
 * otherwise as ready. The event methods and the scheduled task all lock the service, so their
 * steps never interleave.
 */
package jeus.sessionmanager.servlet.impl.distributed.network.scf;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jeus.net.SocketID;
import jeus.scf.MemberInfo;
import jeus.scf.SCFContext;
import jeus.scf.event.SCFEventListener;
import jeus.sessionmanager.servlet.impl.distributed.network.JeusMessage_SessionNetwork;
import jeus.util.logging.JeusLogger;
import jeus.util.pool.ScheduleTask;
import jeus.util.pool.ScheduledExecutor;

/**
 * Turns the membership changes of the session cluster into the engine's callbacks. A failure
 * reaches the engine after the fail-over delay; a member back within the restart delay after its
 * failure reconnects. Excluded servers never reach the engine.
 */
public class SessionSCFService implements SCFEventListener {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger(SessionSCFService.class);

    /** The session address of each member seen, by server name. */
    public static final Map<String, SocketID> NODE_INFO_MAP = new ConcurrentHashMap<>();

    private final String scope;
    private final String serviceName;
    private final SessionSCFActiveEventListener listener;
    private final long failOverDelay;
    private final long restartDelay;
    private final Set<String> excluded = ConcurrentHashMap.newKeySet();
    /**
     * At most one waiting failure report per member; it leaves the map when it fires or when a
     * join cancels it.
     */
    private final Map<String, ScheduleTask> pendingFailures = new ConcurrentHashMap<>();
    /**
     * Time of a member's last failure, in System.currentTimeMillis terms; a join or a stop removes
     * it.
     */
    private final Map<String, Long> failureTimes = new ConcurrentHashMap<>();

    /** The context delivers the events once the engine registers the service with it. */
    public SessionSCFService(String scope, SCFContext context, String serviceName,
            SessionSCFActiveEventListener listener, long failOverDelay, long restartDelay) {
        this.scope = scope;
        this.serviceName = serviceName;
        this.listener = listener;
        this.failOverDelay = failOverDelay;
        this.restartDelay = restartDelay;
    }

    public void addExcludeServerName(String serverName) {
        excluded.add(serverName);
    }

    /**
     * Every event is logged, excluded or not; true for an excluded name makes the caller return
     * before the maps or the listener are touched.
     */
    private boolean skip(MemberInfo info, String event) {
        logger.log(JeusMessage_SessionNetwork._120_LEVEL, JeusMessage_SessionNetwork._120,
                serviceName + "(" + scope + ")", event, info.getName());
        return excluded.contains(info.getName());
    }

    public synchronized void memberJoined(MemberInfo info) {
        String name = info.getName();
        // The address is stored before the exclusion check, so excluded servers are recorded too.
        if (info.getAddress() != null) {
            NODE_INFO_MAP.put(name, info.getAddress());
        }
        if (skip(info, "joined")) {
            return;
        }
        // A failure still waiting for its delay reaches the engine first.
        ScheduleTask pending = pendingFailures.remove(name);
        // The listener gets left-by-fail before ready or reconnect, even when the member rejoins
        // faster than failOverDelay.
        if (pending != null) {
            pending.cancel();
            listener.onSessionManagerLeftByFail(name);
        }
        Long failedAt = failureTimes.remove(name);
        // With restartDelay 30000 and a failure at 1000, a join at 20000 gives 19000 ≤ 30000, a
        // reconnect; a join at 40000 gives 39000, a ready. A join with no recorded failure is a
        // ready.
        if (failedAt != null && System.currentTimeMillis() - failedAt <= restartDelay) {
            listener.onSessionManagerReconnect(name);
        } else {
            listener.onSessionManagerReady(name);
        }
    }

    public synchronized void memberLeftByStop(MemberInfo info) {
        if (skip(info, "stopped")) {
            return;
        }
        // Dropping the failure time makes the next join a ready instead of a reconnect.
        failureTimes.remove(info.getName());
        listener.onSessionManagerLeftByStop(info.getName());
    }

    public synchronized void memberLeftByFailure(MemberInfo info) {
        final String name = info.getName();
        if (skip(info, "failed")) {
            return;
        }
        failureTimes.put(name, System.currentTimeMillis());
        ScheduleTask task = new ScheduleTask() {
            public void run() {
                synchronized (SessionSCFService.this) {
                    // Removes only if this very task is still mapped; after a join took it out, or
                    // a newer failure replaced it, this run reports nothing.
                    if (pendingFailures.remove(name, this)) {
                        listener.onSessionManagerLeftByFail(name);
                    }
                }
            }
        };
        // A second failure before the first report fires replaces the older task, which then finds
        // no match when it runs.
        pendingFailures.put(name, task);
        ScheduledExecutor.getInstance().schedule(task, failOverDelay);
    }
}
