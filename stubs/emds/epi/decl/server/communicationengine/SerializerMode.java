// Stands in for the integration platform: whether a serializer form reads or writes messages.
package emds.epi.decl.server.communicationengine;

public enum SerializerMode {
    INGOING, OUTGOING
}
