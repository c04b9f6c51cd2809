// Stands in for the integration platform: the unit of work of this thread and its members.
package emds.epi.impl.context;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.ArrayList;
import java.util.List;

public class RuntimeContext {

    private static final ThreadLocal<RuntimeContext> current = new ThreadLocal<RuntimeContext>();

    private final List<TransactionAdapter> members = new ArrayList<TransactionAdapter>();

    /**
     * Creates a context and makes it this thread's context.
     */
    public static RuntimeContextHandle createContext(boolean nested, int qos) {
        RuntimeContext context = new RuntimeContext();
        current.set(context);
        return new RuntimeContextHandle(context);
    }

    /**
     * This thread's context, or null.
     */
    public static RuntimeContext obtainContext() {
        return current.get();
    }

    public void registerMember(TransactionAdapter member) {
        members.add(member);
    }

    void commit() throws EpiBaseException {
        for (TransactionAdapter member : members)
            member.commit();
    }

    void rollback() {
        for (TransactionAdapter member : members)
            member.rollback();
    }

    void close() {
        for (TransactionAdapter member : members)
            member.close();
        members.clear();
        if (current.get() == this)
            current.remove();
    }
}
