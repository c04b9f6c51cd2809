/*
 * Swing form for an outbound JMS channel: createComponents builds the delivery, priority, message
 * type, time-to-live and serializer widgets, and layoutComponents appends them in two labelled
 * sections after the base form's rows, so the fields must be created before layout runs.
 * readChannelState copies the channel's JMSOutboundConfig into the widgets. writeChannelState
 * copies the widgets back into that config and then prepares the scenario's service interface from
 * it.
 */
package emds.epi.impl.adapter.jms;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.communicationengine.SerializerMode;
import emds.epi.impl.adapter.stream.SerializerConfigComponent;
import emds.util.Duration;
import emds.util.JTimingPanel;
import emds.util.LocalizedStringRepository;
import emds.util.ServiceInterfaceUtil;
import emds.util.TimeUnit;
import emds.util.swing.JStringComboBox;

public class JMSOutboundGUI extends JMSGUIBase {

  private JStringComboBox deliveryMode;
  private JStringComboBox priority;
  private JStringComboBox messageType;
  private JTimingPanel timingPanel;
  private SerializerConfigComponent serializerConfigComponent;
  @Override
  protected void layoutComponents() {
    // The base rows are laid out first, so the delivery and message-format sections always appear
    // below them.
    super.layoutComponents();

    appendSeparator(LocalizedStringRepository.get("description.delivery_options"));
    appendComponent(LocalizedStringRepository.get("description.message_priority"), priority);
    appendComponent(LocalizedStringRepository.get("description.time_to_live"), timingPanel);
    appendComponent(LocalizedStringRepository.get("description.delivery_mode"), deliveryMode);
    appendComponent(LocalizedStringRepository.get("description.message_type"), messageType);

    appendSeparator(LocalizedStringRepository.get("description.message_format"));
    appendComponent( LocalizedStringRepository.get("description.serializer"), serializerConfigComponent);

  }

  @Override
  protected void createComponents() {
    super.createComponents();

    // writeChannelState stores true only when the persistent entry is selected; any other
    // selection counts as volatile.
    deliveryMode = new JStringComboBox(new String[]{QOS_PERSISTENT, QOS_VOLATILE});
    // The list position is what gets stored, so the order of PRIORITYS fixes the stored values:
    // the third entry is saved as priority 2.
    priority = new JStringComboBox(PRIORITYS);
    messageType = new JStringComboBox(new String[]{
        JMSOutboundConfig.BYTE, JMSOutboundConfig.TEXT, JMSOutboundConfig.STREAM, JMSOutboundConfig.MAP,
        JMSOutboundConfig.OBJECT
    });
    timingPanel = new JTimingPanel();
    serializerConfigComponent = new SerializerConfigComponent(SerializerMode.OUTGOING,null);
  }

  @Override
  protected void writeChannelState() throws EpiBaseException {
    super.writeChannelState();

    // This cast relies on the edited channel being a JMSOutboundConfig.
    JMSOutboundConfig config = (JMSOutboundConfig) channel;

    config.setDeliveryPersistent(deliveryMode.getSelectedItem() == QOS_PERSISTENT);
    // The selected index is stored as the priority, and readChannelState reverses this with
    // setSelectedIndex, so the two stay paired only while the list order is unchanged.
    config.setPriority(priority.getSelectedIndex());
    // String concatenation turns the selected item into its text form.
    config.setMessageType("" + messageType.getSelectedItem());
    config.setTimeToLive(timingPanel.getDuration());
    config.setSerializerConfig(serializerConfigComponent.getConfig());
      
  
    // The service interface is prepared only after all settings are stored, so it sees the updated
    // default operation and parameters.
    ServiceInterfaceUtil interfaceHelper = new ServiceInterfaceUtil(scenario);
    interfaceHelper.prepareInterface(config.getDefaultOperation(),config.getParameters());
  }

  @Override
  protected void readChannelState(boolean onInit) {
    super.readChannelState(onInit);

    JMSOutboundConfig config = (JMSOutboundConfig) channel;
    deliveryMode.setSelectedItem(
        config.isDeliveryPersistent() ? QOS_PERSISTENT : QOS_VOLATILE);
    priority.setSelectedIndex(config.getPriority());
    messageType.setSelectedItem(config.getMessageType());
    // With no stored time to live, the panel shows 500 seconds; the config itself is unchanged
    // until the form is written back.
    if(config.getTimeToLive() == null) {
      timingPanel.setDuration(new Duration(500, TimeUnit.SECOND));
    } else {
      timingPanel.setDuration(config.getTimeToLive());
    }
    // The component is initialized with the current scenario before it receives the stored
    // serializer config.
    serializerConfigComponent.initialize(scenario);
    serializerConfigComponent.setConfig(config.getSerializerConfig());
 }
}
