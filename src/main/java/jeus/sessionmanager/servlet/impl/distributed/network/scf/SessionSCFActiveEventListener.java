package jeus.sessionmanager.servlet.impl.distributed.network.scf;

/**
 * What the session cluster's membership changes become for the remote engine.
 */
public interface SessionSCFActiveEventListener {
    void onSessionManagerReady(String joinServer);

    void onSessionManagerLeftByStop(String stoppedServerName);

    void onSessionManagerLeftByFail(String failedServerName);

    void onSessionManagerReconnect(String serverName);
}
