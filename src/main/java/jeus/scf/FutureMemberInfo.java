package jeus.scf;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A pending suspicion of a member: done when the member is heard from, failed when it could not
 * be probed.
 */
public class FutureMemberInfo {
	private final CountDownLatch latch = new CountDownLatch(1);
	private volatile boolean suppressed;
	private volatile MemberInfo info;
	private volatile Exception failure;

	public boolean isSuppressed() {
		return suppressed;
	}

	public void suppress() {
		suppressed = true;
	}

	public void failed(Exception e) {
		failure = e;
		latch.countDown();
	}

	void done(MemberInfo info) {
		this.info = info;
		latch.countDown();
	}

	/** The member's info once heard from, or null when the wait ran out or the probe failed. */
	public MemberInfo get(long timeout) throws InterruptedException {
		latch.await(timeout, TimeUnit.MILLISECONDS);
		return failure == null ? info : null;
	}
}
