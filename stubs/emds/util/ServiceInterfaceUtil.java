// Stands in for the integration platform: builds a channel's service interface.
package emds.util;

import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.Operation;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.util.type.Parameter;

import java.util.List;

public class ServiceInterfaceUtil {

    public ServiceInterfaceUtil(ProcessScenario scenario) {
    }

    public void createDefaultServiceInterface(Channel channel, ServiceExchangePattern pattern, String name, boolean inbound, List<Parameter> parameters) {
        channel.setDefaultOperation(new Operation(name, pattern, parameters));
    }

    public void prepareInterface(Operation operation, List<Parameter> parameters) {
        operation.setParameters(parameters);
    }
}
