// Stands in for the integration platform: the answer of a process that was waited for.
package emds.epi.impl.adapter.comon;

import emds.epi.decl.server.processengine.ProcessSignal;

public class SignalContainer {

    private final ProcessSignal processSignal;

    public SignalContainer(ProcessSignal processSignal) {
        this.processSignal = processSignal;
    }

    public ProcessSignal getProcessSignal() {
        return processSignal;
    }
}
