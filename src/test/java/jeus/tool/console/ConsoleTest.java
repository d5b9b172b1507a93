/*
 * Runs the console's start-server and stop-server commands against a real domain. A temporary
 * domain file, built from config/domain.properties with its own ports and short timeouts, is
 * loaded once before all tests, and the console and server states carry over from one test to the
 * next. Servers are suspended, resumed or killed with POSIX signals. Each test checks the text a
 * command prints and the state that ManagedServerManager reports.
 */
package jeus.tool.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import jeus.server.admin.ManagedServerManager;
import jeus.server.admin.ManagedServerState;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The console with its admin server in this JVM; managed servers are child processes. The tests
 * with processes run in name order, each from the state the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConsoleTest {
	private static final Console console = new Console();
	private static File domainFile;

	@BeforeClass
	public static void startConsole() throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream("config/domain.properties")) {
			p.load(in);
		}
		// Sets the multicast port and shortens the detection, verification and discovery timeouts
		// to 1000.
		p.setProperty("clustering.multicast.port", "36606");
		for (String key : new String[] { "detection", "verification", "discovery" }) {
			p.setProperty("clustering." + key + ".timeout", "1000");
		}
		String[] servers = { "adminServer", "server1", "server2", "server3", "serverBad" };
		// Each server gets its ports from its place in the array: server1 has session port 26741
		// and HTTP port 26081, and server3 has HTTP port 26083, which test9 occupies.
		for (int i = 0; i < servers.length; i++) {
			p.setProperty("server." + servers[i] + ".sessionPort", String.valueOf(26740 + i));
			p.setProperty("server." + servers[i] + ".httpPort", String.valueOf(26080 + i));
		}
		// serverBad's process ends at once; node4 holds only the admin server.
		p.setProperty("server.serverBad.node", "node3");
		// serverBad's session port, index 4 and so 26744, is then replaced by a non-number.
		p.setProperty("server.serverBad.sessionPort", "bad");
		p.setProperty("domain.servers", String.join(",", servers));
		// 8000 ms is the boot limit that test9 expects to see in its message.
		p.setProperty("server.boot.timeout", "8000");
		p.setProperty("domain.nodes", "node1,node2,node3,node4");
		p.setProperty("node.node4.servers", "adminServer");
		domainFile = File.createTempFile("console", ".properties");
		try (OutputStream out = new FileOutputStream(domainFile)) {
			p.store(out, null);
		}
		// The console reads the domain from the temporary file, not from config/domain.properties.
		console.start(domainFile);
	}

	@AfterClass
	public static void stopConsole() {
		console.stop();
		// Forcibly ends any child process still running, so no managed server outlives the test
		// JVM.
		ProcessHandle.current().children().forEach(ProcessHandle::destroyForcibly);
		domainFile.delete();
	}

	private static ManagedServerState state(String server) {
		return ManagedServerManager.getServerState(server);
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms and fails after 20000 ms, below the 30000 ms timeout of the tests that
		// call it.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}

	private static void signal(String server, String signal) throws Exception {
		// Picks the first child process whose argument list holds the server name as a whole
		// argument; get() throws NoSuchElementException if none does.
		ProcessHandle process = ProcessHandle.current().children()
				.filter(h -> Arrays.asList(h.info().arguments().orElse(new String[0])).contains(server)).findFirst().get();
		// Sends the signal through the system kill command and waits for that command to finish.
		new ProcessBuilder("kill", signal, String.valueOf(process.pid())).start().waitFor();
	}

	private static void assertOutput(String line, String... expected) {
		// Each expected text only has to appear somewhere in the output; the failure message shows
		// the whole output.
		String output = console.execute(line);
		for (String text : expected) {
			assertTrue(line + " printed:\n" + output, output.contains(text));
		}
	}

	@Test(timeout = 10000)
	public void test0AliasesFindTheirCommand() {
		for (String alias : new String[] { "start-server", "startserver", "boot" }) {
			// nodeX is not in domain.nodes, so every alias must report it as UNKNOWN, which shows
			// that the alias reached the right command.
			assertOutput(alias + " -nodes nodeX", "Unable to start servers in the node [nodeX]. The node is UNKNOWN.");
		}
		for (String alias : new String[] { "stop-server", "stopserver", "down", "shutdown", "jeusexit" }) {
			assertOutput(alias + " -nodes nodeX", "Unable to stop servers. The node [nodeX] is UNKNOWN.");
		}
	}

	@Test(timeout = 10000)
	public void test0MissingTargetIsAParseError() {
		// -s with no server or node, and -to with no target, are rejected as parse errors, and the
		// usage line is printed.
		assertOutput("start-server -s", "Missing required option", "usage: start-server");
		assertOutput("stop-server -to 5", "Missing required option", "usage: stop-server");
	}

	@Test(timeout = 10000)
	public void test0EmptyNameIsRefused() {
		// Here the whole output must match exactly, including the newline.
		assertEquals("The server name or the node name should be given.\n", console.execute("start-server -servers \"\""));
		assertEquals("The server name or the node name should be given.\n", console.execute("stop-server -servers \"\""));
	}

	@Test(timeout = 10000)
	public void test0StopOfTheAdminServersNodeOnlyNotices() {
		// node4 holds only the admin server, which this command leaves running.
		assertOutput("stop-server -nodes node4", "The admin server is not stopped by this command");
	}

	@Test(timeout = 30000)
	public void test1StartOneThenRefuseIt() {
		assertOutput("start-server -servers server1", "The server server1 is RUNNING.");
		// A second start of a running server is refused.
		assertOutput("start-server -servers server1", "Unable to start the server server1: it is RUNNING.");
	}

	@Test(timeout = 30000)
	public void test2StartByNodes() {
		// One call handles several nodes: the unknown nodeX, node3 reported as holding no servers,
		// and node2, whose servers start; server3 is expected to be RUNNING afterwards.
		assertOutput("start-server -nodes node2,nodeX,node3", "in the node [nodeX]. The node is UNKNOWN.",
				"No servers exist in the node [node3].",
				"All managed servers in the node [node2] have been successfully started.");
		assertEquals(ManagedServerState.RUNNING, state("server3"));
	}

	@Test(timeout = 60000)
	public void test3StopSeveralThenStartSeveralInParallelAndInSequence() {
		assertOutput("stop-server -servers server2,server3", "All the servers have been stopped successfully.");
		assertEquals(ManagedServerState.SHUTDOWN, state("server2"));
		// Without -servers the names are given as a plain argument; -seq starts them one after
		// another.
		assertOutput("start-server server2,server3", "All the servers have been started successfully.");
		assertOutput("stop-server server2,server3", "All the servers have been stopped successfully.");
		assertOutput("start-server server2,server3 -seq", "All the servers have been started successfully.");
		assertEquals(ManagedServerState.RUNNING, state("server3"));
	}

	@Test(timeout = 30000)
	public void test4FailedStartsAreTabled() {
		// The output is a table with a padded name column: serverBad's process ends, and serverX
		// is not in the domain.
		assertOutput("start-server serverBad,serverX", "Some servers failed to start.",
				"serverBad   | The process of the server serverBad ended",
				"serverX     | The server serverX is not in the domain.");
	}

	@Test(timeout = 30000)
	public void test5StopOneAndOneThatDoesNotLeaveInTime() throws Exception {
		// SIGSTOP suspends server2, so it cannot complete a stop within the 500 ms limit, and its
		// state becomes DOWN_FAILED.
		signal("server2", "-STOP");
		assertOutput("stop-server -servers server2 -to 500",
				"Unable to stop the server: The server server2 did not stop within 500 ms.");
		assertEquals(ManagedServerState.DOWN_FAILED, state("server2"));
		// After SIGCONT the process resumes, and server2 is expected to reach a shutdown state on
		// its own.
		signal("server2", "-CONT");
		await(() -> state("server2").isShutdown());
		assertOutput("stop-server -servers server3", "The server server3 has been stopped.");
	}

	@Test(timeout = 30000)
	public void test6StandbyThenPromoted() {
		// server2 is shut down after test5, so -s starts it as STANDBY, and the next start without
		// -s brings it to RUNNING.
		assertOutput("start-server -servers server2 -s", "The server server2 is STANDBY.");
		assertOutput("start-server -servers server2", "The server server2 is RUNNING.");
	}

	@Test(timeout = 30000)
	public void test7KilledServerShowsFailedAndStartsAgain() throws Exception {
		// SIGKILL ends the process at once, and the state must turn to failed before the server is
		// started again.
		signal("server2", "-KILL");
		await(() -> state("server2").isFailed());
		assertOutput("start-server -servers server2", "The server server2 is RUNNING.");
	}

	@Test(timeout = 30000)
	public void test8StopByNodeLeavesTheAdminServer() {
		// The notice about the admin server appears here too, and the admin server must still be
		// RUNNING while server1 is SHUTDOWN.
		assertOutput("stop-server -nodes nodeX,node1", "The node [nodeX] is UNKNOWN.", "successfully sent",
				"The admin server is not stopped by this command");
		assertEquals(ManagedServerState.SHUTDOWN, state("server1"));
		assertEquals(ManagedServerState.RUNNING, state("adminServer"));
	}

	@Test(timeout = 30000)
	public void test9FailedApplicationStaysStandbyUnlessForced() throws Exception {
		// Binding 26083, server3's HTTP port, on the loopback address keeps server3 from
		// completing its start within the 8000 ms boot limit, which leaves it STANDBY. -f must
		// still bring it to RUNNING while the port is held.
		try (java.net.ServerSocket busy = new java.net.ServerSocket(26083, 1, java.net.InetAddress.getLoopbackAddress())) {
			assertOutput("start-server -servers server3", "did not start within 8000 ms");
			assertEquals(ManagedServerState.STANDBY, state("server3"));
			assertOutput("start-server -servers server3 -f", "The server server3 is RUNNING.");
		}
	}
}
