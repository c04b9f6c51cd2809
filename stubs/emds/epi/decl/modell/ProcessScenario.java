// Stands in for the integration platform: the designer's scenario and the elements it holds.
package emds.epi.decl.modell;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProcessScenario implements ProcessScenarioReader {

    private final String id;
    private final Map<String, Object> elements = new LinkedHashMap<String, Object>();

    public ProcessScenario(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void addElement(String name, Object element) {
        elements.put(name, element);
    }

    public <T> Map<String, T> getElements(Class<T> type) {
        Map<String, T> result = new LinkedHashMap<String, T>();
        for (Map.Entry<String, Object> entry : elements.entrySet()) {
            if (type.isInstance(entry.getValue()))
                result.put(entry.getKey(), type.cast(entry.getValue()));
        }
        return result;
    }
}
