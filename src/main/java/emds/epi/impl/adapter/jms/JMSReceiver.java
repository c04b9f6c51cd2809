package emds.epi.impl.adapter.jms;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.process.TransactionSpec;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.InboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.event.EventAction;
import emds.epi.decl.server.event.EventSource;
import emds.epi.decl.server.event.EventType;
import emds.epi.decl.server.landscape.TransactionFactory;
import emds.epi.decl.server.landscape.TransactionHandler;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessSignalType;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.impl.adapter.comon.KpiChannelFactory;
import emds.epi.impl.adapter.comon.KpiChannelManager;
import emds.epi.impl.adapter.comon.ProcessStandardhandler;
import emds.epi.impl.adapter.comon.SignalContainer;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.context.TransactionAdapter;
import emds.util.EventHelper;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;

import java.io.Serializable;
import java.util.Date;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.NamingException;
import javax.xml.namespace.QName;

/**
 * Allows to obtain messages from a queue.
 */

public class JMSReceiver extends JMSBaseChannel implements InboundChannel
{

  private JmsReceiverListener receiverListener;
  private MessageConsumer     messageConsumer;
  private QName               name;
  private long                signaledMessages = 0;
  private long                errorMessages    = 0;
  private long                generalErrors = 0;
  private Date                startedAt     = null;
  private String              lastError     = null;

  private volatile boolean m_bRunning = false;

  // Handler for the process invocation
  private ProcessStandardhandler standardHandler = null;

  // The JMS-Messagehandler
  private JMSReceiverThread receiverThread = null;

  private long            transactionTimeout = 0;
  private TransactionSpec localTaSpec        = null;

  private TransactionHandler activeTransaction = null;

  private boolean isConnected = false;

  private long errorDelay;

  private KpiChannelManager kpiManager = null;

  /**
   * This is the thread, which is listening to the incoming messages to be transferred to the process engine.
   */
  private class JMSReceiverThread extends Thread
  {
    // True, if the receiver is running. It is set before the thread starts, so an early shutdown()
    // is not undone by run().
    private volatile boolean isRunning = true;

    /**
     * Runs the message polling, waits and polls again.
     */
    @Override
    public void run()
    {
      setName("JMSReceiverThread " + JMSReceiver.this.getConfig().getName());

      while (isRunning)
      {

        checkForJmsMessages();
        // A stop that arrived during the check skips the sleep.
        if (!isRunning)
        {
          break;
        }

        try
        {
          // This is a fixed 10-second pause between rounds. The interrupt from shutdown() cuts it
          // short.
          Thread.sleep(10000);
        }
        catch (InterruptedException ex)
        {
          // don't care - we want to resume polling
        }

        // This also runs after a sleep cut short by shutdown, once more before the loop condition
        // ends the thread.
        factory.invalidateAll(JMSReceiver.this);
      }
    }

    /**
     * Shuts down the thread
     */
    public void shutdown()
    {
      // The flag is cleared before the interrupt, so a loop woken early from its sleep sees false
      // and exits.
      isRunning = false;
      interrupt();
    }
  }

  /**
   * Return special inbound-channel config
   */
  public JMSInboundConfig getInboundConfig()
  {
    return (JMSInboundConfig) getConfig();
  }

  protected void establishConnection() throws JMSException, NamingException, EpiBaseException
  {
    factory.establishConnection(this);
    isConnected = true;
  }

  public void start() throws EpiBaseException
  {
    // Repeated calls to start() while running do nothing.
    if (!m_bRunning)
    {
      // The flag is set before the thread starts, so its first round already sees the channel
      // running.
      m_bRunning = true;
      receiverThread = new JMSReceiverThread();
      receiverThread.start();
      startedAt = new Date();
      super.start();
    }
  }

  protected void closeJMS() throws JMSException, EpiBaseException
  {
    try
    {
      isConnected = false;
      if (messageConsumer != null)
      // The interrupt flag should be reset for just one command!
      {
        // Thread.interrupted() clears the flag only while close() runs and it is restored right
        // after, so an interrupt from shutdown() still reaches the polling loop.
        boolean wasInterrupted = Thread.interrupted();
        messageConsumer.close();
        if (wasInterrupted)
        {
          Thread.currentThread().interrupt();
        }
      }
    }
    finally
    {
      // The consumer is dropped and the transport released even when close() throws, so the next
      // round never reuses a consumer from a closed connection.
      messageConsumer = null;
      super.close();
    }
  }

  /**
   * Check all parameters and look for JMS-messages
   */
  public void checkForJmsMessages()
  {
    if (getInboundConfig().isGlobalTransaction())
    {
      checkJmsMessagesWithXASupport();
    }
    else
    {
      checkJmsMessagesNoXA();
    }
  }

  /**
   * Checks new messages from the JMS - entries take into account the transactional behaviour.
   */
  public void checkJmsMessagesWithXASupport()
  {
    TransactionFactory transactionFactory = ServiceRegistry.getServiceInstance("TransactionFactory", TransactionFactory.class);
    Message message = null;
    ProcessSignalType signal = null;

    try
    {
      do
      {

        // This is one global transaction per message. The connection is established only after the
        // scope is entered, so it is opened inside that transaction.
        activeTransaction = transactionFactory.startTransaction(localTaSpec, true);
        activeTransaction.beginTransaction();
        transactionFactory.enterTransactionScope(activeTransaction.getTransactionIdentifier());
        activeTransaction.setOwner(name.toString());

        // listen for incoming messages
        establishConnection();

        do
        {
          // look for a message and continue, if one is found. Do this asynchronous to have a controlled way to
          // terminate
          message = messageConsumer.receive(1000);
        }
        while (m_bRunning && (message == null));

        if (message != null)
        {
          signal = onReceiveMessageFromJms(message, activeTransaction.getTransactionIdentifier());
          // In synchronous mode the process result decides the outcome: SUCESS commits in two
          // phases, and anything else rolls back. In asynchronous mode the commit is left to
          // checkTransactionFinish.
          if (getInboundConfig().isExecSyncrhon())
          {
            if (signal == ProcessSignalType.SUCESS)
            {
              activeTransaction.prepareTransaction();
              activeTransaction.commitTransaction();
              activeTransaction = null;
            }
            else
            {
              activeTransaction.rollbackTransaction();
              activeTransaction = null;
              try
              {
                // The pause after a rollback keeps a message that fails every time from being
                // retried at full speed.
                Thread.sleep(errorDelay);
              }
              catch (InterruptedException ignore)
              {

              }
            }
          }
        }

      }
      while (message != null);

      // The transaction opened for the last wait carried no message, so it is rolled back.
      if (activeTransaction != null)
      {
        activeTransaction.rollbackTransaction();
      }
    }
    catch (Exception ex)
    {
      handleJMSException(ex);
      try
      {
        if (activeTransaction != null)
        {
          activeTransaction.rollbackTransaction();
          activeTransaction = null;
        }
      }
      catch (EpiBaseException ex2)
      {
        LogHelper.logError("Failed to rollback the transaction", ex2);
      }
    }
    finally
    {
      if (activeTransaction != null)
      {
        // Any transaction still held is detached from this thread, so the thread does not keep it
        // as its scope.
        transactionFactory.detachTransaction(activeTransaction.getTransactionIdentifier());
      }

      try
      {
        // Close failures are ignored so that polling resumes on the next round.
        closeJMS();
      }
      catch (Exception ex)
      {
      }
    }
  }

  /*
   * Logs the JMS-Exception
   */
  private void handleJMSException(Exception ex)
  {
    // Errors are counted, logged and delayed only while running. Errors raised during a stop are
    // dropped silently.
    if (m_bRunning)
    {
      lastError = ex.getLocalizedMessage();
      generalErrors++;
      LogHelper.logError("JMS-Receiver: Failed to look for ingoing messages", ex);

      EventHelper.logException(EventType.ERROR, EventSource.CHANNEL_INSTANCE, EventAction.UNDEFINED,
              "JMS-Receiver: " + getConfig().getDescription(),
              EventHelper.createScenarioContext(getConfig().getName(), getConfig().getProcessScenarioID(), EventHelper.createElementContext(getConfig().getReference()), null),
              EventHelper.createFromThrowable(getConfig().getName(), ex));

      try
      {
        // sleep a longer time after an error in order to avoid high load, if the error is persistent
        Thread.sleep(errorDelay);
      }
      catch (InterruptedException e)
      {
        // don't care in this case
      }
    }
  }

  /**
   * Checks the JMS-entries without transaction support
   */
  public void checkJmsMessagesNoXA()
  {
    Message message = null;

    try
    {
      establishConnection();

      do
      {
        // Waits in steps of a second, as the XA loop does, so a stop ends the loop without relying
        // on the interrupt.
        message = messageConsumer.receive(1000);
        if (message != null)
        {
          onReceiveMessageFromJms(message, null);
        }
      }
      while (message != null || m_bRunning);
    }
    catch (Exception ex)
    {
      handleJMSException(ex);
    }
    finally
    {
      try
      {
        closeJMS();
      }
      catch (Exception exc2)
      {
        // nothing to do in this case
      }
    }
  }

  private void prepareNonXaHandling()
  {

    // This applies only to non-XA channels. Committing or rolling back the runtime context commits
    // or rolls back the JMS session.
    RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {

      @Override
      public void commit() throws EpiBaseException
      {
        try
        {
          getTransport().getSession(Session.class).commit();
        }
        catch (JMSException ex)
        {
          // A failed commit is raised so that the caller's context handling sees the failure. A
          // failed rollback can only be logged, because rollback() declares no exception.
          throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_commit_jms_session"), ex, true);
        }
      }

      @Override
      public void rollback()
      {
        try
        {
          getTransport().getSession(Session.class).rollback();
        }
        catch (JMSException ex)
        {
          LogHelper.logError("Failed to rollback jms session", ex);
        }
      }
    });

  }

  /**
   * This applies only to global transactions in asynchronous mode. The process runs after this
   * method returns, so the commit is prepared now and deferred to the end of the context.
   */
  private void checkTransactionFinish() throws EpiBaseException
  {
    // nothing to do in case of non-xa
    if (!getInboundConfig().isGlobalTransaction())
    {
      return;
    }
    if (!getInboundConfig().isExecSyncrhon())
    {
      TransactionFactory transactionFactory = ServiceRegistry.getServiceInstance("TransactionFactory", TransactionFactory.class);
      TransactionHandler handler = transactionFactory.getActiveTransaction();
      handler.prepareTransaction();
      handler.commitTransactionOnContextEnd();
    }
  }

  private void enableLocalTransaction() throws TechnicalException
  {
    if (!getInboundConfig().isGlobalTransaction())
    {
      prepareNonXaHandling();
    }
  }

  /**
   * Analyses a jms message, extracts data and signals the ingoing message
   * 
   * @param jmsMessage
   *          the message from the JMS-Receiving-area.
   * @param transactionIdentifier
   *          identifier of the global transaction in use, or null
   * @return Process-Signal
   * @throws TechnicalException
   *           the message could not be processed
   */
  private ProcessSignalType onReceiveMessageFromJms(Message jmsMessage, String transactionIdentifier) throws TechnicalException
  {
    RuntimeContextHandle contextHandle = null;
    emds.epi.decl.server.message.Message orcMessage = null;
    // The default is success, so the asynchronous path always reports SUCESS unless an exception
    // is thrown.
    ProcessSignalType result = ProcessSignalType.SUCESS;

    try
    {
      kpiManager.onInvocationStart();

      // Prepare transaction-context
      contextHandle = RuntimeContext.createContext(false, qosLevel.getQos());

      enableLocalTransaction();

      // Prepare runtime-context...
      // .. the variables
      FiredEvent firedEvent = new FiredEvent(name, qosLevel.getQos(), getConfig().getReference());
      VariableContainer variables = firedEvent.getEventProperties();

      // Only the XA path passes an identifier. The non-XA path passes null.
      if (transactionIdentifier != null)
      {
        firedEvent.setGlobalTransaction(transactionIdentifier);
      }

      // Finally: receive message and process it within the process engine
      orcMessage = receiverListener.onMessage(jmsMessage, qosLevel.isOptimizeForMassdata(), variables);
      variables.setVariable("MSG", orcMessage);
      variables.setVariable("JMSCorrelationID", orcMessage.getProperties().get("JMSCorrelationID"));
      variables.setVariable("JMSType", orcMessage.getProperties().get("JMSType"));
      variables.setVariable("JMSMessageID", orcMessage.getProperties().get("JMSMessageID"));

      // This counts signaled messages before the process outcome is known. A non-success
      // synchronous result is not counted as an error.
      signaledMessages++;
      if (getInboundConfig().isExecSyncrhon())
      {
        SignalContainer sigResult = standardHandler.signalSynchronousMessage(contextHandle, firedEvent, transactionTimeout, qosLevel);
        result = sigResult.getProcessSignal().getSignalType();
        // After a synchronous signal the handle is no longer rolled back or closed here. The catch
        // and finally blocks skip it because it is null.
        contextHandle = null;
      }
      else
      {
        standardHandler.signalAsynchronousMessage(firedEvent, qosLevel);
        checkTransactionFinish();
        // For non-XA channels this commit also commits the JMS session through the registered
        // adapter.
        contextHandle.commit();
      }

      kpiManager.onInvocationOk();
    }
    catch (Exception ex)
    {
      LogHelper.logError("JMSReceiver: Failed to receive JMS-Message", ex);
      errorMessages++;
      lastError = ex.getLocalizedMessage();
      if (contextHandle != null)
      {
        // For non-XA channels the rollback reaches the JMS session. The rethrown exception makes
        // the XA loop roll back the global transaction.
        contextHandle.rollback();
      }
      kpiManager.onInvocationErr();
      throw new TechnicalException(LocalizedStringRepository.get("exception.error_in_jms-inbound-processing"), ex, true);
    }
    finally
    {
      if (contextHandle != null)
      {
        contextHandle.close();
      }
    }
    return result;
  }

  /**
   * Sets the messageconsumer
   * 
   * @param consumer
   */
  protected void setMessageConsumer(MessageConsumer consumer)
  {
    messageConsumer = consumer;
  }

  /**
   * Returns the defined messageconsumer
   */
  protected MessageConsumer getMessageConsumer()
  {
    return messageConsumer;
  }

  /**
   * Sets the JmsReceiverListener
   * 
   * @param listener
   */
  public void setReceiverListener(JmsReceiverListener listener)
  {
    receiverListener = listener;
  }

  /**
   * {@inheritDoc}
   */
  public void assignEventPublisher(EventPublisher eventPublisher)
  {
    standardHandler.assignEventPublisher(eventPublisher);
  }

  /**
   * {@inheritDoc}
   */
  public void onResponseMessage(ProcessSignal processSignal, VariableContainer data, Serializable contextObject)
  {
    standardHandler.signalReceivedData(processSignal, (String) contextObject, data);
  }

  /**
   * Holds the required QOS-Level for the running methods.
   */
  protected ChannelQOSLevel qosLevel = new ChannelQOSLevel();

  /**
   * {@inheritDoc}
   */
  public void setRequiredQOS(ChannelQOSLevel qosLevel)
  {
    // Each call merges into the existing level rather than replacing it.
    this.qosLevel.combine(qosLevel);
  }

  /**
   * {@inheritDoc}
   */
  public QName getName()
  {
    return name;

  }

  /**
   * {@inheritDoc}
   */
  public void setName(QName channelName)
  {
    name = channelName;
    // Setting a name replaces the handler. It must run before assignEventPublisher, start or stop,
    // which dereference it.
    standardHandler = new ProcessStandardhandler(name.toString(), true);
  }

  /**
   * {@inheritDoc}
   */
  public AdapterState getState()
  {
    AdapterState adapterState = new AdapterState();
    AdapterDetailList details = new AdapterDetailList();

    // The state is 1 while running and 0 when stopped.
    adapterState.setAdapterState(m_bRunning ? 1 : 0);

    if (m_bRunning)
    {
      details.addAdapterDetail("Info", "Mode", "started");
      details.addAdapterDetail("Info", "Starttime", startedAt);
      details.addAdapterDetail("Info", "Successfully read messages", signaledMessages);
      details.addAdapterDetail("Info", "Erroneous messages", errorMessages);
      details.addAdapterDetail("Info", "General errors", generalErrors);
      details.addAdapterDetail("Info", "State", isConnected ? "Connected" : "Not connected");
      if (lastError != null)
      {
        adapterState.setLastError(lastError);
      }
    }

    adapterState.setDetailInfo(details.getData());
    return adapterState;
  }

  /**
   * {@inheritDoc}
   */
  public void init(Channel configuration) throws EpiBaseException
  {
    super.init(configuration);

    kpiManager = KpiChannelFactory.getOrInit(configuration);

    receiverListener = new JmsReceiverListener(this);

    if (getInboundConfig().isGlobalTransaction())
    {
      // Global transactions use the "2PC" spec with timeout -1. Non-XA channels keep no spec.
      localTaSpec = new TransactionSpec("2PC");
      localTaSpec.setTimeout(-1);
    }
    else
    {
      localTaSpec = null;
    }

    if (getInboundConfig().getTransactionLifeTime() != null)
    {
      transactionTimeout = getInboundConfig().getTransactionLifeTime().getMillis();
    }
    else
    {
      // Without a configured lifetime, synchronous calls wait 250000 ms, which is 250 s.
      transactionTimeout = 250000;
    }

    // The default error delay is 10000 ms, which is 10 s, unless the configuration sets one.
    errorDelay = 10000;
    if (getInboundConfig().getDelayOnError() != null)
    {
      errorDelay = getInboundConfig().getDelayOnError().getMillis();
    }

  }

  /**
   * {@inheritDoc}
   */
  public void reConfigure(Channel configuration) throws EpiBaseException
  {
    // A reconfiguration reruns the whole init, replacing the listener and KPI manager while
    // keeping the counters.
    init(configuration);
  }

  /**
   * {@inheritDoc}
   */
  public void resetAdapterState()
  {
    lastError = null;
    signaledMessages = 0;
    errorMessages = 0;
    generalErrors = 0;
    kpiManager.onResetChannel();
  }

  /**
   * {@inheritDoc}
   */
  public void stop() throws EpiBaseException
  {
    if (m_bRunning)
    {

      // Processes are signaled before the thread is shut down. Clearing receiverThread lets a later
      // start() create a fresh thread. m_bRunning is cleared before the interrupt, so the error
      // that the interrupt raises is dropped as one raised during a stop.
      standardHandler.signalStopOfInboundChannels();
      m_bRunning = false;
      receiverThread.shutdown();
      receiverThread = null;

    }
  }

  /**
   * Allows to prepare the channel after deployment of the configuration.
   * 
   * @param channel
   *          the channel, which has been just deployed
   * @throws EpiBaseException
   *           an Error occurred
   */
  public static void onDeploy(Channel channel) throws EpiBaseException
  {
    // nothing to do for this channel.
  }

  /**
   * Allows to perform a cleanup after a channel has been removed.
   * 
   * @param channel
   *          the channel, which has been removed.
   * @throws EpiBaseException
   *           an Error occurred
   */
  public static void onUnDeploy(Channel channel) throws EpiBaseException
  {
    // nothing to do for this channel.
  }

  /**
   * Allows to propagate changes of the service-configuration to the instance of this service.
   * 
   * @param channel
   *          the new version of the channel configuration.
   * @throws EpiBaseException
   *           an Error occurred
   */
  public static void onReDeploy(Channel channel) throws EpiBaseException
  {
    // nothing to do for this channel.
  }
}
