// Stands in for the integration platform: a message with its properties and content.
package emds.epi.decl.server.message;

import java.util.Map;
import java.util.UUID;

public class Message {

    private final String messageID = UUID.randomUUID().toString();
    private final Map<String, String> properties;
    private final Object content;

    /**
     * The content is the body's bytes, or a StructuredValue for a message built from elements.
     */
    public Message(Map<String, String> properties, Object content) {
        this.properties = properties;
        this.content = content;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public String getMessageID() {
        return messageID;
    }

    public <T> T getContent(Class<T> type) {
        return type.cast(content);
    }
}
