// Stands in for the integration platform: hands out builders for structured messages.
package emds.epi.decl.server.message;

import java.util.Map;

import javax.xml.namespace.QName;

public class MessageStore {

    public <T> T getMessageBuilder(QName type, Map<String, String> props, Class<T> builderClass, boolean optimizeForMassData) {
        return builderClass.cast(new MessageConstructor(type, props));
    }
}
