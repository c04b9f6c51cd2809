// Stands in for the integration platform: how a service interface exchanges messages.
package emds.epi.decl.modell;

public enum ServiceExchangePattern {
    REQUEST
}
