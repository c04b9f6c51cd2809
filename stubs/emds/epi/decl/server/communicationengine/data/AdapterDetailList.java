// Stands in for the integration platform: a channel's state details, grouped.
package emds.epi.decl.server.communicationengine.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdapterDetailList {

    private final Map<String, Map<String, Object>> data = new LinkedHashMap<String, Map<String, Object>>();

    public void addAdapterDetail(String group, String key, Object value) {
        data.computeIfAbsent(group, g -> new LinkedHashMap<String, Object>()).put(key, value);
    }

    public Map<String, Map<String, Object>> getData() {
        return data;
    }
}
