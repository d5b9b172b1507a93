package jeus.scf.leader;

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

	private static void awaitLeader(Leader leader) throws InterruptedException {
		// no member answers, so this one assigns itself
		while (!leader.isLeader()) {
			Thread.sleep(50);
		}
	}

	@Test(timeout = 10000)
	public void failedLeaderQueryOrElectionRequestIsRetriedAndTheLoneMemberLeads() throws Exception {
		Properties properties = new Properties();
		properties.setProperty("domain.name", "domain1");
		properties.setProperty("clustering.discovery.timeout", "300");
		SCFBase base = new SCFBase(new SCFConfig(new JEUSDomainDescriptor(properties), "server1"), null);
		final AtomicInteger queries = new AtomicInteger();
		final AtomicInteger requests = new AtomicInteger();
		Leader leader = new Leader(base, new AbstractTransport(base) {
			public void start() {
			}

			public void doSend(Message message) throws IOException {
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
		later.setState(base.getMyInfo().getState());
		Message request = new SCFMessage((byte) 32);
		request.setMemberInfo(later);
		leader.onMessage(request);
		assertFalse(leader.isLeader());
		awaitLeader(leader);
	}
}
