/*
 * Connects JMS receivers and senders through point-to-point queues. Each call looks up the
 * channel's JMSTransportFactory in the LandscapeDirectory service and opens a queue session with
 * the channel's credentials. It stores the resulting transport on the channel and then creates a
 * queue receiver or sender on the queue that the factory resolves for that transport.
 * invalidateAll discards every resource of that factory.
 */
package emds.epi.impl.adapter.jms;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.JMSTransportFactory;
import emds.epi.decl.server.landscape.LandscapeDirectory;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.naming.NamingException;

public class JMSPointToPointConnectionFactory implements JMSConnectionManager {

    private static final Logger logger = Logger.getLogger("emds.runtime.jms");


    /**
     * Failures in the lookup are logged at SEVERE and not rethrown, so callers releasing resources
     * go on even when the factory cannot be found.
     */
    public void invalidateAll(JMSBaseChannel baseChannel) {
        try {
            final LandscapeDirectory landscapeDirectory = ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
            JMSTransportFactory jmsConnectionFactory = landscapeDirectory.getConnectionFactory(baseChannel.getConfig().getJmsConfiguration(), JMSTransportFactory.class);
            jmsConnectionFactory.invalidateAll();
        } catch (EpiBaseException e) {
            logger.log(Level.SEVERE, "Failed to release jms resources", e);
        }
    }


    /**
     * The factory is looked up anew on each call; nothing is cached in this class.
     */
    private JMSTransportFactory obtainConnectionFactory(JMSBaseChannel baseChannel) throws EpiBaseException {
        final LandscapeDirectory landscapeDirectory = ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
        return landscapeDirectory.getConnectionFactory(baseChannel.getConfig().getJmsConfiguration(), JMSTransportFactory.class);
    }


    private QueueSession createConnections(JMSBaseChannel baseChannel) 
        throws JMSException, NamingException, EpiBaseException {
        JMSTransportFactory connectionFactory = obtainConnectionFactory(baseChannel);

        // The transport must be set on the channel before the session is read from it, because
        // establishConnection later resolves the queue from that same stored transport.
        baseChannel.setTransport(connectionFactory.getQueueSession(baseChannel.getConfig().getUserCredentials()));
        return baseChannel.getTransport().getSession(QueueSession.class);
    }


    public void establishConnection(JMSReceiver jmsReceiver) 
        throws NamingException, EpiBaseException, JMSException {
        // The receiver's previous JMS resources are closed before a new session replaces them; the
        // sender path does no such close.
        jmsReceiver.closeJMS();

        final JMSInboundConfig config = jmsReceiver.getInboundConfig();
        final JMSTransportFactory connectionFactory = obtainConnectionFactory(jmsReceiver);

        final QueueSession session = createConnections(jmsReceiver);
        final Queue destination = connectionFactory.getQueue(jmsReceiver.getTransport());

        String selector = config.getMessageSelector();
        // A null or empty selector gives a receiver that takes every message on the queue.
        if (selector != null && selector.length() > 0)
            jmsReceiver.setMessageConsumer(session.createReceiver(destination, selector));
        else
            jmsReceiver.setMessageConsumer(session.createReceiver(destination));
    }

    public void establishConnection(JMSSender jmsSender) 
        throws NamingException, EpiBaseException, JMSException {
        final JMSTransportFactory connectionFactory = obtainConnectionFactory(jmsSender);

        final QueueSession session = createConnections(jmsSender);
        final Queue destination = connectionFactory.getQueue(jmsSender.getTransport());

        QueueSender messageProducer = session.createSender(destination);
        jmsSender.setMessageProducer(messageProducer);
    }

}
