package jeus.sessionmanager.servlet.spi.session;

/**
 * A session as the web engine sees it. Times are in ms, the max inactive interval in seconds.
 */
public interface WebSession {
    /** The external id: the internal id with the routing part of the server that holds it. */
    String getId();

    String getInternalId();

    long getCreationTime();

    /** The start of the previous request. */
    long getLastAccessedTime();

    /** The start of the current request; expiry counts from it. */
    long getThisAccessedTime();

    int getMaxInactiveInterval();

    /** Marks the start of a request. */
    void access();

    boolean isNew();

    boolean isExpired();

    /** Not invalidated and not expired. */
    boolean isValid();

    void invalidate();

    Object getAttribute(String name);

    void setAttribute(String name, Object value);

    void removeAttribute(String name);
}
