/*
 * Configuration model of an outbound JMS channel: message persistence, priority, transaction flag,
 * time to live, message type and a serializer config on top of the shared JMS settings. The
 * message type decides which payload parameter getParameters builds. onCreation uses that list for
 * the channel's default request interface, so the type in force at creation shapes the interface.
 * copyState duplicates the settings into another JMSOutboundConfig, and getReferenceElements adds
 * the serializer's references to the base ones.
 */
package emds.epi.impl.adapter.jms;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.util.Duration;
import emds.util.ServiceInterfaceUtil;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Message;

public class JMSOutboundConfig extends JMSBaseConfig {

    /**
     * getParameters compares messageType only against OBJECT, so the other names leave the
     * parameter list unchanged.
     */
    public static final String TEXT = "TextMessage";
    public static final String BYTE = "BytesMessage";
    public static final String STREAM = "StreamMessage";
    public static final String MAP = "MapMessage";
    public static final String OBJECT = "ObjectMessage";
    
    private boolean deliveryPersistent;
    /**
     * Starts at the JMS default priority, which the javax.jms Message interface defines as 4.
     */
    private int priority = Message.DEFAULT_PRIORITY;
    private boolean transacted;
    /**
     * Defaults to BYTE, so a new channel gets the MESSAGE-typed MSG parameter.
     */
    private String messageType = BYTE;
    private Duration timeToLive;
    private MessageSerializationConfig serializerConfig;

    public JMSOutboundConfig(String processSenarioID, long ID) {
        super(processSenarioID, ID);
    }

    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
        super.getReferenceElements(scenario, referenceList);
        if ( serializerConfig != null )
            serializerConfig.getReferenceElements(scenario,referenceList);
    }

    public void onCreation(ProcessScenario scenario) throws EpiBaseException {
        
        ServiceInterfaceUtil interfaceUtil = new ServiceInterfaceUtil(scenario);
        // Passes false for the boolean argument where the inbound channel passes true, and takes
        // the parameters from getParameters at this moment.
        interfaceUtil.createDefaultServiceInterface(this, ServiceExchangePattern.REQUEST, "DEFAULT_INTERFACE", false, getParameters());
        
    }
    
    public List<Parameter> getParameters() {
        
        List<Parameter> parameters = new ArrayList<Parameter>();
        parameters.add( new Parameter( "JMSCorrelationID", 
                SimpleTypes.STRING, Parameter.UsagePattern.INPUT, false, "Correlation of asynchronous messages" ));
        parameters.add( new Parameter( "JMSType", 
                SimpleTypes.STRING, Parameter.UsagePattern.INPUT, false, "" ));
        // Marked as an output, unlike the inbound channel where it is an input.
        parameters.add( new Parameter( "JMSMessageID", 
                SimpleTypes.STRING, Parameter.UsagePattern.OUTPUT, false, "JMS-Message-Identifier" ));
        
        // messageType must not be null, since equals is called on it. Example: OBJECT yields
        // JMSCorrelationID, JMSType, JMSMessageID and then object of type ANY, while the default
        // BYTE yields the same first three followed by MSG of type MESSAGE.
        if( messageType.equals(OBJECT))
        {
            parameters.add( new Parameter( "object",  
                    PropertyTypes.ANY, Parameter.UsagePattern.INPUT, false, "Object" ));        
        }
        else
        {
            parameters.add( new Parameter( "MSG",  
               PropertyTypes.MESSAGE, Parameter.UsagePattern.INPUT, false, "Message" ));            
        }

        return parameters;
    }

        public boolean supportsCopy() {
        return true;
    }
    
    public void copyState(ProcessScenario scenario, Channel result) throws EpiBaseException {
        JMSOutboundConfig jms = (JMSOutboundConfig)result;
        super.copyState( scenario, jms);
        
        jms.deliveryPersistent = deliveryPersistent;
        jms.priority = priority;
        jms.transacted = transacted;
        jms.messageType = messageType;
        
        // Time to live gets a new Duration instance and the serializer config is cloned, so the
        // copy holds its own objects; null sources leave the target's values untouched, while
        // priority, flags and the message type string are assigned directly.
        if ( timeToLive != null )
            jms.timeToLive = new Duration(timeToLive);
        
        if ( serializerConfig != null )
            jms.serializerConfig = serializerConfig.clone();
        
    }
    
    /**
     * Query whether the outbound message should be sent as a persistent message.
     * 
     * @return
     *   <code>true</code> if the outbound message should be sent as a persistent
     *   message
     */
    public boolean isDeliveryPersistent() {
        return deliveryPersistent;
    }

    public void setDeliveryPersistent(boolean deliveryPersistent) {
        this.deliveryPersistent = deliveryPersistent;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Duration getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(Duration timeToLive) {
        this.timeToLive = timeToLive;
    }

    public MessageSerializationConfig getSerializerConfig() {
        return serializerConfig;
    }

    public void setSerializerConfig(MessageSerializationConfig serializerConfig) {
        this.serializerConfig = serializerConfig;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

}
