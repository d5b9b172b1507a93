/*
 * Carries session packets between servers over TCP. start opens a server socket on this server's
 * configured port, bound to the loopback address; one daemon thread accepts and each accepted
 * socket gets its own daemon thread, which reads requests in a loop, answers through handle and
 * writes the reply back. The sending side caches one Connection per target, opened in connect when
 * first needed. A failed connect is reported to clustering and to every session manager. stop
 * closes the listening socket, waits for the accepting thread, then closes the accepted sockets
 * and the outgoing connections.
 */
package jeus.sessionmanager.servlet.impl.distributed.network.transceiver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import jeus.net.SocketID;
import jeus.scf.MemberInfo;
import jeus.scf.SCFContext;
import jeus.server.JeusServer;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.JeusDistributedWebSessionManager;
import jeus.sessionmanager.servlet.impl.distributed.network.JeusMessage_SessionNetwork;
import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.util.logging.JeusLogger;
import jeus.util.server.JeusEnvironment;

/**
 * Sends session packets to the other servers over TCP, one connection per target, and answers
 * the requests that arrive on this server's session port.
 */
public class TransportSessionTransceiver implements SessionNetworkConstants {
    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger(TransportSessionTransceiver.class);

    private final String networkScope;
    private final DistributedSessionManagerConfig config;
    private final String serverName;
    // Typed Object: the transceiver only hands requests on, to SessionPacketDispatcher.
    private final Map<String, Object> managers = new ConcurrentHashMap<>();
    /**
     * Checked only when no session manager is registered under the name.
     */
    private final Map<String, Object> loginManagers = new ConcurrentHashMap<>();
    /**
     * One connection per target, shared by every sending thread; Connection.exchange lets one
     * request through at a time.
     */
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    /**
     * Kept so that stop can close them, which ends the serving threads blocked in a read.
     */
    private final Set<Socket> accepted = ConcurrentHashMap.newKeySet();
    /**
     * Null while stopped; start uses this to skip a second start.
     */
    private ServerSocket serverSocket;
    private Thread acceptor;

    TransportSessionTransceiver(String networkScope, DistributedSessionManagerConfig config) {
        this.networkScope = networkScope;
        this.config = config;
        this.serverName = config.getServerName();
    }

    public synchronized void start() throws IOException {
        if (serverSocket != null) {
            return;
        }
        int port = config.getServerINetSocketAddress(serverName).getPort();
        // Backlog of 50; bound to the loopback address, so it accepts connections only from the
        // same machine.
        final ServerSocket listening = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        serverSocket = listening;
        acceptor = daemon("SessionTransceiver-" + serverName, new Runnable() {
            public void run() {
                // When stop closes the socket, accept throws, the exception is swallowed and this
                // check ends the loop.
                while (!listening.isClosed()) {
                    try {
                        final Socket socket = listening.accept();
                        // Added before its thread starts, so a stop from now on closes it.
                        accepted.add(socket);
                        daemon("SessionTransceiver-" + serverName + "-" + socket.getPort(), new Runnable() {
                            public void run() {
                                serve(socket);
                            }
                        });
                    } catch (IOException e) {
                        // closed by stop
                    }
                }
            }
        });
        logger.log(JeusMessage_SessionNetwork._100_LEVEL, JeusMessage_SessionNetwork._100,
                serverName + "(" + networkScope + ")", listening.getLocalSocketAddress());
    }

    public synchronized void stop() {
        close(serverSocket);
        // Cleared so that start can open the port again.
        serverSocket = null;
        try {
            // the port is free again, and no connection comes in, once the accepting thread has left
            if (acceptor != null) {
                acceptor.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Closing a socket makes the blocked read in serve throw, so its thread ends and takes the
        // socket off the set.
        for (Socket socket : accepted) {
            close(socket);
        }
        // drop removes entries while they are iterated; ConcurrentHashMap iterators allow that.
        for (Map.Entry<String, Connection> entry : connections.entrySet()) {
            drop(entry.getKey(), entry.getValue());
        }
    }

    private static Thread daemon(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        // Daemon threads don't keep the JVM running.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    /* listening side */

    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true) {
                // Each reply is written before the next request is read, so requests on one socket
                // are served in order; EOFException from a closed peer ends the loop.
                SessionPacket reply = handle(SessionPacket.readFrom(in));
                // Every reply carries this server's name as sender.
                reply.setSendingServer(serverName);
                reply.writeTo(out);
            }
        } catch (IOException e) {
            // the peer closed the connection, or stop did
        } finally {
            accepted.remove(socket);
            close(socket);
        }
    }

    private SessionPacket handle(SessionPacket request) {
        int opcode = request.getOpcode();
        String target = request.getTargetName();
        try {
            Object registered = managers.get(target);
            // Session managers come first; with neither map holding the target, dispatch gets null
            // and answers with ERROR_REPLY, CHECK_MANAGER included.
            return SessionPacketDispatcher.dispatch(registered != null ? registered : loginManagers.get(target), request);
        } catch (RuntimeException e) {
            logger.log(JeusMessage_SessionNetwork._102_LEVEL, MessageFormat.format(JeusMessage_SessionNetwork._102, opcode, target), e);
            // A fresh packet with flag 0 and no contents: a failing BACKUP_SESSION (259) is
            // answered with 131331.
            return SessionPacket.makeSessionPacket(opcode + ERROR_REPLY, target);
        }
    }

    public void registerSessionManager(String name, Object manager) {
        managers.put(name, manager);
    }

    public void unRegisterSessionManager(String name) {
        managers.remove(name);
    }

    public void registerLoginManager(String name, Object loginManager) {
        loginManagers.put(name, loginManager);
    }

    public Object getLoginManager(String name) {
        return loginManagers.get(name);
    }

    /* sending side */

    /** Sends a request to the target server and returns its reply. */
    public SessionPacket sendPacket(String target, SessionPacket packet) throws IOException {
        // Sets the sender on the caller's own packet.
        packet.setSendingServer(serverName);
        while (true) {
            Connection connection = connect(target);
            try {
                return connection.exchange(packet);
            } catch (IOException e) {
                drop(target, connection);
                // A connection that served before may have been closed by the peer since: one new try.
                if (!connection.used || e instanceof SocketTimeoutException) {
                    throw e;
                }
            }
        }
    }

    /**
     * True when a connection is cached or has just been opened; a failed connect still makes the
     * failure reports.
     */
    public boolean checkAndConnectToTarget(String target) {
        try {
            connect(target);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Each connected target and the address of its connection. */
    public Map<String, String> getConnectionStatus() {
        // TreeMap sorts the entries by target name.
        Map<String, String> status = new TreeMap<>();
        for (Map.Entry<String, Connection> entry : connections.entrySet()) {
            status.put(entry.getKey(), String.valueOf(entry.getValue().socket.getRemoteSocketAddress()));
        }
        return status;
    }

    public long getConnectionCount() {
        return connections.size();
    }

    private Connection connect(String target) throws IOException {
        // Read without a lock, so two threads may both open a connection; putIfAbsent below keeps
        // one.
        Connection connection = connections.get(target);
        if (connection != null) {
            return connection;
        }
        InetSocketAddress address = addressOf(target);
        Socket socket = new Socket();
        try {
            // Thrown inside the try so a missing address gets the same logging and failure reports
            // as a failed connect.
            if (address == null) {
                throw new IOException(MessageFormat.format(JeusMessage_SessionNetwork._101, serverName, target, null));
            }
            // A timeout of 0 means wait without limit; the read timeout bounds how long exchange
            // waits for a reply before a SocketTimeoutException.
            socket.connect(address, (int) config.getConnectTimeout());
            socket.setSoTimeout((int) config.getReadTimeout());
            connection = new Connection(socket);
        } catch (IOException e) {
            close(socket);
            logger.log(JeusMessage_SessionNetwork._101_LEVEL, JeusMessage_SessionNetwork._101, serverName, target, address);
            JeusServer server = JeusEnvironment.currentServerContext();
            if (server != null && server.getSCFBase() != null) {
                // Reported only when a server context and its clustering base exist.
                server.getSCFBase().reportMemberFailureSuspection(target);
            }
            // The managers handle the target's rejoin even when their backup table does not change.
            for (Object manager : managers.values()) {
                if (manager instanceof JeusDistributedWebSessionManager) {
                    ((JeusDistributedWebSessionManager) manager).addFailedServer(target);
                }
            }
            throw e;
        }
        // The thread that loses the race closes its own socket and uses the connection already
        // stored.
        Connection existing = connections.putIfAbsent(target, connection);
        if (existing != null) {
            close(socket);
            return existing;
        }
        return connection;
    }

    /** The address the clustering view gives, else the configured one. */
    private InetSocketAddress addressOf(String target) {
        SCFContext domain = config.getDomainSCF();
        MemberInfo info = domain == null ? null : domain.getCurrentMemberInfo(target);
        SocketID id = info == null ? null : info.getAddress();
        // Clustering's current address of the member wins over the configured one.
        return id != null ? new InetSocketAddress(id.getHost(), id.getPort()) : config.getServerINetSocketAddress(target);
    }

    private void drop(String target, Connection connection) {
        // Removes only if this exact connection is still mapped, so a newer one stored by another
        // thread stays.
        connections.remove(target, connection);
        close(connection.socket);
    }

    private static class Connection {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        /**
         * Volatile because sendPacket reads it outside exchange's lock.
         */
        volatile boolean used;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        /**
         * Synchronized so only one request is in flight per connection and each reply read belongs
         * to the packet just written.
         */
        synchronized SessionPacket exchange(SessionPacket packet) throws IOException {
            packet.writeTo(out);
            SessionPacket reply = SessionPacket.readFrom(in);
            // Set only once a complete reply has been read.
            used = true;
            return reply;
        }
    }
}
