package jeus.sessionmanager.servlet.impl.distributed.network.transceiver;

import jeus.sessionmanager.servlet.impl.distributed.network.SessionNetworkConstants;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;

/**
 * Where the listening side of the transceiver hands each request: registered is the manager or
 * login manager registered under the packet's target name, or null. Returns the reply.
 */
public class SessionPacketDispatcher implements SessionNetworkConstants {
    public static SessionPacket dispatch(Object registered, SessionPacket request) {
        int opcode = request.getOpcode();
        request.resetContents();
        // Only the manager check is answered so far; the other requests join with the managers.
        request.setOpcode(opcode + (registered != null && opcode == CHECK_MANAGER ? REPLY : ERROR_REPLY));
        return request;
    }
}
