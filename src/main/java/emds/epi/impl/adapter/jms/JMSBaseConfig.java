/*
 * Configuration model shared by JMS inbound and outbound channels: a reference to a JMS
 * configuration, an optional named user credential, a destination and a point-to-point flag.
 * JMSBaseChannel.init reads the flag to choose its connection manager type. getReferenceElements
 * and getNamedReferences report the references this channel depends on. copyState transfers the
 * state into another JMSBaseConfig, and the subclasses extend it by calling it first.
 */
package emds.epi.impl.adapter.jms;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.impl.landscapedirectory.jms.JMSConfiguration;
import emds.epi.impl.landscapedirectory.jndi.JNDIConfiguration;
import emds.epi.impl.modell.AliasResolver;

import java.util.List;

public class JMSBaseConfig extends Channel {

    private Reference<JNDIConfiguration> jndiReference;
    private String connectionFactory;
    private Reference<JMSConfiguration> jmsConfiguration;
    
    private NamedReference<Credential> userCredentials;
    
    private String destination;
    private boolean pointToPoint;

    public JMSBaseConfig(String processSenarioID, long ID) {
        super(processSenarioID, ID);
    }
    
    public void getReferenceElements( ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
        super.getReferenceElements(scenario, referenceList);
        // The JMS configuration reference is added after the base channel's references, while the
        // credential goes through AliasResolver with the scenario rather than being added
        // directly.
        referenceList.add(jmsConfiguration);
        AliasResolver.resolveAlias(scenario, Credential.class, userCredentials, referenceList);
    }
    
    public void getNamedReferences(ProcessScenarioReader scenario, List<NamedReference<?>> referenceList) {
        // Only the credential counts as a named reference here, so a channel without credentials
        // contributes nothing, and the base class is not called.
        if ( userCredentials != null )
            referenceList.add(userCredentials);
    }
    
    public void copyState(ProcessScenario scenario, Channel result) throws EpiBaseException {
        JMSBaseConfig jms = (JMSBaseConfig)result;
        super.copyState(scenario, jms);
        
        // Plain field assignment, so source and copy share the same reference objects.
        jms.userCredentials     = userCredentials;
        jms.destination         = destination;
        jms.pointToPoint        = pointToPoint;
        jms.jmsConfiguration    = jmsConfiguration;
    }
    
    // Getter and Setter
    
    public NamedReference<Credential> getUserCredentials() {
        return userCredentials;
    }
    
    public void setUserCredentials(NamedReference<Credential> userCredentials) {
        this.userCredentials = userCredentials;
    }
    
    public void setDestination(String destination) {
        this.destination = destination;
    }
    
    public boolean isPointToPoint() {
        return pointToPoint;
    }

    public void setPointToPoint( boolean mode ) {
	pointToPoint = mode;
    }

    public Reference<JMSConfiguration> getJmsConfiguration() {
        return jmsConfiguration;
    }
    
    public void setJmsConfiguration(Reference<JMSConfiguration> jmsReference) {
        this.jmsConfiguration = jmsReference;
    }
    
}
