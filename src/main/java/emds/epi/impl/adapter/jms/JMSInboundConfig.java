/*
 * Configuration model of an inbound JMS channel. On top of the shared JMS settings it adds an
 * acknowledge mode, a message selector, a deserializer config, synchronous or asynchronous
 * execution, local or global transaction, a transaction lifetime and a delay after errors.
 * onCreation gives a new channel a default request interface of four input parameters.
 * getReferenceElements reports the base references plus those of the deserializer, and copyState
 * duplicates the settings into another JMSInboundConfig. JMSInboundGUI writes and reads these
 * values and JMSInboundValidator checks them.
 */
package emds.epi.impl.adapter.jms;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.ProcessScenarioReader;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ServiceExchangePattern;
import emds.epi.decl.server.timer.PeriodicallyTimerBase;
import emds.util.Duration;
import emds.util.ServiceInterfaceUtil;
import emds.util.type.Parameter;
import emds.util.type.PropertyTypes;
import emds.util.type.SimpleTypes;

import java.util.ArrayList;
import java.util.List;

public class JMSInboundConfig extends JMSBaseConfig {

    private int acknowledgeMode = 0;

    private String messageSelector;

    private MessageSerializationConfig deSerializerConfig;

    private Duration polling;
    
    private PeriodicallyTimerBase timing;

    private boolean globalTransaction;

    private Duration transactionLifeTime;
    
    private Duration delayOnError;

    private long timeout= 0;
    
    private boolean execSyncrhon;
    
    /**
     * Signals that copying is supported for this channel type, with copyState doing the work.
     */
    public boolean supportsCopy() {
        return true;
    }
    
    /**
     * The result must be a JMSInboundConfig. Acknowledge mode, selector, timeout and the
     * transaction, execution and error delay settings are copied on top of the base state. The
     * deserializer config is cloned so the copy can change it on its own. A null source
     * deserializer leaves the target's value unchanged.
     */
    public void copyState(ProcessScenario scenario, Channel result) throws EpiBaseException {
        JMSInboundConfig jms = (JMSInboundConfig)result;
        // The base state, including the credential and JMS configuration references, is copied
        // first; the cast above throws ClassCastException for any other channel type.
        super.copyState( scenario, jms);

        jms.acknowledgeMode = acknowledgeMode;
        jms.messageSelector = messageSelector;
        jms.timeout = timeout;
        jms.globalTransaction = globalTransaction;
        jms.execSyncrhon = execSyncrhon;
        
        // Each Duration is copied into a new instance, so the two channels hold separate objects;
        // a null source keeps whatever the target already had.
        if ( transactionLifeTime != null )
            jms.transactionLifeTime = new Duration(transactionLifeTime);
        
        if ( delayOnError != null )
            jms.delayOnError = new Duration(delayOnError);
        
        if ( deSerializerConfig != null )
            jms.deSerializerConfig = deSerializerConfig.clone();
        
    }

    public JMSInboundConfig(String processSenarioID, long ID) {
        super(processSenarioID, ID);
    }

    public void getReferenceElements(ProcessScenarioReader scenario, List<Reference<?>> referenceList) {
        super.getReferenceElements(scenario, referenceList);
        // Deserializer references are appended after the base ones, and a channel without a
        // deserializer adds none.
        if ( deSerializerConfig != null )
            deSerializerConfig.getReferenceElements(scenario, referenceList);
    }

    public void onCreation(ProcessScenario scenario) throws EpiBaseException {
        
        ServiceInterfaceUtil interfaceUtil = new ServiceInterfaceUtil(scenario);
        
        List<Parameter> parameters = new ArrayList<Parameter>();
        // All four parameters are inputs, unlike the outbound channel where JMSMessageID is an
        // output, and the ANY-typed object parameter is always included here.
        parameters.add( new Parameter( "JMSCorrelationID", 
                SimpleTypes.STRING, Parameter.UsagePattern.INPUT, false, "Correlation of asynchronous messages" ));
        parameters.add( new Parameter( "JMSType", 
                SimpleTypes.STRING, Parameter.UsagePattern.INPUT, false, "" ));
        parameters.add( new Parameter( "JMSMessageID", 
                SimpleTypes.STRING, Parameter.UsagePattern.INPUT, false, "JMS-Message-Identifier" ));
        parameters.add( new Parameter( "object",  
                PropertyTypes.ANY, Parameter.UsagePattern.INPUT, false, "JMSObject" ));        
        
        // Creates the interface with the REQUEST pattern under the name DEFAULT_INTERFACE; the
        // inbound channel passes true for the boolean argument where JMSOutboundConfig passes
        // false.
        interfaceUtil.createDefaultServiceInterface(this, ServiceExchangePattern.REQUEST, "DEFAULT_INTERFACE", true, parameters );
    }

    public int getAcknowledgeMode() {
        return acknowledgeMode;
    }

    public void setAcknowledgeMode(int acknowledgeMode) {
        this.acknowledgeMode = acknowledgeMode;
    }

    public String getMessageSelector() {
        return messageSelector;
    }

    public void setMessageSelector(String messageSelector) {
        this.messageSelector = messageSelector;
    }

    public MessageSerializationConfig getDeSerializerConfig() {
        return deSerializerConfig;
    }

    public void setDeSerializerConfig(MessageSerializationConfig deSerializerConfig) {
        this.deSerializerConfig = deSerializerConfig;
    }

    public boolean isGlobalTransaction() {
        return globalTransaction;
    }

    public void setGlobalTransaction(boolean globalTransaction) {
        this.globalTransaction = globalTransaction;
    }

    public Duration getTransactionLifeTime() {
        return transactionLifeTime;
    }
    
    public void setTransactionLifeTime(Duration transactionLifeTime) {
        this.transactionLifeTime = transactionLifeTime;
    }

    public Duration getDelayOnError() {
        return delayOnError;
    }

    public void setDelayOnError(Duration delayOnError) {
        this.delayOnError = delayOnError;
    }

    public boolean isExecSyncrhon() {
        return execSyncrhon;
    }

    public void setExecSyncrhon(boolean execSyncrhon) {
        this.execSyncrhon = execSyncrhon;
    }

}
