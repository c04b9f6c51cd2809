// Stands in for the integration platform: the services that the host registers by name.
package emds.epi.decl.server.baseservices;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceRegistry {

    private static final Map<String, Object> services = new ConcurrentHashMap<String, Object>();

    public static void registerService(String name, Object instance) {
        services.put(name, instance);
    }

    /**
     * The instance registered under the name, or null when there is none.
     */
    public static <T> T getServiceInstance(String name, Class<T> type) {
        return type.cast(services.get(name));
    }
}
