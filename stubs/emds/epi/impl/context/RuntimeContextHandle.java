// Stands in for the integration platform: the owner's handle that ends a runtime context.
package emds.epi.impl.context;

import emds.epi.decl.exceptions.EpiBaseException;

public class RuntimeContextHandle {

    private final RuntimeContext context;

    RuntimeContextHandle(RuntimeContext context) {
        this.context = context;
    }

    public void commit() throws EpiBaseException {
        context.commit();
    }

    public void rollback() {
        context.rollback();
    }

    public void close() {
        context.close();
    }
}
