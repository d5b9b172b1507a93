/*
 * Runs two servers whose sessions expire quickly; the tests must run in name order because they
 * share one session. a creates a session on server1 and then starts server2, which receives that
 * session as a backup. b waits, without touching the session, until it has expired on server1 and
 * in server2's backup.
 */
package jeus.servlet.engine;

import static jeus.servlet.engine.SessionCluster.await;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Two servers whose sessions expire after 4 s: server1 starts alone, server2 joins later.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionExpiryTest {
	private static SessionCluster cluster;

	@BeforeClass
	public static void startServer1() throws Exception {
		// Restricts the session cluster to two servers, sets 4 s of inactivity before expiry, and
		// has expired sessions looked for every 500 ms, so expiry shows well within the 30 s wait.
		cluster = new SessionCluster(37303, 27500, "sessioncluster.servers", "server1,server2",
				"sessioncluster.maxInactiveInterval", "4", "sessioncluster.scavengePeriod", "500");
		cluster.start("server1");
		// count gives -1 while the server cannot be reached, so waiting for 0 also waits until
		// server1 answers.
		await("server1 serving", () -> cluster.count("server1", "active") == 0);
	}

	@AfterClass
	public static void stopCluster() throws Exception {
		cluster.destroy();
	}

	@Test(timeout = 60000)
	public void a_tableChangeDumpsThePrimariesToTheNewBackup() throws Exception {
		// A GET without a cookie creates the one session that server2 must later receive and that
		// b expects to disappear.
		cluster.get("server1", "/", null);
		cluster.start("server2");
		await("the dump to server2", () -> cluster.count("server2", "backup") == 1);
	}

	@Test(timeout = 60000)
	public void b_expiredSessionIsScavengedHereAndInTheBackup() throws Exception {
		await("the session scavenged", () -> cluster.count("server1", "active") == 0
				&& cluster.count("server2", "backup") == 0);
	}
}
