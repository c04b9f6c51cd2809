// Stands in for the integration platform: what a process step calls on a channel that sends.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.exceptions.EpiBaseException;

import java.util.Map;

public interface OutboundChannel {

    Map<String, Object> serveMethod(Map<String, Object> props, boolean optimizeForMassData) throws EpiBaseException;

    boolean supportsGlobalTransaction();
}
