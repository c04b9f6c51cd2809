// Stands in for the integration platform: a JNDI configuration of the landscape (type only).
package emds.epi.impl.landscapedirectory.jndi;

public class JNDIConfiguration {
}
