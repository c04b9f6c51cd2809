// Stands in for the integration platform: writes a platform message's body to a stream.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.message.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

public class MessageSerializer {

    private final MessageSerializationConfig config;

    public MessageSerializer(MessageSerializationConfig config) {
        this.config = config;
    }

    /**
     * Writes the message's body as it is; the content type and charset only describe it.
     */
    public void serializeMessage(Message message, OutputStream out, Map<String, Object> callProperties) throws IOException {
        out.write(message.getContent(byte[].class));
    }

    public String getCharsetName() {
        return config == null ? null : config.getCharset();
    }

    public String getContentType() {
        return config == null ? null : config.getContentType();
    }
}
