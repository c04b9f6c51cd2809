// Stands in for the integration platform: read access to a process scenario's named elements.
package emds.epi.decl.modell;

import java.util.Map;

public interface ProcessScenarioReader {

    /**
     * The scenario's elements of the given type by name, in the order they were added.
     */
    <T> Map<String, T> getElements(Class<T> type);
}
