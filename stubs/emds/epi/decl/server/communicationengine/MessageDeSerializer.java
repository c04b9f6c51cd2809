// Stands in for the integration platform: reads a stream into a platform message.
package emds.epi.decl.server.communicationengine;

import emds.epi.decl.server.message.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class MessageDeSerializer {

    /**
     * The message's body is the whole stream, its properties are the given ones.
     */
    public Message createMessageFromStream(InputStream in, Map<String, String> props, boolean optimizeForMassData) throws IOException {
        return new Message(props, in.readAllBytes());
    }
}
