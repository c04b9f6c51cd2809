/*
 * Editor form for inbound JMS channels that adds execution mode, processing timeout, transaction
 * type, error delay, message selector and deserializer settings beneath the widgets of JMSGUIBase.
 * createComponents creates the widgets and wires the execution-mode listener. layoutComponents
 * groups them under three separators. readChannelState and writeChannelState move the values
 * between the widgets and the edited JMSInboundConfig after the base class has handled its own
 * fields.
 */
package emds.epi.impl.adapter.jms;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.impl.adapter.stream.SerializerConfigComponent;
import emds.util.JTimingPanel;
import emds.util.LocalizedStringRepository;
import emds.util.swing.JStringComboBox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

public class JMSInboundGUI extends JMSGUIBase {

    private JTextField messageSelector;
    private SerializerConfigComponent serializerConfigComponent;
    private JStringComboBox startGlobalTransaction;
    private JTimingPanel transactionTimeout;
    private JTimingPanel errorTimeout;
    private JStringComboBox executionMode;

    /**
     * The labels are looked up once, when the class is loaded, and also serve as the combo box
     * items.
     */
    private static String TA_SYNC = LocalizedStringRepository.get("description.synchronous_(wait_for_completion_of_the_receiving_process_instance)");
    private static String TA_ASYNC = LocalizedStringRepository.get("description.asynchronous_(fire_the_inbound_event_and_continue_receiving)");
    private static String TA_LOCAL = LocalizedStringRepository.get("description.use_local_transaction");
    private static String TA_2PC = LocalizedStringRepository.get("description.use_global_transaction_(xa)");
    
    public JMSInboundGUI() {
        super();
    }

    protected void layoutComponents() {
        super.layoutComponents();
        appendSeparator(LocalizedStringRepository.get("description.execution_amp;_receiver_settings"));
        appendComponent(LocalizedStringRepository.get("description.execution"), executionMode);
        appendComponent(LocalizedStringRepository.get("description.processing_timeout"), transactionTimeout);
        appendSeparator(LocalizedStringRepository.get("description.transaction_handling"));
    	appendComponent(LocalizedStringRepository.get("description.type"), startGlobalTransaction);
        appendComponent(LocalizedStringRepository.get("description.error_delay"), errorTimeout);
        appendSeparator(LocalizedStringRepository.get("description.message_handling"));
        appendComponent(LocalizedStringRepository.get("description.message_selector"), messageSelector);
        appendComponent(LocalizedStringRepository.get("description.deserializer"), serializerConfigComponent);
    }

	protected void createComponents() {
        super.createComponents();
        messageSelector = new JTextField();
        transactionTimeout = new JTimingPanel();
        errorTimeout = new JTimingPanel();
        // The serializer component is set up in incoming mode, matching the deserializer role of
        // the inbound channel.
        serializerConfigComponent = new SerializerConfigComponent(SerializerMode.INGOING,null);
	    // Item order matters: the listener below treats index 1, TA_SYNC, as the synchronous
	    // choice.
	    executionMode = new JStringComboBox( new String[]{TA_ASYNC, TA_SYNC});
        startGlobalTransaction = new JStringComboBox( new String[]{ TA_LOCAL,TA_2PC});
        
        executionMode.addActionListener( new ActionListener(){

            public void actionPerformed(ActionEvent event) {
                // The processing timeout is editable only while synchronous execution is selected,
                // and choosing asynchronous disables it.
                transactionTimeout.setEnabled(executionMode.getSelectedIndex()==1 );
            }
        });
        
    }

	protected void writeChannelState() throws EpiBaseException {
		super.writeChannelState();
		JMSInboundConfig config = (JMSInboundConfig)channel;
		// An empty selector field is stored as an empty string, not null.
		config.setMessageSelector(messageSelector.getText());
        config.setDeSerializerConfig( serializerConfigComponent.getConfig() );
        config.setTransactionLifeTime(transactionTimeout.getDuration());
        config.setGlobalTransaction( startGlobalTransaction.getBooleanVal());
        config.setDelayOnError(errorTimeout.getDuration());
        config.setExecSyncrhon( executionMode.getBooleanVal());
	 }

	protected void readChannelState(boolean onInit) {
        super.readChannelState(onInit);
		JMSInboundConfig config = (JMSInboundConfig)channel;
		messageSelector.setText(config.getMessageSelector());
		startGlobalTransaction.selectByBoolean(config.isGlobalTransaction());
		transactionTimeout.setDuration(config.getTransactionLifeTime(),250);
		// The component is initialized with the scenario before the stored deserializer config is
		// applied to it.
		serializerConfigComponent.initialize(scenario);
		serializerConfigComponent.setConfig(config.getDeSerializerConfig());
        errorTimeout.setDuration(config.getDelayOnError());
        executionMode.selectByBoolean(config.isExecSyncrhon());
	}

}
