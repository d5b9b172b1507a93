/*
 * Names a session manager on a server, with both names read from the config. It prints as
 * manager@server, the same form JeusWebSessionManager.getInfo uses. With this config the two names
 * are equal.
 */
package jeus.sessionmanager.servlet.impl.distributed.network;

import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;

/**
 * A session manager on a server.
 */
public class SCAddress {
    private final String serverName;
    private final String smName;

    public SCAddress(DistributedSessionManagerConfig config) {
        serverName = config.getServerName();
        smName = config.getSessionManagerName();
    }

    public String getServerName() {
        return serverName;
    }

    public String getSmName() {
        return smName;
    }

    public String toString() {
        return smName + "@" + serverName;
    }
}
