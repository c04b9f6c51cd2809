// Stands in for the integration platform: an open JMS connection and its one transacted session.
package emds.epi.decl.server.landscape;

import emds.util.LogHelper;

import java.util.Collection;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TopicConnection;

public class JMSTransport {

    private final Connection connection;
    private final Session session;
    private final Collection<JMSTransport> openTransports;

    /**
     * Opens one transacted session of the connection's domain and starts the connection. A
     * connection that fails on the way is closed again.
     */
    JMSTransport(Connection connection, boolean queue, Collection<JMSTransport> openTransports) throws JMSException {
        this.connection = connection;
        this.openTransports = openTransports;
        openTransports.add(this);
        try {
            session = queue ? ((QueueConnection) connection).createQueueSession(true, Session.SESSION_TRANSACTED)
                    : ((TopicConnection) connection).createTopicSession(true, Session.SESSION_TRANSACTED);
            connection.start();
        } catch (JMSException e) {
            release();
            throw e;
        }
    }

    public <T> T getSession(Class<T> type) {
        return type.cast(session);
    }

    /**
     * Closes the connection, and with it the session and its consumers and producers. An interrupt
     * of this thread is held back while the broker is told, and kept.
     */
    public void release() {
        openTransports.remove(this);
        boolean interrupted = Thread.interrupted();
        try {
            connection.close();
        } catch (JMSException e) {
            LogHelper.logError("Failed to close jms connection", e);
        } finally {
            if (interrupted)
                Thread.currentThread().interrupt();
        }
    }
}
