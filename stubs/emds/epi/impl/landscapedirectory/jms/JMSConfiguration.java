// Stands in for the integration platform: where a JMS provider and its destination are found in JNDI.
package emds.epi.impl.landscapedirectory.jms;

import java.util.Properties;

public class JMSConfiguration {

    private final Properties environment;
    private final String connectionFactoryName;
    private final String destinationName;

    public JMSConfiguration(Properties environment, String connectionFactoryName, String destinationName) {
        this.environment = environment;
        this.connectionFactoryName = connectionFactoryName;
        this.destinationName = destinationName;
    }

    public Properties getEnvironment() {
        return environment;
    }

    public String getConnectionFactoryName() {
        return connectionFactoryName;
    }

    public String getDestinationName() {
        return destinationName;
    }
}
