/*
 * Answers are parsed with value for the keys session, count and server, and session ids end in
 * ".server" plus the owning server's name. Counts are read before each action and compared
 * afterwards, because earlier tests leave their sessions in place.
 */
package jeus.servlet.engine;

import static jeus.servlet.engine.SessionCluster.await;
import static jeus.servlet.engine.SessionCluster.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Three servers with UPGRADE fail-over. The tests run in name order on the same cluster; the last
 * ones kill and restart server1.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionReplicationTest {
	private static SessionCluster cluster;

	@BeforeClass
	public static void startCluster() throws Exception {
		cluster = new SessionCluster(37301, 27300);
		cluster.startAll("server1", "server2", "server3");
	}

	@AfterClass
	public static void stopCluster() throws Exception {
		cluster.destroy();
	}

	private static String id(String answer) {
		return value(answer, "session");
	}

	@Test(timeout = 60000)
	public void a_sessionIsReadBackAndBackedUpOnTheBackupServer() throws Exception {
		// Baseline, because server2 may already hold other backups.
		int backups = cluster.count("server2", "backup");
		String first = cluster.get("server1", "/", null);
		String second = cluster.get("server1", "/", id(first));
		assertEquals("1", value(first, "count"));
		assertEquals("2", value(second, "count"));
		assertEquals(id(first), id(second));
		assertTrue(id(first).endsWith(".server1"));
		// server2 is where server1's sessions are backed up.
		await("the backup on server2", () -> cluster.count("server2", "backup") == backups + 1);
	}

	@Test(timeout = 60000)
	public void b_stickyIdOfAnotherServerMigratesTheSession() throws Exception {
		String session = id(cluster.get("server1", "/", null));
		int active = cluster.count("server1", "active");
		// Sending server1's session id to server2 moves the session: the count of 2 shows its data
		// came along, the id gets server2's suffix, and server1 has one active session fewer.
		String moved = cluster.get("server2", "/", session);
		assertEquals("2", value(moved, "count"));
		assertEquals("server2", value(moved, "server"));
		assertTrue(id(moved).endsWith(".server2"));
		assertEquals(active - 1, cluster.count("server1", "active"));
	}

	@Test(timeout = 60000)
	public void c_monitoringComesFromTheRunningCluster() throws Exception {
		// The readTimeout parameter must come back in the monitor answer, which for server3 names
		// server1 as its backup server.
		String monitor = cluster.get("server3", "/monitor?readTimeout=7000", null);
		assertEquals("server1", value(monitor, "backupServer"));
		assertEquals("7000", value(monitor, "readTimeout"));
		assertTrue(monitor, monitor.contains("server1") && monitor.contains("server2"));
		cluster.get("server3", "/", null);
		// Creating a session on server3 leads to a connection to its backup server, seen in the
		// monitor's connections count.
		await("a connection to the backup server", () -> cluster.count("server3", "connections") > 0);
	}

	@Test(timeout = 60000)
	public void d_invalidationRemovesTheBackupToo() throws Exception {
		int backups = cluster.count("server1", "backup");
		String session = id(cluster.get("server3", "/", null));
		await("the backup on server1", () -> cluster.count("server1", "backup") == backups + 1);
		// After invalidation the backup disappears as well. The old id then gets a fresh session
		// with count 1.
		cluster.get("server3", "/invalidate", session);
		await("the backup removed", () -> cluster.count("server1", "backup") == backups);
		assertEquals("1", value(cluster.get("server3", "/", session), "count"));
	}

	@Test(timeout = 60000)
	public void e_secondLoginOfTheSameUserDestroysTheOlderSession() throws Exception {
		String older = id(cluster.get("server1", "/", null));
		assertTrue(cluster.get("server1", "/login?user=u", older).endsWith("login u"));
		String newer = id(cluster.get("server2", "/", null));
		assertTrue(cluster.get("server2", "/login?user=u", newer).endsWith("login u"));
		// The second login of u on server2 destroys the older session on server1, so a GET there
		// with the older id eventually returns a different id.
		await("the older session destroyed", () -> !older.equals(id(cluster.get("server1", "/", older))));
		String loginSession = "/loginsession?scope=domain_shared&user=u";
		// The domain-shared login session of u is the newer session's id without its suffix. After
		// logout the answer ends in null.
		assertTrue(cluster.get("server3", loginSession, null).endsWith(newer.substring(0, newer.indexOf('.'))));
		assertTrue(cluster.get("server2", "/logout?user=u", newer).endsWith("logout u"));
		assertTrue(cluster.get("server3", loginSession, null).endsWith("null"));
	}

	@Test(timeout = 90000)
	public void f_upgradeAfterFailureAndFailBackOnReturn() throws Exception {
		// read is used for the login of v and the upgrade check; kept is used for the fail-back
		// check.
		String read = id(cluster.get("server1", "/", null));
		String kept = id(cluster.get("server1", "/", null));
		// Logins on the primary login manager, server1, reach the secondary, server2, as they happen.
		assertTrue(cluster.get("server1", "/login?user=v", read).endsWith("login v"));
		assertTrue(cluster.get("server1", "/login?user=w", kept).endsWith("login w"));
		assertTrue(cluster.get("server1", "/logout?user=w", kept).endsWith("logout w"));
		// At least two, because earlier sessions of server1 may already be backed up on server2.
		await("the backups on server2", () -> cluster.count("server2", "backup") >= 2);
		cluster.kill("server1");
		// The session is found on server2, which upgraded server1's backups.
		await("server1's session upgraded on server2", () -> "2".equals(value(cluster.get("server2", "/", read),
				"count")));
		// The login manager moves to the secondary, server2, and a second login of v destroys read.
		String session = id(cluster.get("server3", "/", null));
		await("a login through the secondary", () -> cluster.get("server3", "/login?user=v", session).endsWith(
				"login v"));
		// The login of v through the secondary destroys read, so a GET with read on server2 gets a
		// new session with count 1.
		await("the older login's session destroyed", () -> "1".equals(value(cluster.get("server2", "/", read), "count")));
		assertTrue(cluster.get("server3", "/loginsession?scope=domain_shared&user=v", null).endsWith(
				session.substring(0, session.indexOf('.'))));
		// w logged out before the kill, so the secondary has no login session for w.
		assertTrue(cluster.get("server3", "/loginsession?scope=domain_shared&user=w", null).endsWith("null"));
		cluster.start("server1");
		await("the fail-back to server1", () -> cluster.count("server1", "active") >= 1);
		// Served by server1 again with count 2, so the session that server2 took over comes back
		// with its data.
		await("server1's session failed back", () -> cluster.get("server1", "/", kept).contains("count=2 server=server1"));
	}
}
