package jeus.sessionmanager.servlet.impl.distributed.remote;

import java.util.HashMap;
import java.util.Map;

import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.network.transceiver.TransportSessionTransceiver;
import jeus.sessionmanager.servlet.impl.distributed.network.transceiver.TransportSessionTransceiverFactory;
import jeus.sessionmanager.servlet.service.loginmanager.JeusLoginManager;

/**
 * One remote engine per session-share scope. On the primary and the secondary login-manager
 * servers the engine comes with the cluster's login manager, registered with its transceiver
 * under the cluster name. Destroying the engine also stops its transceiver.
 */
public class DynamicRemoteWebEngineFactory {
    private static final Map<String, DynamicRemoteWebEngine> engines = new HashMap<>();

    public static synchronized DynamicRemoteWebEngine createRemoteEngine(String scope, DistributedSessionManagerConfig config) {
        DynamicRemoteWebEngine engine = engines.get(scope);
        if (engine == null) {
            engine = new DynamicRemoteWebEngine(config);
            engines.put(scope, engine);
            String server = config.getServerName();
            if (server.equals(config.getPrimaryServerName()) || server.equals(config.getSecondaryServerName())) {
                TransportSessionTransceiver transceiver =
                        TransportSessionTransceiverFactory.createSessionTransceiver(config.getNetworkScope(), config);
                transceiver.registerLoginManager(config.getClusterName(), new JeusLoginManager(config, transceiver));
            }
        }
        return engine;
    }

    public static synchronized void destroyRemoteEngine(String scope) throws Exception {
        DynamicRemoteWebEngine engine = engines.remove(scope);
        if (engine != null) {
            engine.stop(null);
            TransportSessionTransceiverFactory.destroySessionTransceiver(engine.managerConfig.getNetworkScope());
        }
    }
}
