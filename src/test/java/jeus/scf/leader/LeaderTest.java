/*
 * Drives Leader's election against a transport stub built on AbstractTransport, whose doSend can
 * be made to fail. A short discovery timeout of 300 keeps the waits short. The first test fails
 * the first send with opcode 16 and the first with opcode 32. It then checks that the lone member
 * still makes itself leader, drops leadership when a later-started member asks for an election,
 * and regains it. The second test stops the Leader while a retry is pending and checks that the
 * transport sees no send afterwards.
 */
package jeus.scf.leader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import jeus.descriptor.JEUSDomainDescriptor;
import jeus.scf.FutureMemberInfo;
import jeus.scf.MemberInfo;
import jeus.scf.SCFBase;
import jeus.scf.SCFConfig;
import jeus.scf.message.Message;
import jeus.scf.message.SCFMessage;
import jeus.scf.net.AbstractTransport;

import org.junit.Test;

public class LeaderTest {

	/**
	 * Polls every 50 ms with no limit of its own; the test's timeout bounds the wait.
	 */
	private static void awaitLeader(Leader leader) throws InterruptedException {
		// no member answers, so this one assigns itself
		while (!leader.isLeader()) {
			Thread.sleep(50);
		}
	}

	private static SCFBase newBase() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("domain.name", "domain1");
		// The discovery timeout is also the delay before a pending retry, which the second test's
		// sleep relies on.
		properties.setProperty("clustering.discovery.timeout", "300");
		return new SCFBase(new SCFConfig(new JEUSDomainDescriptor(properties), "server1"), null);
	}

	@Test(timeout = 10000)
	public void failedLeaderQueryOrElectionRequestIsRetriedAndTheLoneMemberLeads() throws Exception {
		SCFBase base = newBase();
		final AtomicInteger queries = new AtomicInteger();
		final AtomicInteger requests = new AtomicInteger();
		Leader leader = new Leader(base, new AbstractTransport(base) {
			public void start() {
			}

			public void doSend(Message message) throws IOException {
				// The || short-circuits, so each counter moves only for its own opcode. Only the
				// first send of each kind fails; every later send succeeds and does nothing.
				if ((message.getOpcode() == 16 && queries.incrementAndGet() == 1)
						|| (message.getOpcode() == 32 && requests.incrementAndGet() == 1)) {
					throw new IOException("network is down");
				}
			}

			public void doSend(Message message, String target) {
			}

			public void reportMemberFailureSuspectionInternal(String memberName, FutureMemberInfo future) {
			}
		});
		leader.start();
		awaitLeader(leader);

		// a later started member asks for an election; this member's own request fails to go out
		MemberInfo later = new MemberInfo("domain1", "server2", System.currentTimeMillis() + 1000, 0L);
		// Copying this member's own state leaves start time and name as the only differences.
		// server2 starts 1000 ms later and sorts after server1, so this member should win the new
		// election.
		later.setState(base.getMyInfo().getState());
		Message request = new SCFMessage((byte) 32);
		request.setMemberInfo(later);
		leader.onMessage(request);
		// Leadership is dropped inside onMessage itself, so the check right after it already sees
		// false.
		assertFalse(leader.isLeader());
		awaitLeader(leader);
	}

	@Test(timeout = 10000)
	public void stoppedLeaderWithAPendingRetrySendsNothingMore() throws Exception {
		SCFBase base = newBase();
		final AtomicInteger sendsAfterStop = new AtomicInteger();
		Leader leader = new Leader(base, new AbstractTransport(base) {
			public void start() {
				// Clears the stopped flag inherited from AbstractTransport, so that only sends
				// made after the transport is stopped get counted.
				stopped = false;
			}

			public void doSend(Message message) throws IOException {
				if (stopped) {
					sendsAfterStop.incrementAndGet();
					throw new IOException("transport stopped");
				}
			}

			public void doSend(Message message, String target) {
			}

			public void reportMemberFailureSuspectionInternal(String memberName, FutureMemberInfo future) {
			}
		});
		leader.start();

		// while this member still elects, an earlier started one asks for an election, so this
		// one waits for its announce
		MemberInfo earlier = new MemberInfo("domain1", "server0", base.getMyInfo().getStartTime() - 1000, 0L);
		earlier.setState(base.getMyInfo().getState());
		Message request = new SCFMessage((byte) 32);
		request.setMemberInfo(earlier);
		leader.onMessage(request);
		// Stops at once, while the retry for the missing announce is still scheduled.
		leader.stop();

		// the pending retry was due after 300 ms; nothing may run in three times that
		Thread.sleep(900);
		assertEquals(0, sendsAfterStop.get());
	}
}
