// Stands in for the integration platform: simple value types.
package emds.util.type;

public enum SimpleTypes {
    STRING
}
