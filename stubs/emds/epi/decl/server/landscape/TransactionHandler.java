// Stands in for the integration platform: one global transaction over the JMS sessions enlisted in it.
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.util.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.jms.JMSException;
import javax.jms.Session;

public class TransactionHandler {

    private final String id = UUID.randomUUID().toString();
    private final List<JMSTransport> members = new ArrayList<JMSTransport>();
    private final Map<String, TransactionHandler> openTransactions;
    private String owner;

    TransactionHandler(Map<String, TransactionHandler> openTransactions) {
        this.openTransactions = openTransactions;
    }

    /**
     * Plain: the transaction is open from its start, and sessions join it as they are opened.
     */
    public void beginTransaction() {
    }

    public String getTransactionIdentifier() {
        return id;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    synchronized void enlist(JMSTransport transport) {
        members.add(transport);
    }

    /**
     * Plain: a transacted JMS session has no separate prepare phase.
     */
    public void prepareTransaction() {
    }

    public void commitTransaction() throws EpiBaseException {
        finish(true);
    }

    public void rollbackTransaction() throws EpiBaseException {
        finish(false);
    }

    /**
     * The transaction follows the current runtime context: committed when it commits, rolled back
     * when it rolls back.
     */
    public void commitTransactionOnContextEnd() {
        RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {
            public void commit() throws EpiBaseException {
                commitTransaction();
            }

            public void rollback() {
                try {
                    rollbackTransaction();
                } catch (EpiBaseException e) {
                    LogHelper.logError("Failed to rollback transaction " + id, e);
                }
            }
        });
    }

    private synchronized void finish(boolean commit) throws EpiBaseException {
        openTransactions.remove(id);
        try {
            for (JMSTransport member : members) {
                if (commit)
                    member.getSession(Session.class).commit();
                else
                    member.getSession(Session.class).rollback();
            }
        } catch (JMSException e) {
            throw new TechnicalException("Failed to end transaction " + id + " of " + owner, e, true);
        } finally {
            members.clear();
        }
    }
}
