/*
 * Stand-in for the web engine: the HTTP front of a server. It serves one web context on the
 * server's HTTP port, whose sessions the distributed session manager keeps.
 */
package jeus.servlet.engine;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import jeus.sessionmanager.servlet.impl.distributed.JeusDistributedWebSessionManager;
import jeus.sessionmanager.servlet.impl.distributed.remote.DynamicRemoteWebEngine;
import jeus.sessionmanager.servlet.spi.session.WebSession;
import jeus.util.pool.DaemonThreadFactory;

/**
 * GET / counts the visits of the session named by the JSESSIONID cookie (a new session when there
 * is none); /invalidate ends it; /login?user=u and /logout?user=u register and end the user's
 * login. Each answer names the session's external id, its count and the server. /monitor shows
 * the manager's monitoring values, /loginsession?scope=s&user=u the session id of u's login.
 */
public class WebEngine {
    private final JeusDistributedWebSessionManager manager;
    private final DynamicRemoteWebEngine remoteEngine;
    private final String serverName;
    private final int port;
    private HttpServer server;

    public WebEngine(JeusDistributedWebSessionManager manager, DynamicRemoteWebEngine remoteEngine, String serverName,
            int port) {
        this.manager = manager;
        this.remoteEngine = remoteEngine;
        this.serverName = serverName;
        this.port = port;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                WebEngine.this.handle(exchange);
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4, new DaemonThreadFactory("WebEngine-" + serverName)));
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static String parameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String user = parameter(query, "user");
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        String sessionId = null;
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                if (cookie.trim().startsWith("JSESSIONID=")) {
                    sessionId = cookie.trim().substring("JSESSIONID=".length());
                }
            }
        }
        if (path.equals("/monitor")) {
            monitor(exchange);
            return;
        } else if (path.equals("/loginsession")) {
            respond(exchange, "login session of " + user + ": "
                    + remoteEngine.requestLoginSessionId(parameter(query, "scope"), user) + "\n");
            return;
        }
        WebSession session = sessionId == null ? null : manager.getSession(sessionId);
        if (session == null) {
            session = manager.createSession();
        }
        Integer count = (Integer) session.getAttribute("count");
        String result = "";
        if (path.equals("/invalidate")) {
            manager.invalidate(session);
            result = " invalidated";
        } else if (path.equals("/login")) {
            result = manager.requestLogin(user, session.getInternalId()) ? " login " + user : " login failed";
        } else if (path.equals("/logout")) {
            result = manager.requestLogout(user, session.getInternalId()) ? " logout " + user : " logout failed";
        } else {
            count = count == null ? 1 : count + 1;
            session.setAttribute("count", count);
        }
        if (session.isValid()) {
            manager.updateSession(session);
        }
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session.getId() + "; Path=/");
        respond(exchange, "session=" + session.getId() + " count=" + (count == null ? 0 : count) + " server="
                + serverName + result + "\n");
    }

    /** The manager's monitoring values; readTimeout, connectTimeout and passivationTimeout set them. */
    private void monitor(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        if (parameter(query, "readTimeout") != null) {
            manager.setReadTimeout(Long.parseLong(parameter(query, "readTimeout")));
        }
        if (parameter(query, "connectTimeout") != null) {
            manager.setConnectTimeout(Long.parseLong(parameter(query, "connectTimeout")));
        }
        if (parameter(query, "passivationTimeout") != null) {
            manager.setPassivationTimeout(Long.parseLong(parameter(query, "passivationTimeout")));
        }
        respond(exchange, "active=" + manager.getActiveSessionCount() + "\npassivated=" + manager.getPassivatedSessionCount()
                + "\nbackup=" + manager.getBackupSessionCount() + "\npassivatedBackup="
                + manager.getPassivatedBackupSessionCount() + "\nbackupServer=" + manager.getBackupServerName()
                + "\nconnections=" + manager.getConnectionCount() + "\nreadTimeout=" + manager.getReadTimeout()
                + "\nconnectTimeout=" + manager.getConnectTimeout() + "\npassivationTimeout="
                + manager.getPassivationTimeout() + "\nuseFile=" + manager.useFile() + "\nscope="
                + manager.getSharedSessionScope() + "\nbackupTable=" + manager.getBackupTableInfo() + "\nconnectionStatus="
                + remoteEngine.getConnectionStatus() + "\n");
    }

    private static void respond(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
