package jeus.sessionmanager.servlet.impl.distributed.network.scf;

import jeus.scf.event.SCFEventListener;
import jeus.sessionmanager.servlet.impl.distributed.remote.DynamicRemoteWebEngine;

/**
 * Hands the login manager's clustering notices of its service (4097: destroy the older session of
 * a user who logged in again) to the engine.
 */
public class LoginManagerMessageListener implements SCFEventListener {
    private final String serviceName;
    private final DynamicRemoteWebEngine engine;

    public LoginManagerMessageListener(String serviceName, DynamicRemoteWebEngine engine) {
        this.serviceName = serviceName;
        this.engine = engine;
    }

    public void messageReceived(String service, String message, String scope, String parameter) {
        if (serviceName.equals(service)) {
            engine.handleMessageFromSCF(message, scope, parameter);
        }
    }
}
