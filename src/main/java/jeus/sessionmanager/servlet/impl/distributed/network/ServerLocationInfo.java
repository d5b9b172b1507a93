package jeus.sessionmanager.servlet.impl.distributed.network;

/**
 * A server of the session cluster and the host it runs on.
 */
public class ServerLocationInfo {
    private final String serverName;
    private final String host;

    public ServerLocationInfo(String serverName, String host) {
        this.serverName = serverName;
        this.host = host;
    }

    public String getServerName() {
        return serverName;
    }

    public String getHost() {
        return host;
    }
}
