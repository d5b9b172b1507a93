/*
 * Runs cluster membership over reliable multicast, with one bound receiver and one connected
 * sender built from the same configuration. Incoming bytes are parsed and handed to handleMessage,
 * and messages of type 72 are handled in onMessage(Message). A self-rescheduling health task sends
 * a heartbeat (opcode 17) when the member has been idle, and marks silent peers suspicious. For
 * each suspicious peer, verifyFailure multicasts a state query and keeps one ConfirmFailure per
 * member in confirmingTasks. The failure is declared when every other running member answers or
 * the verification timeout expires; a STOPPED answer cancels it.
 */
package jeus.scf.net.hybrid;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import jeus.scf.FutureMemberInfo;
import jeus.scf.JeusMessage_SystemClusteringFramework;
import jeus.scf.MemberInfo;
import jeus.scf.MemberState;
import jeus.scf.SCFBase;
import jeus.scf.SCFConfig;
import jeus.scf.message.Message;
import jeus.scf.message.MessageHandler;
import jeus.scf.message.SCFMessage;
import jeus.scf.net.AbstractTransport;
import jeus.transport.Transport;
import jeus.transport.TransportException;
import jeus.transport.TransportFactory;
import jeus.transport.rmc.ReliableMulticastTransportConfig;
import jeus.transport.rmc.ReliableMulticastTransportFactory;
import jeus.transport.rmc.ReliableMulticastTransportServer;
import jeus.transport.rmc.ReliableTransport;
import jeus.transport.rmc.ReliableTransportListener;
import jeus.util.pool.ScheduleTask;
import jeus.util.pool.ScheduledExecutor;

public class HybridMulticastTransport extends AbstractTransport implements ReliableTransportListener, MessageHandler {
    /**
     * Opcodes for SCFMessages of type 72: STATE_QUERY asks peers about a member, STATE_ANSWER
     * carries their MemberInfo, and PROBE_MEMBER asks a suspected member to show it is alive.
     */
    private static final byte STATE_QUERY = 1;
    private static final byte STATE_ANSWER = 2;
    private static final byte PROBE_MEMBER = 3;
    private ReliableTransport sender;
    private ReliableMulticastTransportServer receiver;
    private final String name;
    /**
     * Updated only by the broadcast doSend, so targeted replies do not delay heartbeats; it is
     * volatile because the scheduler thread reads it.
     */
    private volatile long lastMessageSentTime;
    private final long timeout;
    /**
     * Holds at most one verification per member name; putIfAbsent in verifyFailure relies on this
     * to ignore repeat suspicions.
     */
    private final ConcurrentMap<String, ConfirmFailure> confirmingTasks = new ConcurrentHashMap<String, ConfirmFailure>();


    public HybridMulticastTransport(SCFBase base) {
        super(base);
        SCFConfig config = base.getConfig();
        name = config.getInstanceName();
        timeout = config.getDetectionTimeout();

        try {
            // Transport setup errors are wrapped unchecked, so construction fails outright instead
            // of leaving sender or receiver null.
            ReliableMulticastTransportFactory factory = (ReliableMulticastTransportFactory) TransportFactory.getTransportFactory("rmc");

            ReliableMulticastTransportConfig transportConfig = (ReliableMulticastTransportConfig) factory.createTransportConfig();
            transportConfig.setGroup(config.getGroupName());
            transportConfig.setName(name);
            transportConfig.setPort(config.getMulticastPort());
            transportConfig.setAddress(config.getMulticastAddr());
            transportConfig.setTimeToLive(config.getMulticastTimeToLive());
            transportConfig.setInterfaceAddress(config.getInterfaceAddress());
            transportConfig.setExecutorSize(1);
            receiver = (ReliableMulticastTransportServer) factory.bind(transportConfig);
            receiver.setTransportListener(this);
            sender = (ReliableTransport) factory.connect(transportConfig);
        } catch (TransportException e) {
            throw new RuntimeException(e);
        }
        registerMessageHandler(this);

        if (logger.isLoggable(JeusMessage_SystemClusteringFramework._110_LEVEL))
            logger.log(JeusMessage_SystemClusteringFramework._110_LEVEL, JeusMessage_SystemClusteringFramework._110);
    }

    /**
     * Starts the receiver before the sender; any non-IO throwable is rethrown as IOException. The
     * first health report runs one detection timeout later.
     */
    public void start() throws IOException {
        try {
            receiver.start();
            sender.start();
        } catch (Throwable e) {
            if (e instanceof IOException) {
                throw (IOException)e;
            }
            throw new IOException(e);
        }
        ScheduledExecutor.getInstance().schedule(new SendingHealthReport(), timeout);
        stopped = false;
    }

    /**
     * Once the sender stops, the health task sees it is not running and stops rescheduling itself.
     */
    public void stop() throws Exception {
        super.stop();
        try {
            sender.stop();
            receiver.stop();
        } catch (Throwable e) {
            if (e instanceof IOException) {
                throw (IOException)e;
            }
            throw new IOException(e);
        }
    }


    /**
     * The probe goes out after a random delay in [0, detectionTimeout) ms, so detection timeout
     * must be positive and fit in an int. Suppression is checked when the delay ends, so a probe
     * suppressed meanwhile is never sent.
     */
    public void reportMemberFailureSuspectionInternal(final String memberName, final FutureMemberInfo future) {
        ScheduledExecutor.getInstance().schedule(new Runnable() {
            public void run() {
                if (!future.isSuppressed()) {
                    Message request = new SCFMessage(PROBE_MEMBER);
                    request.setType(getType());
                    request.setData(memberName);
                    try {
                        send(request);
                    } catch (IOException e) {
                        // A send failure completes the future as failed and tells base that
                        // verification of this member is over.
                        future.failed(e);
                        base.verifyDone(memberName);
                    }
                }
            }
        }, new Random().nextInt((int) base.getConfig().getDetectionTimeout()), TimeUnit.MILLISECONDS);
    }

    public void doSend(Message message) throws IOException {
        sender.sendReliably(convertMessage(message));
        lastMessageSentTime = System.currentTimeMillis();
    }

    public void doSend(Message message, String target) throws IOException {
        sender.sendReliably(target, convertMessage(message));
    }

    /**
     * Messages that parseMessage cannot turn into a Message (null) are dropped.
     */
    public void onMessage(String node, byte[] message) {
        Message result = parseMessage(message);
        if (result != null) {
            handleMessage(result);
        }
    }

    public void onException(Transport transport, Exception exception) {
        if (logger.isLoggable(JeusMessage_SystemClusteringFramework._111_LEVEL))
            logger.log(JeusMessage_SystemClusteringFramework._111_LEVEL, JeusMessage_SystemClusteringFramework._111, exception);
    }

    public byte getType() {
        return 72;
    }


    public void onMessage(Message message) {
        switch (message.getOpcode()) {
            // Replies only to the querier with this member's individual view; an unknown member
            // gets a placeholder MemberInfo with -1 values.
            case STATE_QUERY: {
                String memberName = (String) message.getData();
                MemberInfo info = base.getViewManager().getMemberByNameFromIndividualView(memberName);
                Message reply = new SCFMessage(STATE_ANSWER);
                reply.setType(getType());
                if (info == null) {
                    info = new MemberInfo(message.getMemberInfo().getGroup(), memberName, -1L, -1L);
                }
                reply.setData(info);
                try {
                    send(reply, message.getMemberInfo().getName());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
            case STATE_ANSWER: {
                MemberInfo info = (MemberInfo) message.getData();

                // if no interest it don't care
                String memberName = info.getName();
                // Answers are ignored unless this member is verifying that name.
                ConfirmFailure task = confirmingTasks.get(memberName);
                if (task == null)
                    return;

                // A STOPPED state means the member left normally, so verification ends and the
                // view takes the answer's info.
                if (info.getState().equals(MemberState.STOPPED)) {
                    task.cancel();
                    confirmingTasks.remove(memberName);
                    base.getViewManager().updateMemberInfo(info, true);
                } else {
                    // Any other state counts the answer's sender toward confirming the failure.
                    task.confirm(message.getMemberInfo().getName());
                }
                break;
            }
            case PROBE_MEMBER: {
                String memberName = (String) message.getData();
                // A probe naming this member is answered with a broadcast heartbeat; a probe
                // naming another member suppresses this member's own verification of it.
                if (memberName.equals(base.getMyInfo().getName())) {
                    // opcode 17: health confirmation
                    Message reply = new SCFMessage((byte) 17);
                    try {
                        send(reply);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    base.suppressVerifying(memberName);
                }
                break;
            }
        }
    }

    /**
     * The timer is scheduled before the query goes out, so lost answers still end in a declared
     * failure. If sending fails, the entry is removed and the timer cancelled, which lets a later
     * suspicion retry.
     */
    private void verifyFailure(String memberName) {
        ConfirmFailure task = new ConfirmFailure(memberName);
        if (confirmingTasks.putIfAbsent(memberName, task) == null) {
            ScheduledExecutor.getInstance().schedule(task, base.getConfig().getVerificationTimeout());
            Message query = new SCFMessage(STATE_QUERY);
            query.setType(getType());
            query.setData(memberName);
            try {
                send(query);
            } catch (IOException e) {
                confirmingTasks.remove(memberName);
                task.cancel();
                e.printStackTrace();
            }
        }
    }


    /**
     * Expected confirmers are a snapshot of running members other than the suspect and this
     * member. Example: members A, B, C and D, with self A and suspect B, expect C and D; answers
     * from both empty the map and declare the failure early. With no such members the map starts
     * empty and only the timer decides.
     */
    private class ConfirmFailure extends ScheduleTask {
        private final ConcurrentMap<String, Boolean> confirmed = new ConcurrentHashMap<String, Boolean>();
        private final String memberName;

        ConfirmFailure(String memberName) {
            this.memberName = memberName;
            for (MemberInfo info : base.getViewManager().getAllMembers()) {
                if (info.isRunning() && !info.getName().equals(memberName) && !info.getName().equals(name)) {
                    confirmed.put(info.getName(), true);
                }
            }
        }

        /**
         * Timer expiry declares the failure even if some confirmers never answered.
         */
        public void run() {
            confirmingTasks.remove(memberName);
            base.getViewManager().onFailure(memberName);
        }

        public void confirm(String senderName) {
            // Only the first answer from an expected sender counts; repeat or unknown senders find
            // nothing to remove.
            if (confirmed.remove(senderName) != null) {
                if (confirmed.size() == 0) {
                    cancel();
                    confirmingTasks.remove(memberName);
                    base.getViewManager().onFailure(memberName);
                }
            }
        }
    }

    private class SendingHealthReport extends ScheduleTask {
        public void run() {
            if (!sender.isRunning()) return;
            long now = System.currentTimeMillis();
            try {
            	// A heartbeat is sent only when nothing has been broadcast for longer than the
            	// timeout.
            	if (now - lastMessageSentTime > timeout) {
                    // opcode 17: health confirmation
                    Message message = new SCFMessage((byte) 17);
                    try {
                        send(message);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                for (MemberInfo info : base.getViewManager().getAllMembersFromIndividualView()) {
    	            // Skips members never heard from (last available time 0), stopped members and
    	            // this member.
    	            if (info.isRunning() && info.getLastAvailableTime() != 0 && !info.getName().equals(name)) {
    	                // Threshold is timeout plus 1000 ms; with timeout 5000 and last seen at
    	                // 10000, now 16001 gives 6001 > 6000. Marking suspicious and resetting the
    	                // time keeps later runs from verifying the same member again.
    	                if (now - info.getLastAvailableTime() > timeout + 1000 && !info.isSuspicious()) {
    	                    info.setSuspicious(true);
    	                    info.setLastAvailableTime(now);
    	                    if (logger.isLoggable(JeusMessage_SystemClusteringFramework._112_LEVEL))
    	                        logger.log(JeusMessage_SystemClusteringFramework._112_LEVEL, JeusMessage_SystemClusteringFramework._112, info.getName());
    	                    verifyFailure(info.getName());
    	                }
                }
            }
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                // Reschedules for when the next heartbeat would be due, but never sooner than 1000
                // ms. With timeout 5000, a send 2000 ms ago gives 3000; a send 4500 ms ago gives
                // 500, which becomes 1000.
                ScheduledExecutor.getInstance().schedule(this, Math.max(1000, timeout - (now - lastMessageSentTime)));
            }
        }
    }
}
