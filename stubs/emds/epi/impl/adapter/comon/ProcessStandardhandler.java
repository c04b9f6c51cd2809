// Stands in for the integration platform: hands an inbound channel's events to the process engine.
package emds.epi.impl.adapter.comon;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessSignalType;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.impl.context.RuntimeContextHandle;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

public class ProcessStandardhandler {

    private static final Logger logger = Logger.getLogger("emds.runtime.process");

    private final String channelName;
    private EventPublisher eventPublisher;

    public ProcessStandardhandler(String channelName, boolean inbound) {
        this.channelName = channelName;
    }

    public void assignEventPublisher(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    /**
     * Starts the process on its own thread and returns at once.
     */
    public void signalAsynchronousMessage(FiredEvent event, ChannelQOSLevel qos) {
        start(event);
    }

    /**
     * Runs the process and waits for it at most the timeout. The handle is committed when the
     * process answers SUCESS, else rolled back, and closed either way. A process that fails or
     * does not end in time is a TechnicalException.
     */
    public SignalContainer signalSynchronousMessage(RuntimeContextHandle handle, FiredEvent event, long timeoutMillis, ChannelQOSLevel qos) throws EpiBaseException {
        try {
            ProcessSignal signal = start(event).get(timeoutMillis, TimeUnit.MILLISECONDS);
            if (signal.getSignalType() == ProcessSignalType.SUCESS)
                handle.commit();
            else
                handle.rollback();
            return new SignalContainer(signal);
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            handle.rollback();
            throw new TechnicalException("Process of " + channelName + " failed", e, true);
        } finally {
            handle.close();
        }
    }

    public void signalReceivedData(ProcessSignal processSignal, String contextObject, VariableContainer data) {
        logger.info(channelName + ": response " + processSignal.getSignalType() + " for " + contextObject);
    }

    public void signalStopOfInboundChannels() {
        logger.info(channelName + ": inbound channel stops");
    }

    private FutureTask<ProcessSignal> start(FiredEvent event) {
        FutureTask<ProcessSignal> process = new FutureTask<ProcessSignal>(() -> eventPublisher.publishEvent(event));
        Thread thread = new Thread(process, "Process of " + channelName);
        thread.setDaemon(true);
        thread.start();
        return process;
    }
}
