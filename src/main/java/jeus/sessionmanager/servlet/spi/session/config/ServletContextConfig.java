/*
 * Holds one context's sticky router, which session ids use to carry the name of the server holding
 * the session.
 */
package jeus.sessionmanager.servlet.spi.session.config;

import jeus.sessionmanager.stickyrouter.StickyRouter;

/**
 * The session settings of one web context.
 */
public class ServletContextConfig {
    private final StickyRouter stickyRouter;

    public ServletContextConfig(StickyRouter stickyRouter) {
        this.stickyRouter = stickyRouter;
    }

    public StickyRouter getStickyRouter() {
        return stickyRouter;
    }
}
