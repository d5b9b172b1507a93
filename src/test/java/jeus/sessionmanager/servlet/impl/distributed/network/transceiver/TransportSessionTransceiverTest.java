/*
 * Runs two transceivers, a and b, in one JVM on the session ports 24000 and 24001, taken from an
 * in-memory domain, and sends SessionPackets between them. Server c is configured on 24002, where
 * nothing listens, which makes it an unreachable target. b registers a manager named app, so
 * packets addressed to app get a normal reply and packets to any other name get an error reply.
 * The last test needs no network and only serialises a packet to bytes and back.
 */
package jeus.sessionmanager.servlet.impl.distributed.network.transceiver;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import jeus.descriptor.JEUSDomainDescriptor;
import jeus.scf.SCFContext;
import jeus.sessionmanager.servlet.config.DistributedSessionManagerConfig;
import jeus.sessionmanager.servlet.impl.distributed.network.packet.SessionPacket;
import jeus.util.ByteArray;

public class TransportSessionTransceiverTest {
    private TransportSessionTransceiver a, b;

    private static TransportSessionTransceiver transceiver(String name) {
        Properties domain = new Properties();
        domain.setProperty("domain.servers", "a,b,c");
        domain.setProperty("server.a.sessionPort", "24000");
        domain.setProperty("server.b.sessionPort", "24001");
        domain.setProperty("server.c.sessionPort", "24002"); // nobody listens
        domain.setProperty("sessioncluster.connectTimeout", "1000");
        domain.setProperty("sessioncluster.readTimeout", "2000");
        return TransportSessionTransceiverFactory.createSessionTransceiver(name, // one transceiver per scope
                new DistributedSessionManagerConfig(new JEUSDomainDescriptor(domain), name) {
                    public SCFContext getDomainSCF() {
                        return null; // no server runs in the test: the configured addresses are used
                    }
                });
    }

    private void startBoth() throws IOException {
        a = transceiver("a");
        b = transceiver("b");
        a.start();
        b.start();
        b.registerSessionManager("app", new Object());
    }

    @After
    public void stop() {
        // packetRoundTrip never calls startBoth, so a stays null there and nothing is stopped.
        if (a != null) {
            a.stop();
            b.stop();
        }
    }

    @Test(timeout = 10000)
    public void requestAndReply() throws IOException {
        startBoth();
        SessionPacket request = SessionPacket.makeSessionPacket(5, "app");
        request.setFlag(2);
        SessionPacket reply = a.sendPacket("b", request);
        // A reply's opcode is the request's plus 65536, here 5 + 65536 = 65541, and the flag 2
        // comes back unchanged.
        assertEquals(5 + 65536, reply.getOpcode());
        assertEquals(2, reply.getFlag());
        assertEquals("b", reply.getSendingServer());
        // The connection made for the first request stays open in a afterwards.
        assertEquals(1, a.getConnectionCount());
        // b restarts: the kept connection is dead, a new one is made
        b.stop();
        b = transceiver("b");
        b.start();
        b.registerSessionManager("app", new Object());
        assertEquals(5 + 65536, a.sendPacket("b", SessionPacket.makeSessionPacket(5, "app")).getOpcode());
    }

    @Test(timeout = 10000)
    public void errorReplyForUnknownManager() throws IOException {
        startBoth();
        // An error reply adds 131072 to the request opcode: 259 becomes 131331 and 5 becomes
        // 131077, because no manager named nobody is registered on b.
        assertEquals(259 + 131072, a.sendPacket("b", SessionPacket.makeSessionPacket(259, "nobody")).getOpcode());
        assertEquals(5 + 131072, a.sendPacket("b", SessionPacket.makeSessionPacket(5, "nobody")).getOpcode());
    }

    @Test(timeout = 10000)
    public void unreachableTarget() throws IOException {
        startBoth();
        try {
            // Nothing listens on port 24002, so sending to c must throw IOException; fail() runs
            // only if it does not.
            a.sendPacket("c", SessionPacket.makeSessionPacket(5, "app"));
            fail();
        } catch (IOException expected) {
        }
        assertFalse(a.checkAndConnectToTarget("c"));
        // a sent nothing to b in this test, so a count of 0 means the failed attempts to c left no
        // connection behind.
        assertEquals(0, a.getConnectionCount());
    }

    @Test(timeout = 10000)
    public void packetRoundTrip() throws IOException {
        SessionPacket packet = SessionPacket.makeSessionPacket(263, "app", new ByteArray(new byte[] { 1, 2 }));
        // An empty second content is appended so the round trip also covers a zero-length entry;
        // the read packet must still hold two contents, and getContent gives the first.
        packet.getContentsList().add(new ByteArray(new byte[0]));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        packet.writeTo(new DataOutputStream(bytes));
        SessionPacket read = SessionPacket.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(263, read.getOpcode());
        assertEquals("app", read.getTargetName());
        assertEquals(2, read.getContentsList().size());
        assertTrue(Arrays.equals(new byte[] { 1, 2 }, read.getContent().getArray()));
    }
}
