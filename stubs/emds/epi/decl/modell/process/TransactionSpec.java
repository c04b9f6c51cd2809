// Stands in for the integration platform: the kind and timeout of a transaction to start.
package emds.epi.decl.modell.process;

public class TransactionSpec {

    private final String kind;
    private long timeout;

    public TransactionSpec(String kind) {
        this.kind = kind;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
