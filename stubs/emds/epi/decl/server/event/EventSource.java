// Stands in for the integration platform: a field of a logged event.
package emds.epi.decl.server.event;

public enum EventSource {
    CHANNEL_INSTANCE
}
