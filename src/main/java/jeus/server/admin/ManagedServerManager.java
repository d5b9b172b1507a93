package jeus.server.admin;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jeus.descriptor.JEUSDomainDescriptor;
import jeus.node.NodeManager;
import jeus.scf.MemberInfo;
import jeus.scf.MemberState;
import jeus.scf.message.Message;
import jeus.scf.message.MessageHandler;
import jeus.scf.message.SCFMessage;
import jeus.server.JeusServer;
import jeus.server.exceptions.DownFailedException;
import jeus.server.exceptions.StartFailedException;
import jeus.util.server.JeusEnvironment;

/**
 * The admin server's hold on the managed servers: their state from its clustering view, their
 * start through the node manager, and the resume and shut-down requests it sends them.
 */
public class ManagedServerManager {
	private static final byte TYPE = 90;
	private static final byte RESUME = 1;
	private static final byte SHUTDOWN = 2;

	// Servers whose stop failed while they still run.
	private static final Set<String> downFailed = ConcurrentHashMap.newKeySet();

	private static JeusServer server() {
		return JeusEnvironment.currentServerContext();
	}

	private static long timeout(String key, long defaultValue) {
		return server().getDomainDescriptor().getLong(key, defaultValue);
	}

	public static ManagedServerState getServerState(String serverName) {
		MemberInfo info = server().getSCFBase().getViewManager().getMemberByName(serverName);
		if (info == null || !info.isRunning()) {
			downFailed.remove(serverName);
		}
		if (info == null || info.getState() == MemberState.STOPPED) {
			return ManagedServerState.SHUTDOWN;
		} else if (info.getState() == MemberState.FAILED) {
			return ManagedServerState.FAILED;
		} else if (downFailed.contains(serverName)) {
			return ManagedServerState.DOWN_FAILED;
		}
		return info.getState() == MemberState.RUNNING ? ManagedServerState.RUNNING : ManagedServerState.STANDBY;
	}

	/** Launches the server and waits until it is RUNNING, or STANDBY when asked. */
	public static void startServerWithFailedException(String serverName, boolean force, boolean standby)
			throws StartFailedException {
		JEUSDomainDescriptor domain = server().getDomainDescriptor();
		if (!domain.hasServer(serverName)) {
			throw new StartFailedException("The server " + serverName + " is not in the domain.");
		}
		downFailed.remove(serverName);
		Process process;
		try {
			process = NodeManager.startServer(serverName, standby, force);
		} catch (IOException e) {
			throw new StartFailedException("The server " + serverName + " could not be launched: " + e.getMessage());
		}
		long timeout = timeout("server.boot.timeout", 60000);
		if (!await(serverName, standby ? ManagedServerState.STANDBY : ManagedServerState.RUNNING, timeout, process)) {
			throw new StartFailedException(process.isAlive()
					? "The server " + serverName + " did not start within " + timeout + " ms."
					: "The process of the server " + serverName + " ended with exit code " + process.exitValue() + ".");
		}
	}

	/** Asks a STANDBY server to start its application; true when it becomes RUNNING in time. */
	public static boolean startOnStandby(String serverName, boolean force) {
		try {
			request(serverName, RESUME, force);
		} catch (IOException e) {
			return false;
		}
		return await(serverName, ManagedServerState.RUNNING, timeout("server.boot.timeout", 60000), null);
	}

	/** Asks the server to shut down and waits up to the timeout (ms; 0 or less: the domain's) for it to leave. */
	public static void downServer(String serverName, long timeout) throws DownFailedException {
		if (!server().getDomainDescriptor().hasServer(serverName)) {
			throw new DownFailedException("The server " + serverName + " is not in the domain.");
		}
		ManagedServerState state = getServerState(serverName);
		if (state.isShutdown() || state.isFailed()) {
			throw new DownFailedException("The server " + serverName + " is not running; it is " + state + ".");
		}
		long wait = timeout > 0 ? timeout : timeout("server.shutdown.timeout", 30000);
		try {
			request(serverName, SHUTDOWN, false);
		} catch (IOException e) {
			throw new DownFailedException("The shut-down request to " + serverName + " failed: " + e.getMessage());
		}
		if (!await(serverName, ManagedServerState.SHUTDOWN, wait, null)) {
			downFailed.add(serverName);
			throw new DownFailedException("The server " + serverName + " did not stop within " + wait + " ms.");
		}
	}

	private static void request(String serverName, byte opcode, boolean force) throws IOException {
		Message message = new SCFMessage(opcode);
		message.setType(TYPE);
		message.setData(force);
		server().getSCFBase().getTransport().send(message, serverName);
	}

	/** Polls the view; false when the time runs out or the process ends first. */
	private static boolean await(String serverName, ManagedServerState state, long timeout, Process process) {
		long deadline = System.currentTimeMillis() + timeout;
		while (getServerState(serverName) != state) {
			long left = deadline - System.currentTimeMillis();
			if (left <= 0 || (process != null && !process.isAlive())) {
				return false;
			}
			try {
				Thread.sleep(Math.min(100, left));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}

	/**
	 * Registered in every server: handles the admin server's resume and shut-down requests on a
	 * thread of their own, away from the transport's receiving thread.
	 */
	public static class RequestHandler implements MessageHandler {
		private final JeusServer server;

		public RequestHandler(JeusServer server) {
			this.server = server;
		}

		public byte getType() {
			return TYPE;
		}

		public void onMessage(Message message) {
			final boolean force = Boolean.TRUE.equals(message.getData());
			final boolean resume = message.getOpcode() == RESUME;
			new Thread("admin-request") {
				public void run() {
					if (resume) {
						server.resume(force);
					} else {
						server.shutdown();
					}
				}
			}.start();
		}
	}
}
