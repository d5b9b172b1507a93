package jeus.sessionmanager.servlet.impl.distributed.remote;

import java.util.Map;

/**
 * What a monitor reads from the remote engine of a session cluster.
 */
public interface RemoteMonitoring {
    /** Each connected server and the address of its connection. */
    Map getConnectionStatus();

    long getConnectionCount();

    String getBackupTableInfo();

    String getBackupServerName();
}
