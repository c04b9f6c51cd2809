// Stands in for the integration platform: the types of process variables.
package emds.util.type;

public enum PropertyTypes {
    ANY, MESSAGE
}
