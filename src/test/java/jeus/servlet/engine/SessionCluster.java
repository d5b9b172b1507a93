/*
 * Launches the servers of a test domain as separate processes through bin/startServer and talks to
 * their web contexts over HTTP. The constructor must run first: it writes a temporary properties
 * file, based on config/domain.properties, that every started server reads. start and startAll
 * record the processes by name, and kill, stop and destroy take them back out. get, monitor, value
 * and count fetch and parse answers made of whitespace-separated key=value tokens. await polls a
 * condition for up to 30 s.
 */
package jeus.servlet.engine;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Servers of a test domain started with bin/startServer, and requests to their web contexts.
 */
public class SessionCluster {
	/**
	 * Temporary domain file shared by every server of this cluster; destroy deletes it.
	 */
	private final File config;
	/**
	 * Each server's HTTP port is this base plus the server's number.
	 */
	private final int httpBase;
	/**
	 * Running processes by server name; an entry leaves the map when its server is killed or
	 * stopped.
	 */
	private final Map<String, Process> processes = new HashMap<String, Process>();

	/** The shipped domain with its own multicast port, session and HTTP ports, and short timeouts. */
	public SessionCluster(int multicastPort, int portBase, String... settings) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream("config/domain.properties")) {
			p.load(in);
		}
		p.setProperty("clustering.multicast.port", String.valueOf(multicastPort));
		// Detection, verification and discovery all time out after 1000, so failures are noticed
		// within the tests' waits.
		for (String key : new String[] { "detection", "verification", "discovery" }) {
			p.setProperty("clustering." + key + ".timeout", "1000");
		}
		p.setProperty("sessioncluster.failoverDelay", "500");
		// For example, portBase 27300 gives session ports 27301 to 27303 and HTTP ports 27401 to
		// 27403. Only server1 to server3 receive ports.
		httpBase = portBase + 100;
		for (int i = 1; i <= 3; i++) {
			p.setProperty("server.server" + i + ".sessionPort", String.valueOf(portBase + i));
			p.setProperty("server.server" + i + ".httpPort", String.valueOf(httpBase + i));
		}
		// settings are key and value pairs read two at a time, so an odd count throws on the
		// missing value, and a later pair overrides what was set above.
		for (int i = 0; i < settings.length; i += 2) {
			p.setProperty(settings[i], settings[i + 1]);
		}
		config = File.createTempFile("sessions", ".properties");
		try (OutputStream out = new FileOutputStream(config)) {
			p.store(out, null);
		}
	}

	public void start(String server) throws Exception {
		// Each server's merged stdout and stderr is appended to a log named after the temporary
		// file and the server, so separate clusters do not share a log.
		new File("target/logs").mkdirs();
		processes.put(server, new ProcessBuilder("bin/startServer", config.getPath(), server).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/logs/" + config.getName() + "-"
						+ server + ".log"))).start());
	}

	/** Starts the servers one after another and waits until each has its backup server. */
	public void startAll(String... servers) throws Exception {
		for (String server : servers) {
			start(server);
		}
		// The waiting starts only after every server has been started, because a server's backup
		// is another member that must already be running.
		for (final String server : servers) {
			await(server + " has a backup server", () -> {
				String backupServer = value(monitor(server), "backupServer");
				// A missing key, such as from an unreachable server, and the literal text null
				// both count as having no backup yet.
				return backupServer != null && !"null".equals(backupServer);
			});
		}
	}

	public void kill(String server) throws InterruptedException {
		// The server must have been started through this instance; an unknown name makes remove
		// return null and the call fail.
		processes.remove(server).destroyForcibly().waitFor();
	}

	public void stop(String server) throws InterruptedException {
		Process process = processes.remove(server);
		// destroy, unlike destroyForcibly, asks the process to terminate normally. The server gets
		// its chance to shut down, which must end within 30 s.
		process.destroy();
		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
	}

	public void destroy() throws InterruptedException {
		// Only servers still in the map are killed here, because kill and stop have already
		// removed theirs.
		for (Process process : processes.values()) {
			process.destroyForcibly().waitFor();
		}
		config.delete();
	}

	/** GET of the path on the server with the session cookie; the answer's line, "" when unreachable. */
	public String get(String server, String path, String sessionId) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:"
					+ (httpBase + server.charAt(server.length() - 1) - '0') + path).openConnection();
			if (sessionId != null) {
				connection.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
			}
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
			}
		} catch (IOException e) {
			return "";
		}
	}

	public String monitor(String server) {
		return get(server, "/monitor", null);
	}

	public static String value(String answer, String key) {
		// Splits on single whitespace characters and returns the first token that starts with
		// key=. For example, "count=2 server=server1" with key count gives "2"; no match gives
		// null.
		for (String part : answer.split("\\s")) {
			if (part.startsWith(key + "=")) {
				return part.substring(key.length() + 1);
			}
		}
		return null;
	}

	public int count(String server, String key) {
		String value = value(monitor(server), key);
		// An unreachable server answers "", which has no key, so the result is -1. A value that is
		// not a number makes parseInt throw.
		return value == null ? -1 : Integer.parseInt(value);
	}

	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// The deadline is checked only after the condition has failed, so a condition already true
		// passes at once. Between tries the loop sleeps 100 ms.
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(100);
		}
	}
}
