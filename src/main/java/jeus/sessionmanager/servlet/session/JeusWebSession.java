/*
 * Keeps one session's state in volatile fields and a concurrent attribute map, so request threads
 * and the scavenger can read it without locking. access moves the request times forward, and
 * isValid combines the invalidated flag with the shared expiry rule in the static isExpired.
 */
package jeus.sessionmanager.servlet.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;

/**
 * A session kept in memory: its id, times, max inactive interval (seconds, 0 or less: never
 * expires), attributes and new flag.
 */
public class JeusWebSession implements WebSession {
    protected String internalId;
    protected volatile long creationTime, lastAccessedTime, thisAccessedTime;
    protected volatile int maxInactiveInterval;
    protected volatile boolean newStatus, invalidated;
    protected final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
    private ServletContextConfig servletContextConfig;

    public void setSessionId(String internalId) {
        this.internalId = internalId;
    }

    public String getInternalId() {
        return internalId;
    }

    /** The external id names the server through the context's sticky router. */
    public String getId() {
        // With a router for server s1, internal id abc becomes abc.s1; without a context config
        // the internal id is returned unchanged.
        return servletContextConfig == null ? internalId : servletContextConfig.getStickyRouter().attach(internalId);
    }

    public void initializeTimes(long creationTime, long lastAccessedTime, long thisAccessedTime, int maxInactiveInterval) {
        this.creationTime = creationTime;
        this.lastAccessedTime = lastAccessedTime;
        this.thisAccessedTime = thisAccessedTime;
        this.maxInactiveInterval = maxInactiveInterval;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    public long getThisAccessedTime() {
        return thisAccessedTime;
    }

    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    public void access() {
        // The previous request's start becomes lastAccessedTime before thisAccessedTime moves to
        // now, so a session accessed at 1000 and again at 5000 reports 1000 and 5000.
        lastAccessedTime = thisAccessedTime;
        thisAccessedTime = System.currentTimeMillis();
        newStatus = false;
    }

    public void setNewStatus(boolean newStatus) {
        this.newStatus = newStatus;
    }

    public boolean isNew() {
        return newStatus;
    }

    public boolean isExpired() {
        return isExpired(thisAccessedTime, maxInactiveInterval);
    }

    /** The expiry rule of every session and session copy: the interval in seconds, 0 or less never. */
    public static boolean isExpired(long thisAccessedTime, int maxInactiveInterval) {
        // The 1000L keeps the product in long: 1800 seconds is a 1800000 ms limit, and a very
        // large interval does not overflow int.
        return maxInactiveInterval > 0 && System.currentTimeMillis() - thisAccessedTime >= maxInactiveInterval * 1000L;
    }

    public boolean isValid() {
        return !invalidated && !isExpired();
    }

    public void invalidate() {
        // The flag is set before the attributes are cleared, so isValid already reports false
        // while they are being dropped.
        invalidated = true;
        attributes.clear();
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        // A null value removes the attribute instead, since the concurrent map rejects null
        // values.
        if (value == null) {
            removeAttribute(name);
        } else {
            attributes.put(name, value);
        }
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public ServletContextConfig getServletContextConfig() {
        return servletContextConfig;
    }

    public void setServletContextConfig(ServletContextConfig servletContextConfig) {
        this.servletContextConfig = servletContextConfig;
    }
}
