// Stands in for the integration platform: the process engine's side, which the host implements.
package emds.epi.decl.server.processengine.dispatcher;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.processengine.ProcessSignal;

public interface EventPublisher {

    /**
     * Runs the process that the event starts and answers how it ended.
     */
    ProcessSignal publishEvent(FiredEvent event) throws EpiBaseException;
}
