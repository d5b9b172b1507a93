/*
 * Drives SessionSCFService with membership callbacks and checks the listener events it produces,
 * which an anonymous listener appends as strings to a shared list. The events can be delivered
 * from another thread, so record and awaitEvents both lock that list: record notifies on each
 * append, and awaitEvents waits until enough events arrive or three seconds pass. The tests cover
 * joins, stops, an excluded server, and a failure reported only after the fail-over delay and then
 * followed by a reconnect.
 */
package jeus.sessionmanager.servlet.impl.distributed.network.scf;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import jeus.net.SocketID;
import jeus.scf.MemberInfo;
import jeus.scf.MemberState;

public class SessionSCFServiceTest {
    private final List<String> events = new ArrayList<>();

    private final SessionSCFActiveEventListener recorder = new SessionSCFActiveEventListener() {
        public void onSessionManagerReady(String server) { record("ready " + server); }
        public void onSessionManagerLeftByStop(String server) { record("stop " + server); }
        public void onSessionManagerLeftByFail(String server) { record("fail " + server); }
        public void onSessionManagerReconnect(String server) { record("reconnect " + server); }
    };

    private void record(String event) {
        synchronized (events) {
            events.add(event);
            events.notifyAll();
        }
    }

    /**
     * Waits in 50 ms slices until count events exist or 3000 ms have passed, then returns a copy.
     * wait releases the lock so that record can append in the meantime. On timeout the shorter
     * list makes the caller's equality assertion fail instead of hanging.
     */
    private List<String> awaitEvents(int count) throws InterruptedException {
        synchronized (events) {
            long deadline = System.currentTimeMillis() + 3000;
            while (events.size() < count && System.currentTimeMillis() < deadline) {
                events.wait(50);
            }
            return new ArrayList<>(events);
        }
    }

    private static MemberInfo member(String name, MemberState state) {
        MemberInfo info = new MemberInfo("domain1", name, 1L, 1L);
        info.setState(state);
        info.setAddress(new SocketID("127.0.0.1", 24500));
        return info;
    }

    private SessionSCFService service(long failOverDelay) {
        SessionSCFService service = new SessionSCFService("scope", null, "WebSessionCluster", recorder, failOverDelay, 60000);
        // Joins and stops of adminServer are expected to produce no event, as the first test
        // asserts.
        service.addExcludeServerName("adminServer");
        return service;
    }

    @Test(timeout = 5000)
    public void mapsJoinStopAndExcluded() throws Exception {
        SessionSCFService service = service(100);
        service.memberJoined(member("server1", MemberState.RUNNING)); // this server itself
        service.memberJoined(member("adminServer", MemberState.RUNNING));
        service.memberJoined(member("server2", MemberState.RUNNING));
        service.memberLeftByStop(member("adminServer", MemberState.STOPPED));
        service.memberLeftByStop(member("server2", MemberState.STOPPED));
        assertEquals(Arrays.asList("ready server1", "ready server2", "stop server2"), awaitEvents(3));
        // NODE_INFO_MAP is static, so it keeps what memberJoined recorded for server2 after this
        // test ends.
        assertEquals(24500, SessionSCFService.NODE_INFO_MAP.get("server2").getPort());
    }

    @Test(timeout = 5000)
    public void failureAfterDelayThenReconnect() throws Exception {
        SessionSCFService service = service(300);
        long start = System.currentTimeMillis();
        service.memberLeftByFailure(member("server2", MemberState.FAILED));
        // The failure is not reported during the memberLeftByFailure call; it arrives only after
        // the 300 ms delay, which the next two assertions check.
        assertTrue(events.isEmpty());
        assertEquals(Arrays.asList("fail server2"), awaitEvents(1));
        assertTrue(System.currentTimeMillis() - start >= 300);
        service.memberJoined(member("server2", MemberState.RUNNING));
        assertEquals(Arrays.asList("fail server2", "reconnect server2"), awaitEvents(2));
    }

    @Test(timeout = 5000)
    public void returnBeforeDelayDeliversFailureFirst() throws Exception {
        SessionSCFService service = service(60000);
        service.memberLeftByFailure(member("server3", MemberState.FAILED));
        // With a 60000 ms delay the failure could not arrive within the 3000 ms that awaitEvents
        // waits, so seeing it before the reconnect shows that the return itself delivers the
        // pending failure first.
        service.memberJoined(member("server3", MemberState.RUNNING));
        assertEquals(Arrays.asList("fail server3", "reconnect server3"), awaitEvents(2));
    }
}
