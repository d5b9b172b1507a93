/*
 * Exercises DynamicRemoteWebEngine through an anonymous subclass. Its instance initializer sets
 * serverName to server2, and its overrides fix the visible servers, approve every server check and
 * record each sent packet as target:opcode instead of sending it. The one test passes null for
 * that record, so any call to updateSession would throw NullPointerException and fail the test.
 * Together with the two results, this shows that join and login requests end without sending
 * anything when neither a backup table nor a login manager exists.
 */
package jeus.sessionmanager.servlet.impl.distributed.remote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import jeus.descriptor.JEUSDomainDescriptor;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.logininformation.LoginInformation;

import org.junit.Test;

public class DynamicRemoteWebEngineTest {

    /** An engine of server2 with no clustering that sees the given servers and records what it sends. */
    public static DynamicRemoteWebEngine seeing(DistributedSessionManagerConfig config, final List<String> sent,
            final String... servers) {
        return new DynamicRemoteWebEngine(config) {
            {
                serverName = "server2";
            }

            public Set<String> getAllCurrentServers() {
                return new HashSet<String>(Arrays.asList(servers));
            }

            public boolean checkingServer(String targetServerName, String managerName, int checkingMode) {
                return true;
            }

            public boolean updateSession(String targetServer, SessionPacket sendingPacket) {
                sent.add(targetServer + ":" + sendingPacket.getOpcode());
                return true;
            }
        };
    }

    @Test(timeout = 10000)
    public void withoutTableOrLoginManagerJoinAndLoginRequestsEndQuietly() throws Exception {
        Properties p = new Properties();
        // Names the session cluster and makes server2, which is also the engine's own name, the
        // login-manager primary.
        p.setProperty("sessioncluster.name", "remote-engine-test");
        p.setProperty("sessioncluster.loginManager.primary", "server2");
        DynamicRemoteWebEngine engine = seeing(
                new DistributedSessionManagerConfig(new JEUSDomainDescriptor(p), "server2"), null);
        // no backup assigned and the table unchanged
        engine.onSessionManagerReady("server3");
        // server2 is the login-manager target, but none is registered
        assertFalse(engine.requestLogout(new LoginInformation("scope", "u", "a")));
        assertNull(engine.requestLoginSessionId("scope", "u"));
    }
}
