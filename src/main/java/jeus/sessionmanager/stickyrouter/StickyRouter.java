package jeus.sessionmanager.stickyrouter;

/**
 * External session ids carry the server that holds the session: internalId + "." + serverName.
 * Internal ids contain no dot, so the first dot starts the routing part.
 */
public class StickyRouter {
    private final String serverName;

    public StickyRouter(String serverName) {
        this.serverName = serverName;
    }

    public String attach(String internalId) {
        return internalId + "." + serverName;
    }

    public String strip(String externalId) {
        int dot = externalId.indexOf('.');
        return dot < 0 ? externalId : externalId.substring(0, dot);
    }

    /** The server of the routing part, or null when there is none. */
    public String getStickyServerName(String externalId) {
        int dot = externalId.indexOf('.');
        return dot < 0 || dot == externalId.length() - 1 ? null : externalId.substring(dot + 1);
    }
}
