/*
 * Checks that ViewManager turns a run of state updates for one member into listener events, and
 * checks how MemberInfo ranks two members. The first test builds an SCFBase from bare domain
 * properties and registers a listener that records each event as text in a queue. It then feeds
 * updates, a markAlive and a failure for server2, and polls the queue in order. The second test
 * only compares MemberInfo instances.
 */
package jeus.scf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jeus.descriptor.JEUSDomainDescriptor;
import jeus.scf.event.SCFEventListener;

import org.junit.Test;

public class ViewManagerTest {

	/**
	 * Builds a member of domain1 with the given name and start time, then applies the state,
	 * because the constructor does not take one.
	 */
	private static MemberInfo member(String name, long start, MemberState state) {
		MemberInfo info = new MemberInfo("domain1", name, start, 0L);
		info.setState(state);
		return info;
	}

	@Test(timeout = 10000)
	public void currentViewChangesReachListenersAsJoinedStoppedOrFailed() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("domain.name", "domain1");
		SCFBase base = new SCFBase(new SCFConfig(new JEUSDomainDescriptor(properties), "server1"), null);
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		base.getViewManager().addListener(new SCFEventListener() {
			public void memberJoined(MemberInfo info) {
				events.add("joined:" + info.getName());
			}

			public void memberLeftByStop(MemberInfo info) {
				events.add("stop:" + info.getName());
			}

			public void memberLeftByFailure(MemberInfo info) {
				events.add("failure:" + info.getName());
			}
		});
		ViewManager views = base.getViewManager();
		// The queue must hold exactly joined, stop, joined, failure. So STANDBY followed by
		// RUNNING yields a single joined event, and STOPPED yields the stop event.
		views.updateMemberInfo(member("server2", 1, MemberState.STANDBY), true);
		views.updateMemberInfo(member("server2", 1, MemberState.RUNNING), true);
		views.updateMemberInfo(member("server2", 1, MemberState.STOPPED), true);
		// The member returns under a new start time, 2. Together with the markAlive, this produces
		// only the second joined event.
		views.updateMemberInfo(member("server2", 2, MemberState.RUNNING), true);
		views.markAlive(member("server2", 2, MemberState.RUNNING));
		views.onFailure("server2");
		assertEquals("joined:server2", events.poll(5, TimeUnit.SECONDS));
		assertEquals("stop:server2", events.poll(5, TimeUnit.SECONDS));
		assertEquals("joined:server2", events.poll(5, TimeUnit.SECONDS));
		assertEquals("failure:server2", events.poll(5, TimeUnit.SECONDS));
		// A short poll that must come back empty, proving that no duplicate event, such as a
		// second joined from markAlive, follows the failure.
		assertEquals(null, events.poll(200, TimeUnit.MILLISECONDS));
		// After onFailure the individual view keeps server2 and marks it FAILED rather than
		// removing it.
		assertEquals(MemberState.FAILED, views.getMemberByNameFromIndividualView("server2").getState());
	}

	@Test
	public void aliveOutranksStoppedThenEarlierStartWinsAndNameBreaksTies() {
		MemberInfo early = member("server2", 1, MemberState.RUNNING);
		MemberInfo late = member("server1", 2, MemberState.RUNNING);
		// server3 has the same start time as early, so only the name decides: server2 sorts before
		// server3 and wins.
		MemberInfo tie = member("server3", 1, MemberState.RUNNING);
		assertTrue(early.hasHigherPriorityThan(late));
		assertFalse(late.hasHigherPriorityThan(early));
		assertTrue(early.hasHigherPriorityThan(tie));
		assertFalse(tie.hasHigherPriorityThan(early));
		// The stopped member starts earlier and sorts first by name, yet the running member still
		// outranks it, so state is compared before start time and name.
		MemberInfo stopping = member("server0", 0, MemberState.STOPPED);
		assertTrue(late.hasHigherPriorityThan(stopping));
		assertFalse(stopping.hasHigherPriorityThan(late));
	}
}
