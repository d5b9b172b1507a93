/*
 * Runs three servers with HANOVER fail-over; b depends on a having already removed server1. a
 * creates six sessions on server1 and waits until server2 backs all of them up. It predicts with
 * getSessionIdHashNum how many sessions go to server3, kills server1, and checks the active counts
 * on server2 and server3. b creates sessions on server3, stops it normally, and checks they are
 * served on server2.
 */
package jeus.servlet.engine;

import static jeus.servlet.engine.SessionCluster.await;
import static jeus.servlet.engine.SessionCluster.value;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import jeus.sessionmanager.servlet.impl.distributed.JeusDistributedWebSessionManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Three servers with HANOVER fail-over: a failed server's backups are spread over the others, and
 * a stopping server hands its sessions over.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionHandoverTest {
	private static SessionCluster cluster;

	@BeforeClass
	public static void startCluster() throws Exception {
		cluster = new SessionCluster(37302, 27400, "sessioncluster.failover", "HANOVER");
		cluster.startAll("server1", "server2", "server3");
	}

	@AfterClass
	public static void stopCluster() throws Exception {
		cluster.destroy();
	}

	/**
	 * Each cookieless GET creates a new session; the ids are returned with their server suffix.
	 */
	private static List<String> create(String server, int count) {
		List<String> sessions = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			sessions.add(value(cluster.get(server, "/", null), "session"));
		}
		return sessions;
	}

	@Test(timeout = 90000)
	public void a_failedServersBackupsAreSpreadByHashAndFound() throws Exception {
		List<String> sessions = create("server1", 6);
		await("the backups on server2", () -> cluster.count("server2", "backup") == 6);
		int toServer3 = 0;
		for (String session : sessions) {
			// the remaining servers sorted: server2 has index 0, server3 index 1
			toServer3 += JeusDistributedWebSessionManager.getSessionIdHashNum(session.substring(0, session.indexOf('.')), 2);
		}
		final int expected = toServer3;
		cluster.kill("server1");
		// server2 must keep the rest; for example, expected 4 leaves 2 active on server2.
		await("the hand-over", () -> cluster.count("server3", "active") == expected
				&& cluster.count("server2", "active") == 6 - expected);
		for (String session : sessions) {
			// A count of 2 shows that each session kept its data, whichever server now holds it.
			// The request goes to server3 only.
			assertEquals("2", value(cluster.get("server3", "/", session), "count"));
		}
	}

	@Test(timeout = 60000)
	public void b_stoppingServerHandsItsSessionsOver() throws Exception {
		List<String> sessions = create("server3", 3);
		// Taken before the stop, because server2 already holds sessions from a. The check uses >=
		// since other sessions may also arrive.
		final int active = cluster.count("server2", "active");
		cluster.stop("server3");
		await("the hand-over to server2", () -> cluster.count("server2", "active") >= active + 3);
		for (String session : sessions) {
			assertEquals("2", value(cluster.get("server2", "/", session), "count"));
		}
	}
}
