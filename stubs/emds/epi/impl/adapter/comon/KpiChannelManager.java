// Stands in for the integration platform: a channel's invocation counters (plain counting).
package emds.epi.impl.adapter.comon;

public class KpiChannelManager {

    private long started;
    private long succeeded;
    private long failed;

    public synchronized void onInvocationStart() {
        started++;
    }

    public synchronized void onInvocationOk() {
        succeeded++;
    }

    public synchronized void onInvocationErr() {
        failed++;
    }

    public synchronized void onResetChannel() {
        started = 0;
        succeeded = 0;
        failed = 0;
    }
}
