package jeus.servlet.engine;

import static jeus.servlet.engine.SessionCluster.await;

import org.junit.After;
import org.junit.Test;

public class SessionExpiryTest {
	private SessionCluster cluster;

	@After
	public void stopCluster() throws Exception {
		cluster.destroy();
	}

	@Test(timeout = 60000)
	public void expiredSessionIsScavengedHereAndInTheBackup() throws Exception {
		cluster = new SessionCluster(37303, 27500, "sessioncluster.servers", "server1,server2",
				"sessioncluster.maxInactiveInterval", "2", "sessioncluster.scavengePeriod", "500");
		cluster.startAll("server1", "server2");
		cluster.get("server1", "/", null);
		await("the backup on server2", () -> cluster.count("server2", "backup") == 1);
		await("the session scavenged", () -> cluster.count("server1", "active") == 0
				&& cluster.count("server2", "backup") == 0);
	}
}
