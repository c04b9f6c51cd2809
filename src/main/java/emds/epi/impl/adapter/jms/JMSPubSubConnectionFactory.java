/*
 * Connects JMS receivers and senders through publish/subscribe topics. Each call looks up the
 * channel's JMSTransportFactory in the LandscapeDirectory service and opens a topic session with
 * the channel's credentials. The resulting transport is stored on the channel, and a subscriber or
 * publisher is then created on the topic that the factory resolves for that transport.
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
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.naming.NamingException;

public class JMSPubSubConnectionFactory implements JMSConnectionManager {

    private static final Logger logger = Logger.getLogger("emds.runtime.jms");


    /**
     * A lookup failure is logged at SEVERE and swallowed, so releasing resources never throws
     * EpiBaseException to the caller.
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
     * Each call repeats the directory lookup; the factory is not kept between calls.
     */
    private JMSTransportFactory obtainConnectionFactory(JMSBaseChannel baseChannel) throws EpiBaseException {
        final LandscapeDirectory landscapeDirectory = ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class);
        return landscapeDirectory.getConnectionFactory(baseChannel.getConfig().getJmsConfiguration(), JMSTransportFactory.class);
    }

    private TopicSession createConnections(JMSBaseChannel baseChannel)
        throws JMSException, NamingException, EpiBaseException {
        JMSTransportFactory connectionFactory = obtainConnectionFactory(baseChannel);

        // The transport is stored on the channel first, because both the session returned here and
        // the topic resolved afterwards come from it.
        baseChannel.setTransport(connectionFactory.getTopicSession(baseChannel.getConfig().getUserCredentials()));
        return baseChannel.getTransport().getSession(TopicSession.class);
    }

    public void establishConnection(JMSReceiver jmsReceiver) 
        throws NamingException, EpiBaseException, JMSException {
        // Any earlier JMS resources of the receiver are closed before it is reconnected.
        jmsReceiver.closeJMS();

        final JMSInboundConfig config = jmsReceiver.getInboundConfig();
        final JMSTransportFactory connectionFactory = obtainConnectionFactory(jmsReceiver);

        final TopicSession session = createConnections(jmsReceiver);
        final Topic destination = connectionFactory.getTopic(jmsReceiver.getTransport());

        String selector = config.getMessageSelector();
        // With a selector the subscriber is created with noLocal set to true, so messages
        // published on its own connection are not delivered to it. Without a selector the plain
        // createSubscriber form is used, which takes every message on the topic and does not set
        // noLocal.
        if (selector != null && selector.length() > 0)
            jmsReceiver.setMessageConsumer(session.createSubscriber(destination, selector, true));
        else
            jmsReceiver.setMessageConsumer(session.createSubscriber(destination));
    }


    public void establishConnection(JMSSender jmsSender)
        throws NamingException, EpiBaseException, JMSException  {
        final JMSTransportFactory connectionFactory = obtainConnectionFactory(jmsSender);

        final TopicSession session = createConnections(jmsSender);
        final Topic destination = connectionFactory.getTopic(jmsSender.getTransport());

        // The publisher is bound to the resolved topic and handed to the sender, which publishes
        // through it.
        TopicPublisher messageProducer = session.createPublisher(destination);
        jmsSender.setMessageProducer(messageProducer);
    }

}
