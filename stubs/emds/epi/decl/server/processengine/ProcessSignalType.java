// Stands in for the integration platform: how a process instance ended.
package emds.epi.decl.server.processengine;

public enum ProcessSignalType {
    SUCESS, FAILURE
}
