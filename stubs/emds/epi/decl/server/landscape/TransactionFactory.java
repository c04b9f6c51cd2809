// Stands in for the integration platform: starts global transactions and binds them to threads.
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.process.TransactionSpec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TransactionFactory {

    private final Map<String, TransactionHandler> transactions = new ConcurrentHashMap<String, TransactionHandler>();
    private final ThreadLocal<TransactionHandler> scope = new ThreadLocal<TransactionHandler>();

    public TransactionHandler startTransaction(TransactionSpec spec, boolean global) {
        TransactionHandler handler = new TransactionHandler(transactions);
        transactions.put(handler.getTransactionIdentifier(), handler);
        return handler;
    }

    /**
     * Makes the open transaction with that identifier this thread's active transaction.
     */
    public void enterTransactionScope(String id) throws EpiBaseException {
        TransactionHandler handler = transactions.get(id);
        if (handler == null)
            throw new TechnicalException("No open transaction " + id, false);
        scope.set(handler);
    }

    /**
     * This thread's transaction, or null.
     */
    public TransactionHandler getActiveTransaction() {
        return scope.get();
    }

    public void detachTransaction(String id) {
        TransactionHandler handler = scope.get();
        if (handler != null && handler.getTransactionIdentifier().equals(id))
            scope.remove();
    }
}
