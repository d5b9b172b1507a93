package jeus.sessionmanager.servlet.util.lifecycle;

/**
 * start and stop run doStart and doStop once each: a second start, or a stop of what is not
 * started, does nothing. isStarted is true only after doStart returned; isRunning also while it
 * runs; isStopping while doStop runs.
 */
public abstract class LifeCycleSupport {
    private enum State { STOPPED, STARTING, STARTED, STOPPING }

    private volatile State state = State.STOPPED;

    public synchronized void start(Object[] param) throws Exception {
        if (state != State.STOPPED) {
            return;
        }
        state = State.STARTING;
        try {
            doStart(param);
            state = State.STARTED;
        } catch (Throwable t) {
            state = State.STOPPED;
            throw t instanceof Exception ? (Exception) t : new Exception(t);
        }
    }

    public synchronized void stop(Object[] param) throws Exception {
        if (state != State.STARTED) {
            return;
        }
        state = State.STOPPING;
        try {
            doStop(param);
        } catch (Throwable t) {
            throw t instanceof Exception ? (Exception) t : new Exception(t);
        } finally {
            state = State.STOPPED;
        }
    }

    protected abstract void doStart(Object[] param) throws Throwable;

    protected abstract void doStop(Object[] param) throws Throwable;

    public boolean isStarted() {
        return state == State.STARTED;
    }

    public boolean isStopping() {
        return state == State.STOPPING;
    }

    public boolean isRunning() {
        return state == State.STARTING || state == State.STARTED;
    }
}
