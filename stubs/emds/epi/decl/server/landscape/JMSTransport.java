// Stands in for the integration platform: an open JMS connection and its one transacted session.
package emds.epi.decl.server.landscape;

import emds.util.LogHelper;

import java.util.Collection;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

public class JMSTransport {

    private final Connection connection;
    private final Session session;
    private final Collection<JMSTransport> openTransports;

    JMSTransport(Connection connection, Session session, Collection<JMSTransport> openTransports) {
        this.connection = connection;
        this.session = session;
        this.openTransports = openTransports;
        openTransports.add(this);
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
