// Stands in for the integration platform: creates the (de)serializers that a channel is set up with.
package emds.epi.impl.adapter.comon;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.communicationengine.MessageSerializer;

public class MessageSerializerFactoryImpl {

    private static final MessageSerializerFactoryImpl instance = new MessageSerializerFactoryImpl();

    public static MessageSerializerFactoryImpl getInstance() {
        return instance;
    }

    public MessageSerializer createMessageSerializer(String processScenarioID, MessageSerializationConfig config) {
        return new MessageSerializer(config);
    }

    public MessageDeSerializer createMessageDeSerializer(String processScenarioID, MessageSerializationConfig config) {
        return new MessageDeSerializer();
    }
}
