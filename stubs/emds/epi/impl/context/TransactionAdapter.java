// Stands in for the integration platform: a member that follows a runtime context's end.
package emds.epi.impl.context;

import emds.epi.decl.exceptions.EpiBaseException;

public abstract class TransactionAdapter {

    public abstract void commit() throws EpiBaseException;

    public abstract void rollback();

    /**
     * Called once the context ends, after commit or rollback; nothing to release by default.
     */
    public void close() {
    }
}
