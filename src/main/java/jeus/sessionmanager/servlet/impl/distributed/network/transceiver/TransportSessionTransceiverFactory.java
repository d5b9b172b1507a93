package jeus.sessionmanager.servlet.impl.distributed.network.transceiver;

import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;

public class TransportSessionTransceiverFactory {
    /** One transceiver per remote engine; the network scope only names it. */
    public static TransportSessionTransceiver createSessionTransceiver(String networkScope,
            DistributedSessionManagerConfig config) {
        return new TransportSessionTransceiver(networkScope, config);
    }
}
