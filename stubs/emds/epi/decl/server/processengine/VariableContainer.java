// Stands in for the integration platform: the variables that a process is started with.
package emds.epi.decl.server.processengine;

import java.util.HashMap;
import java.util.Map;

public class VariableContainer {

    private final Map<String, Object> variables = new HashMap<String, Object>();

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    public Object getVariable(String name) {
        return variables.get(name);
    }
}
