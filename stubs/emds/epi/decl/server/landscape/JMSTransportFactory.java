// Stands in for the integration platform: opens JMS transports for one JMS configuration through JNDI.
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.impl.landscapedirectory.jms.JMSConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JMSTransportFactory {

    private final JMSConfiguration configuration;
    private final LandscapeDirectory directory;
    private final Collection<JMSTransport> openTransports = new ConcurrentLinkedQueue<JMSTransport>();

    JMSTransportFactory(JMSConfiguration configuration, LandscapeDirectory directory) {
        this.configuration = configuration;
        this.directory = directory;
    }

    public JMSTransport getQueueSession(NamedReference<Credential> credential) throws NamingException, JMSException, EpiBaseException {
        QueueConnectionFactory factory = (QueueConnectionFactory) lookup(configuration.getConnectionFactoryName());
        Credential login = directory.getCredential(credential);
        QueueConnection connection = login == null ? factory.createQueueConnection()
                : factory.createQueueConnection(login.getUser(), login.getPassword());
        return enlist(new JMSTransport(connection, true, openTransports));
    }

    public JMSTransport getTopicSession(NamedReference<Credential> credential) throws NamingException, JMSException, EpiBaseException {
        TopicConnectionFactory factory = (TopicConnectionFactory) lookup(configuration.getConnectionFactoryName());
        Credential login = directory.getCredential(credential);
        TopicConnection connection = login == null ? factory.createTopicConnection()
                : factory.createTopicConnection(login.getUser(), login.getPassword());
        return enlist(new JMSTransport(connection, false, openTransports));
    }

    public Queue getQueue(JMSTransport transport) throws NamingException {
        return (Queue) lookup(configuration.getDestinationName());
    }

    public Topic getTopic(JMSTransport transport) throws NamingException {
        return (Topic) lookup(configuration.getDestinationName());
    }

    /**
     * Closes every connection that this factory opened and that is still open.
     */
    public void invalidateAll() {
        for (JMSTransport transport : new ArrayList<JMSTransport>(openTransports))
            transport.release();
    }

    /**
     * While a global transaction is active on this thread, the transport is enlisted in it.
     */
    private JMSTransport enlist(JMSTransport transport) {
        TransactionFactory transactionFactory = ServiceRegistry.getServiceInstance("TransactionFactory", TransactionFactory.class);
        TransactionHandler transaction = transactionFactory.getActiveTransaction();
        if (transaction != null)
            transaction.enlist(transport);
        return transport;
    }

    private Object lookup(String name) throws NamingException {
        Context context = new InitialContext(configuration.getEnvironment());
        try {
            return context.lookup(name);
        } finally {
            context.close();
        }
    }
}
