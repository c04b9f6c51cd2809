// Stands in for the integration platform: the landscape's JMS configurations and credentials by name.
package emds.epi.decl.server.landscape;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.impl.landscapedirectory.jms.JMSConfiguration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LandscapeDirectory {

    private final Map<String, JMSTransportFactory> factories = new ConcurrentHashMap<String, JMSTransportFactory>();
    private final Map<String, Credential> credentials = new ConcurrentHashMap<String, Credential>();

    public void addJMSConfiguration(String name, JMSConfiguration configuration) {
        factories.put(name, new JMSTransportFactory(configuration, this));
    }

    public void addCredential(Credential credential) {
        credentials.put(credential.getName(), credential);
    }

    /**
     * The transport factory of the JMS configuration registered under the reference's name. Each
     * configuration keeps one factory.
     */
    public <T> T getConnectionFactory(Reference<JMSConfiguration> reference, Class<T> type) throws EpiBaseException {
        JMSTransportFactory factory = reference == null ? null : factories.get(reference.getName());
        if (factory == null)
            throw new TechnicalException("Unknown JMS configuration: " + reference, false);
        return type.cast(factory);
    }

    /**
     * The credential of that name, or null for no reference.
     */
    public Credential getCredential(NamedReference<Credential> reference) throws EpiBaseException {
        if (reference == null)
            return null;
        Credential credential = credentials.get(reference.getName());
        if (credential == null)
            throw new TechnicalException("Unknown credential: " + reference, false);
        return credential;
    }
}
