/*
 * Runs one server of the domain as its own process. main loads the domain descriptor, checks that
 * the named server is in it, and reads the -standby and -force flags. start joins the cluster
 * through SCFBase, which listens on the server's host and session port. Unless -standby was given,
 * resume then starts the session-cluster web application and publishes RUNNING to the leader.
 * shutdown stops the application, leaves the cluster and releases the latch that main waits on.
 * resume and shutdown are synchronized, so they never overlap.
 */
package jeus.server;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.net.SocketID;
import jeus.scf.MemberInfo;
import jeus.scf.MemberState;
import jeus.scf.SCFBase;
import jeus.scf.SCFConfig;
import jeus.servlet.engine.WebEngine;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.JeusDistributedWebSessionManager;
import jeus.sessionmanager.servlet.impl.distributed.remote.DynamicRemoteWebEngineFactory;
import jeus.sessionmanager.servlet.session.factory.SessionFactory;
import jeus.sessionmanager.servlet.spi.session.config.ServletContextConfig;
import jeus.sessionmanager.stickyrouter.StickyRouter;
import jeus.server.admin.ManagedServerManager;
import jeus.util.logging.JeusLogger;
import jeus.util.server.JeusEnvironment;

/**
 * A server of the domain: joins the cluster in STANDBY, starts its application and publishes
 * RUNNING, and leaves the cluster on shutdown.
 * Usage: JeusServer <domain.properties> <server> [-standby] [-force]
 */
public class JeusServer {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger(JeusServer.class);

	private final JEUSDomainDescriptor domain;
	private final String serverName;
	private final boolean standby;
	private final boolean force;
	/**
	 * Counted down once, by shutdown. main blocks on it, and shutdown checks its count to return
	 * early on a second call.
	 */
	private final CountDownLatch stopped = new CountDownLatch(1);
	/**
	 * Null until start runs; shutdown skips it while null.
	 */
	private SCFBase scfBase;
	/**
	 * Set only after both the manager and the web engine started, so a failed start leaves it null
	 * and a later resume tries again.
	 */
	private JeusDistributedWebSessionManager sessionManager;
	private WebEngine webEngine;

	public JeusServer(JEUSDomainDescriptor domain, String serverName, boolean standby, boolean force) {
		this.domain = domain;
		this.serverName = serverName;
		this.standby = standby;
		this.force = force;
	}

	public static void main(String[] args) throws Exception {
		// Fewer than two arguments prints the usage and exits with status 2.
		if (args.length < 2) {
			System.err.println("usage: startServer <domain.properties> <server> [-standby] [-force]");
			System.exit(2);
		}
		JEUSDomainDescriptor domain = JEUSConfigurationRoot.load(new File(args[0])).getRuntimeDomainDescriptor();
		if (!domain.hasServer(args[1])) {
			System.err.println("The server " + args[1] + " is not in the domain.");
			System.exit(2);
		}
		boolean standby = false;
		boolean force = false;
		// Flags are read from the third argument on; unknown ones are ignored and repeated ones
		// change nothing.
		for (int i = 2; i < args.length; i++) {
			standby |= args[i].equals("-standby");
			force |= args[i].equals("-force");
		}
		final JeusServer server = new JeusServer(domain, args[1], standby, force);
		// The hook runs on JVM termination; after a normal stop, shutdown sees the latch at zero
		// and returns at once.
		Runtime.getRuntime().addShutdownHook(new Thread("shutdown") {
			public void run() {
				server.shutdown();
			}
		});
		server.start();
		// Released by shutdown, whether the hook or an admin shut-down request called it.
		server.stopped.await();
		System.exit(0);
	}

	public void start() throws Exception {
		// Set first, so code that looks up the current server context, such as the session
		// config's SCF lookups, finds this server.
		JeusEnvironment.setCurrentServerContext(this);
		scfBase = new SCFBase(new SCFConfig(domain, serverName), new SocketID(domain.getServerHost(serverName),
				domain.getSessionPort(serverName)));
		// Registered before start, so resume and shut-down requests from the admin server have a
		// handler once the server joins.
		scfBase.getTransport().registerMessageHandler(new ManagedServerManager.RequestHandler(this));
		scfBase.start();
		logger.log(Level.INFO, "The server {0} joined the domain {1} in STANDBY.", serverName, getDomainName());
		// With -standby the server stays in STANDBY until a RESUME request calls resume(force).
		if (!standby) {
			resume();
		}
	}

	/** Starts the application; the server becomes RUNNING when it started, or with -force. */
	public void resume() {
		resume(force);
	}

	public synchronized void resume(boolean force) {
		boolean started = startApplication();
		// With force, RUNNING is published even when the application failed to start.
		if (started || force) {
			publishState(MemberState.RUNNING);
		}
	}

	/** The application of a session-cluster server: a web context whose sessions the distributed manager keeps. */
	private boolean startApplication() {
		DistributedSessionManagerConfig config = new DistributedSessionManagerConfig(domain, serverName);
		// Nothing to start counts as started: an application that is already running, or a server
		// outside the session cluster. Such a resume just publishes RUNNING again.
		if (sessionManager != null || !config.getClusterServers().contains(serverName)) {
			return true;
		}
		JeusDistributedWebSessionManager manager = new JeusDistributedWebSessionManager(config.getSessionManagerName(),
				new SessionFactory(), new ServletContextConfig(new StickyRouter(serverName)), config);
		try {
			// The manager starts before the web engine that is built on it.
			manager.start(null);
			webEngine = new WebEngine(manager, DynamicRemoteWebEngineFactory.createRemoteEngine(
					config.getSessionShareScope(), config), serverName, domain.getHttpPort(serverName));
			webEngine.start();
			sessionManager = manager;
			return true;
		} catch (Exception e) {
			logger.log(Level.WARNING, "The application of " + serverName + " failed to start.", e);
			// Undoes a partial start: the engine, if one was assigned, and the manager.
			stopApplication(manager);
			return false;
		}
	}

	private void stopApplication(JeusDistributedWebSessionManager manager) {
		if (webEngine != null) {
			webEngine.stop();
			webEngine = null;
		}
		try {
			manager.stop(null);
		} catch (Exception e) {
			logger.log(Level.WARNING, "The application of " + serverName + " did not stop cleanly.", e);
		}
	}

	private void publishState(MemberState state) {
		MemberInfo myInfo = scfBase.getMyInfo();
		myInfo.setState(state);
		// The leader spreads the new state; the admin server polls that view to see RUNNING.
		scfBase.getLeader().updateMyInfo(myInfo);
		logger.log(Level.INFO, "The server {0} is {1}.", serverName, state);
	}

	public synchronized void shutdown() {
		// A zero count means shutdown already ran.
		if (stopped.getCount() == 0) {
			return;
		}
		try {
			// The application stops before the server leaves the cluster.
			if (sessionManager != null) {
				stopApplication(sessionManager);
			}
			if (scfBase != null) {
				scfBase.stop();
			}
			logger.log(Level.INFO, "The server {0} left the domain.", serverName);
		} catch (Exception e) {
			logger.log(Level.WARNING, "The server " + serverName + " could not leave the domain cleanly.", e);
		} finally {
			// Released even when stopping fails, so main still exits.
			stopped.countDown();
		}
	}

	public String getServerName() {
		return serverName;
	}

	public String getDomainName() {
		return domain.getDomainName();
	}

	public String getDomainAdminServerName() {
		return domain.getAdminServerName();
	}

	public JEUSDomainDescriptor getDomainDescriptor() {
		return domain;
	}

	public SCFBase getSCFBase() {
		return scfBase;
	}
}
