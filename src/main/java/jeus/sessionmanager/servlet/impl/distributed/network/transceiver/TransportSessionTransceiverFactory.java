package jeus.sessionmanager.servlet.impl.distributed.network.transceiver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;

public class TransportSessionTransceiverFactory {
    private static final Map<String, TransportSessionTransceiver> transceivers = new ConcurrentHashMap<>();

    /** One transceiver per network scope: every call with the scope gets the same one. */
    public static synchronized TransportSessionTransceiver createSessionTransceiver(String networkScope,
            DistributedSessionManagerConfig config) {
        TransportSessionTransceiver transceiver = transceivers.get(networkScope);
        if (transceiver == null) {
            transceiver = new TransportSessionTransceiver(networkScope, config);
            transceivers.put(networkScope, transceiver);
        }
        return transceiver;
    }

    /** Stops the scope's transceiver and drops it, so that its port is free at once. */
    public static void destroySessionTransceiver(String networkScope) {
        TransportSessionTransceiver transceiver = transceivers.remove(networkScope);
        if (transceiver != null) {
            transceiver.stop();
        }
    }
}
