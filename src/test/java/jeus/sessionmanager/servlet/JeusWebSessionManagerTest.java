/*
 * Tests JeusWebSessionManager through LocalManager, which keeps sessions in an
 * AdvancedLocalSessionStation without a cluster; the same file also checks StickyRouter's id
 * format. In LocalManager, creation stores a session under its id, lookup strips the sticky suffix
 * and reads the local station, destruction removes by internal id and updates do nothing. The
 * scavenger only counts down a latch, so a test can see it running. manager() sets a 50 ms
 * scavenge period.
 */
package jeus.sessionmanager.servlet;

import static org.junit.Assert.*;

import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import jeus.descriptor.JEUSDomainDescriptor;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.station.AdvancedLocalSessionStation;
import jeus.sessionmanager.servlet.session.JeusWebSession;
import jeus.sessionmanager.servlet.session.factory.SessionFactory;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.stickyrouter.StickyRouter;

public class JeusWebSessionManagerTest {
    static class LocalManager extends JeusWebSessionManager {
        /**
         * Two countdowns prove that the scavenger runs repeatedly, not just once.
         */
        final CountDownLatch scavenges = new CountDownLatch(2);

        LocalManager(DistributedSessionManagerConfig config) {
            super("web", new SessionFactory(), new ServletContextConfig(new StickyRouter("server1")), config);
            // Assigned after the super constructor, which sets sessionConfig used here.
            localStation = new AdvancedLocalSessionStation(sessionConfig, config);
        }

        protected WebSession doCreateSession(ServletContextConfig config, String id) {
            JeusWebSession s = (JeusWebSession) sessionFactory.createSession(config);
            long now = System.currentTimeMillis();
            s.setSessionId(id);
            // The third time is the last-access time, which selectLastSession compares, and the
            // fourth is the allowed inactivity.
            s.initializeTimes(now, now, now, getMaxInactiveInterval());
            storeSession(id, s);
            return s;
        }

        protected WebSession doGetSession(String externalId) {
            // strip drops any server suffix, so an id sticky to another server still finds the
            // local session.
            return localStation.getSession(sessionConfig.getStickyRouter().strip(externalId), true);
        }

        protected void doUpdateSession(WebSession s, boolean sync) {
        }

        protected void doDestroySession(WebSession s) {
            removeSession(s.getInternalId());
        }

        public void doScavenge() {
            scavenges.countDown();
        }
    }

    static LocalManager manager() {
        Properties p = new Properties();
        p.setProperty("sessioncluster.scavengePeriod", "50");
        return new LocalManager(new DistributedSessionManagerConfig(new JEUSDomainDescriptor(p), "server1"));
    }

    @Test
    public void stickyIdSplitsIntoInternalIdAndServer() {
        StickyRouter router = new StickyRouter("server2");
        // attach appends "." and the server name. strip removes everything from the dot onwards;
        // an id without a dot stays unchanged and names no sticky server.
        assertEquals("abc.server2", router.attach("abc"));
        assertEquals("abc", router.strip("abc.server1"));
        assertEquals("server1", router.getStickyServerName("abc.server1"));
        assertEquals("abc", router.strip("abc"));
        assertNull(router.getStickyServerName("abc"));
    }

    @Test(timeout = 10000)
    public void sessionLivesUntilInvalidatedOrExpiredAndScavengerRuns() throws Exception {
        LocalManager manager = manager();
        manager.start(null);
        WebSession s = manager.createSession();
        assertTrue(s.getId().endsWith(".server1"));
        // Looking up the id with another server's suffix gives back the same object.
        assertSame(s, manager.getSession(s.getInternalId() + ".server2"));
        // Having been fetched once, the session is no longer new.
        assertFalse(s.isNew());
        manager.invalidate(s);
        assertNull(manager.getSession(s.getId()));
        WebSession old = manager.createSession();
        ((JeusWebSession) old).initializeTimes(0, 0, 0, 1);
        assertNull(manager.getSession(old.getId()));
        assertEquals(0, manager.getAllSessionCount());
        // Waits for two scavenger runs of the 50 ms period.
        assertTrue(manager.scavenges.await(5, TimeUnit.SECONDS));
        manager.stop(null);
        // After stop the manager creates no more sessions and returns null.
        assertNull(manager.createSession());
    }

    @Test
    public void selectLastSessionPrefersTheValidOneAccessedLast() {
        LocalManager manager = manager();
        JeusWebSession a = new JeusWebSession(), b = new JeusWebSession();
        long now = System.currentTimeMillis();
        // a was last accessed 10 ms ago and b 5 ms ago, so b wins. A null argument yields the
        // other session, an invalidated one loses, and when both are unusable the result is null.
        a.initializeTimes(now, now, now - 10, 60);
        b.initializeTimes(now, now, now - 5, 60);
        assertSame(b, manager.selectLastSession(a, b));
        assertSame(a, manager.selectLastSession(a, null));
        b.invalidate();
        assertSame(a, manager.selectLastSession(a, b));
        a.initializeTimes(0, 0, 0, 1);
        assertNull(manager.selectLastSession(a, b));
    }
}
