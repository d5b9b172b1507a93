/*
 * Creates a new, empty JeusDistributableWebSession on each call and attaches the given context
 * config to it before returning it.
 */
package jeus.sessionmanager.servlet.session.factory;

import jeus.sessionmanager.servlet.impl.distributed.session.JeusDistributableWebSession;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;

/**
 * Makes the empty sessions a manager fills: distributable ones.
 */
public class SessionFactory {
    public WebSession createSession(ServletContextConfig config) {
        JeusDistributableWebSession session = new JeusDistributableWebSession();
        session.setServletContextConfig(config);
        return session;
    }
}
