/*
 * Checks cluster membership across real processes: servers run as child processes through
 * bin/startServer, and the test itself joins as server3 through SCFBase and watches the leader's
 * view and the leave events. setUp writes the domain properties, with a test multicast port and
 * short detection, verification and discovery timeouts, to a temporary file that each child reads;
 * tearDown kills the children, stops the observer's transport and deletes the file. Each test
 * starts server1 first and waits 1.5 s before anything else joins.
 */
package jeus.scf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jeus.descriptor.JEUSDomainDescriptor;
import jeus.net.SocketID;
import jeus.scf.event.SCFEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Servers started with bin/startServer as child processes, watched by a member that runs in the
 * test (server3).
 */
public class ClusteringTest {
	private final List<Process> processes = new ArrayList<Process>();
	/**
	 * Leave events from the observer's listener, as "stop:<name>" or "failure:<name>", read in
	 * order by the tests with timeouts.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private File config;
	private JEUSDomainDescriptor domain;
	private SCFBase observer;

	@Before
	public void setUp() throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream("config/domain.properties")) {
			properties.load(in);
		}
		// Overrides the multicast port and shortens the timeouts; with 2000 ms detection a killed
		// member can be reported well inside the 20 s polls.
		properties.setProperty("clustering.multicast.port", "33130");
		properties.setProperty("clustering.detection.timeout", "2000");
		properties.setProperty("clustering.verification.timeout", "1000");
		properties.setProperty("clustering.discovery.timeout", "1000");
		config = File.createTempFile("clustering", ".properties");
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(config)) {
			properties.store(out, null);
		}
		domain = new JEUSDomainDescriptor(properties);
	}

	@After
	public void tearDown() throws Exception {
		for (Process process : processes) {
			// Waiting for each forced kill keeps a child of one test from still running when the
			// next test starts its servers.
			process.destroyForcibly().waitFor();
		}
		if (observer != null) {
			observer.getTransport().stop();
		}
		config.delete();
	}

	private Process startServer(String name, String... options) throws IOException {
		List<String> command = new ArrayList<String>();
		command.add("bin/startServer");
		command.add(config.getPath());
		command.add(name);
		for (String option : options) {
			command.add(option);
		}
		// Each server's output, with stderr merged, goes to its own log under target/logs.
		new File("target/logs").mkdirs();
		Process process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(new File("target/logs/clustering-" + name + ".log")).start();
		processes.add(process);
		return process;
	}

	private static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms for up to 20 s, failing the test with the given description once the
		// deadline passes.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}

	private MemberState stateOf(String name) {
		MemberInfo info = observer.getViewManager().getMemberByName(name);
		// null while the observer's view does not yet hold the member.
		return info == null ? null : info.getState();
	}

	private void joinObserver() throws Exception {
		observer = new SCFBase(new SCFConfig(domain, "server3"), new SocketID(
				"127.0.0.1", 9743));
		observer.getViewManager().addListener(new SCFEventListener() {
			public void memberLeftByStop(MemberInfo info) {
				events.add("stop:" + info.getName());
			}

			public void memberLeftByFailure(MemberInfo info) {
				events.add("failure:" + info.getName());
			}
		});
		observer.start();
		// The observer marks itself RUNNING only after a leader is known, and sends that update
		// through the leader.
		await("a leader", () -> observer.getLeader().isLeaderAssigned());
		MemberInfo myInfo = observer.getMyInfo();
		myInfo.setState(MemberState.RUNNING);
		observer.getLeader().updateMyInfo(myInfo);
	}

	@Test(timeout = 60000)
	public void firstStartedLeadsAndStatesTravelThroughTheLeader() throws Exception {
		startServer("server1");
		Thread.sleep(1500);
		startServer("server2", "-standby");
		joinObserver();
		await("server1 RUNNING, server2 STANDBY, server3 RUNNING in the leader's view",
				() -> stateOf("server1") == MemberState.RUNNING && stateOf("server2") == MemberState.STANDBY
						&& stateOf("server3") == MemberState.RUNNING);
		// server1 leads, and the observer sees every state without being the leader.
		assertEquals("server1", observer.getLeader().getCurrentLeaderName());
		assertFalse(observer.getLeader().isLeader());
	}

	@Test(timeout = 60000)
	public void killedMemberIsVerifiedAndFailed() throws Exception {
		startServer("server1");
		Thread.sleep(1500);
		Process server2 = startServer("server2");
		joinObserver();
		await("server2 RUNNING", () -> stateOf("server2") == MemberState.RUNNING);
		// A forced kill gives no graceful leave, so the observer must see a failure event and the
		// FAILED state.
		server2.destroyForcibly();
		assertEquals("failure:server2", events.poll(20, TimeUnit.SECONDS));
		assertEquals(MemberState.FAILED, stateOf("server2"));
		assertEquals("server1", observer.getLeader().getCurrentLeaderName());
	}

	@Test(timeout = 60000)
	public void killedLeaderIsReplaced() throws Exception {
		Process server1 = startServer("server1");
		Thread.sleep(1500);
		joinObserver();
		await("server1 leads", () -> "server1".equals(observer.getLeader().getCurrentLeaderName()));
		server1.destroyForcibly();
		assertEquals("failure:server1", events.poll(20, TimeUnit.SECONDS));
		// With server1 gone, the observer is the only member left and is expected to lead.
		await("a new leader", () -> observer.getLeader().isLeader());
	}

	@Test(timeout = 60000)
	public void terminatedLeaderLeavesGracefully() throws Exception {
		Process server1 = startServer("server1");
		Thread.sleep(1500);
		startServer("server2");
		joinObserver();
		await("server2 RUNNING", () -> stateOf("server2") == MemberState.RUNNING);
		// destroy asks server1 to terminate normally, so it leaves gracefully: the view shows
		// STOPPED, a leader other than server1 is chosen, a stop event arrives and no failure
		// event follows.
		server1.destroy();
		await("server1 STOPPED", () -> stateOf("server1") == MemberState.STOPPED);
		await("a new leader", () -> observer.getLeader().isLeaderAssigned()
				&& !"server1".equals(observer.getLeader().getCurrentLeaderName()));
		assertEquals("stop:server1", events.poll(5, TimeUnit.SECONDS));
		assertTrue(server1.waitFor(10, TimeUnit.SECONDS));
		assertEquals(null, events.poll(1, TimeUnit.SECONDS));
	}

	@Test(timeout = 60000)
	public void suspicionOfAliveMemberIsAnsweredByItsHealth() throws Exception {
		startServer("server1");
		Thread.sleep(1500);
		joinObserver();
		await("server1 leads", () -> "server1".equals(observer.getLeader().getCurrentLeaderName()));
		// Suspecting a healthy member gets an answer within 10 s, with no leave event and its
		// state still RUNNING.
		MemberInfo answer = observer.reportMemberFailureSuspection("server1").get(10000);
		assertNotNull(answer);
		assertEquals(null, events.poll(3, TimeUnit.SECONDS));
		assertEquals(MemberState.RUNNING, stateOf("server1"));
	}
}
