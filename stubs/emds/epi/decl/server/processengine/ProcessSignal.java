// Stands in for the integration platform: a process instance's answer.
package emds.epi.decl.server.processengine;

public class ProcessSignal {

    private final ProcessSignalType signalType;

    public ProcessSignal(ProcessSignalType signalType) {
        this.signalType = signalType;
    }

    public ProcessSignalType getSignalType() {
        return signalType;
    }
}
