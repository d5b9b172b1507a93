/*
 * Checks JeusLoginManager, which holds one session id per scope and user. A login under a new
 * session id replaces the old one and calls sendDestroyNotice for the older session; the same id
 * again, or another user, triggers nothing. handlePacket offers the same operations over packets:
 * 512 carries a login, 513 a logout and 514 a scope,user lookup. Replies add 65536 to the opcode
 * and errors add 131072. Packets flagged FLAG_TABLE_COPY are stored without notices and without
 * calling copyToOtherServer.
 */
package jeus.sessionmanager.servlet.service.loginmanager;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.sessionmanager.servlet.service.loginmanager.duplicateloginhandler.logininformation.LoginInformation;
import jeus.util.ByteArray;

public class JeusLoginManagerTest {
    /**
     * JUnit makes a new instance for each test, so both lists and the manager start empty every
     * time.
     */
    private final List<String> notices = new ArrayList<>();
    private final List<String> copies = new ArrayList<>();
    // the clustering notice and the copies are recorded instead of sent: no cluster runs in the test
    private final JeusLoginManager manager = new JeusLoginManager(null, null) {
        protected void sendDestroyNotice(String scope, String sessionId) {
            notices.add(scope + ":" + sessionId);
        }

        protected void copyToOtherServer(int opcode, LoginInformation information) {
            copies.add(opcode + ":" + information.getSessionId());
        }
    };

    private static LoginInformation info(String user, String session) {
        return new LoginInformation("app", user, session);
    }

    @Test(timeout = 5000)
    public void secondLoginNoticesTheOlderSessionOnce() {
        assertTrue(manager.login(info("u", "s1")));
        // Logging the same session in twice, or logging in another user, sends no notice.
        assertTrue(manager.login(info("u", "s1")));
        assertTrue(manager.login(info("v", "s9")));
        assertEquals(0, notices.size());
        assertTrue(manager.login(info("u", "s2")));
        assertEquals(Arrays.asList("app:s1"), notices);
        assertEquals("s2", manager.getSessionId("app", "u"));
        // Ids are kept per scope, so the same user under another scope has none.
        assertNull(manager.getSessionId("other", "u"));
    }

    @Test(timeout = 5000)
    public void logoutRemovesOnlyTheUsersCurrentSession() {
        manager.login(info("u", "s2"));
        // A logout naming s1, which is no longer u's session, leaves s2 in place.
        manager.logout(new LoginInformation("app", "u", "s1", true));
        assertEquals("s2", manager.getSessionId("app", "u"));
        manager.logout(new LoginInformation("app", "u", "s2", true));
        assertNull(manager.getSessionId("app", "u"));
    }

    private SessionPacket request(int opcode, ByteArray content) {
        return manager.handlePacket(SessionPacket.makeSessionPacket(opcode, "cluster", content));
    }

    @Test(timeout = 5000)
    public void packets() {
        // 512 + 65536 = 66048 is the success reply to a login.
        assertEquals(66048, request(512, info("u", "s1").writeInformation()).getOpcode());
        SessionPacket reply = request(514, new ByteArray("app,u".getBytes()));
        assertEquals(66050, reply.getOpcode());
        assertEquals("s1", new String(reply.getContent().getArray()));
        // A lookup for an unknown user gets 514 + 131072 = 131586.
        assertEquals(514 + 131072, request(514, new ByteArray("app,nobody".getBytes())).getOpcode());
        assertEquals(66048, request(512, info("u", "s2").writeInformation()).getOpcode());
        assertEquals(Arrays.asList("app:s1"), notices);
        assertEquals(66049, request(513, new LoginInformation("app", "u", "s2", true).writeInformation()).getOpcode());
        assertNull(manager.getSessionId("app", "u"));
        // 515 with no content gets an error reply, 515 + 131072.
        assertEquals(515 + 131072, request(515, null).getOpcode());
    }

    @Test(timeout = 5000)
    public void tableCopyIsStoredWithoutNotices() {
        manager.login(info("u", "s1"));
        SessionPacket copy = SessionPacket.makeSessionPacket(512, "cluster");
        copy.setFlag(JeusLoginManager.FLAG_TABLE_COPY);
        // One copy packet can carry several entries; both are stored, and u's s2 replaces s1.
        copy.setContentsList(Arrays.asList(info("u", "s2").writeInformation(), info("w", "s3").writeInformation()));
        assertEquals(66048, manager.handlePacket(copy).getOpcode());
        assertEquals("s2", manager.getSessionId("app", "u"));
        assertEquals("s3", manager.getSessionId("app", "w"));
        SessionPacket logout = SessionPacket.makeSessionPacket(513, "cluster", info("u", "s2").writeInformation());
        logout.setFlag(JeusLoginManager.FLAG_TABLE_COPY);
        assertEquals(66049, manager.handlePacket(logout).getOpcode());
        assertNull(manager.getSessionId("app", "u"));
        assertEquals(0, notices.size());
        // Only the first, plain login was forwarded; the two copy packets were not sent on.
        assertEquals(Arrays.asList("512:s1"), copies);
    }
}
