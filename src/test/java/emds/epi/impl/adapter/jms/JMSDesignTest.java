/*
 * Tests the design-time side of the JMS channels: the default interfaces set by onCreation, the
 * inbound and outbound editor forms, the two validators, copyState and the listing of references.
 * Every test works on a scenario that holds two JMS configurations and one credential, so the
 * forms' combo boxes have real choices. field() finds a widget by the label key the form shows,
 * which relies on each label coming directly before its field in the form's component order.
 * timing and contentType then reach into the composite panels of the time and serializer fields.
 */
package emds.epi.impl.adapter.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.NamedReference;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.graph.FormChannelEditor;
import emds.epi.impl.landscapedirectory.jms.JMSConfiguration;
import emds.util.Duration;
import emds.util.TimeUnit;
import emds.util.type.Parameter;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.Test;

public class JMSDesignTest {

    /**
     * JUnit builds a new instance for each test, so every test gets a fresh scenario.
     */
    private final ProcessScenario scenario = scenario();
    /**
     * Names the scenario element "broker"; tests pick it in combo boxes and compare the configs'
     * value with it.
     */
    private final Reference<JMSConfiguration> broker = new Reference<JMSConfiguration>(JMSConfiguration.class, "broker");
    private final NamedReference<Credential> login = new NamedReference<Credential>(Credential.class, "login");

    private static ProcessScenario scenario() {
        ProcessScenario scenario = new ProcessScenario("design");
        scenario.addElement("other", new JMSConfiguration(new Properties(), "ConnectionFactory", "queue"));
        scenario.addElement("broker", new JMSConfiguration(new Properties(), "ConnectionFactory", "queue"));
        scenario.addElement("login", new Credential("login", CredentialType.TECHNICAL_LOGIN, "user", "secret"));
        return scenario;
    }

    private static String parameters(List<Parameter> parameters) {
        List<String> names = new ArrayList<String>();
        for (Parameter parameter : parameters)
            names.add(parameter.getName() + ":" + parameter.getUsagePattern());
        return String.join(" ", names);
    }

    /**
     * The component that the form lays out beside the label with that key.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Component> T field(FormChannelEditor form, String label) {
        // The scan stops before the last component, because a label there has no following field.
        // The first matching label wins, and AssertionError is thrown when none matches.
        Component[] components = form.getComponents();
        for (int i = 0; i < components.length - 1; i++) {
            if (components[i] instanceof JLabel && ((JLabel) components[i]).getText().equals(label))
                return (T) components[i + 1];
        }
        throw new AssertionError("no field " + label);
    }

    private static JTextField timing(FormChannelEditor form, String label) {
        // Time fields are panels whose first child is the number text field.
        return (JTextField) ((JPanel) field(form, label)).getComponent(0);
    }

    private static JTextField contentType(FormChannelEditor form, String label) {
        // In serializer panels the content type text field is the second child.
        return (JTextField) ((JPanel) field(form, label)).getComponent(1);
    }

    @Test
    public void creationGivesEachChannelItsDefaultInterface() throws Exception {
        JMSInboundConfig inbound = new JMSInboundConfig("design", 1);
        inbound.onCreation(scenario);
        // The inbound channel offers all four parameters as INPUT, object included, in this order.
        assertEquals("JMSCorrelationID:INPUT JMSType:INPUT JMSMessageID:INPUT object:INPUT",
                parameters(inbound.getDefaultOperation().getParameters()));

        JMSOutboundConfig outbound = new JMSOutboundConfig("design", 2);
        outbound.onCreation(scenario);
        // On the outbound side JMSMessageID is OUTPUT, matching the example, which reads it from
        // serveMethod's result. The default operation carries MSG.
        assertEquals("JMSCorrelationID:INPUT JMSType:INPUT JMSMessageID:OUTPUT MSG:INPUT",
                parameters(outbound.getDefaultOperation().getParameters()));
        // Switching the type to OBJECT replaces MSG with object in getParameters without another
        // onCreation.
        outbound.setMessageType(JMSOutboundConfig.OBJECT);
        assertEquals("JMSCorrelationID:INPUT JMSType:INPUT JMSMessageID:OUTPUT object:INPUT", parameters(outbound.getParameters()));
    }

    @Test
    public void outboundEditorShowsDefaultsWritesEveryFieldBackAndFollowsTheMessageType() throws Exception {
        JMSOutboundConfig config = new JMSOutboundConfig("design", 2);
        config.onCreation(scenario);
        JMSOutboundGUI form = new JMSOutboundGUI();
        form.openChannel(scenario, config);
        // After onCreation the form shows the defaults: time to live 500 and priority 4.
        assertEquals("500", timing(form, "description.time_to_live").getText());
        assertEquals("4", ((JComboBox<?>) field(form, "description.message_priority")).getSelectedItem());

        ((JTextField) field(form, "description.name")).setText("send");
        ((JComboBox<?>) field(form, "description.jms-configuration")).setSelectedItem(broker);
        ((JComboBox<?>) field(form, "description.user-principal")).setSelectedItem(login);
        ((JComboBox<?>) field(form, "description.messaging_mode")).setSelectedIndex(0);
        ((JComboBox<?>) field(form, "description.message_priority")).setSelectedIndex(9);
        ((JComboBox<?>) field(form, "description.delivery_mode")).setSelectedIndex(0);
        ((JComboBox<?>) field(form, "description.message_type")).setSelectedItem(JMSOutboundConfig.OBJECT);
        // The value 30 is read back as 30000 ms, as asserted below.
        timing(form, "description.time_to_live").setText("30");
        contentType(form, "description.serializer").setText("text/xml");
        // Nothing reaches the config before applyChanges.
        form.applyChanges();

        assertEquals("send", config.getName());
        assertEquals(broker, config.getJmsConfiguration());
        assertEquals(login, config.getUserCredentials());
        // Messaging mode index 0 maps to point-to-point; likewise priority index 9 gives priority
        // 9, and delivery mode index 0 gives persistent.
        assertTrue(config.isPointToPoint());
        assertEquals(9, config.getPriority());
        assertTrue(config.isDeliveryPersistent());
        assertEquals(JMSOutboundConfig.OBJECT, config.getMessageType());
        assertEquals(30000, config.getTimeToLive().getMillis());
        assertEquals("text/xml", config.getSerializerConfig().getContentType());
        // After apply, the default operation follows the new message type and carries object
        // instead of MSG.
        assertEquals("JMSCorrelationID:INPUT JMSType:INPUT JMSMessageID:OUTPUT object:INPUT",
                parameters(config.getDefaultOperation().getParameters()));

        // Reopening and applying with no edits must leave every value unchanged, so the form has
        // to load the stored values rather than defaults.
        JMSOutboundGUI reopened = new JMSOutboundGUI();
        reopened.openChannel(scenario, config);
        reopened.applyChanges();
        assertEquals(broker, config.getJmsConfiguration());
        assertEquals(login, config.getUserCredentials());
        assertTrue(config.isPointToPoint());
        assertTrue(config.isDeliveryPersistent());
        assertEquals(9, config.getPriority());
        assertEquals(JMSOutboundConfig.OBJECT, config.getMessageType());
    }

    @Test
    public void inboundEditorShowsDefaultsWritesEveryFieldBackAndEnablesTheTimeoutOnlyWhenSynchronous() throws Exception {
        JMSInboundConfig config = new JMSInboundConfig("design", 1);
        // Credentials and point-to-point are set before opening, so the form's later changes to
        // both can be seen.
        config.setUserCredentials(login);
        config.setPointToPoint(true);
        JMSInboundGUI form = new JMSInboundGUI();
        form.openChannel(scenario, config);
        JTextField timeout = timing(form, "description.processing_timeout");
        // Without stored values the processing timeout shows 250 and the error delay is empty. The
        // timeout stays disabled while execution is asynchronous.
        assertEquals("250", timeout.getText());
        assertEquals("", timing(form, "description.error_delay").getText());
        assertFalse(timeout.isEnabled());

        ((JComboBox<?>) field(form, "description.execution")).setSelectedIndex(1);
        // Choosing execution index 1 enables the timeout at once, before any applyChanges.
        assertTrue(timeout.isEnabled());
        // Read back as 60000 ms.
        timeout.setText("60");
        ((JComboBox<?>) field(form, "description.jms-configuration")).setSelectedItem(broker);
        ((JComboBox<?>) field(form, "description.user-principal")).setSelectedIndex(0);
        ((JComboBox<?>) field(form, "description.messaging_mode")).setSelectedIndex(1);
        ((JComboBox<?>) field(form, "description.type")).setSelectedIndex(1);
        // Read back as 5000 ms.
        timing(form, "description.error_delay").setText("5");
        ((JTextField) field(form, "description.message_selector")).setText("kind = 'a'");
        contentType(form, "description.deserializer").setText("text/plain");
        form.applyChanges();

        assertEquals(broker, config.getJmsConfiguration());
        // User principal index 0 stores no credential at all.
        assertNull(config.getUserCredentials());
        // Messaging mode index 1 means publish/subscribe.
        assertFalse(config.isPointToPoint());
        assertTrue(config.isExecSyncrhon());
        assertEquals(60000, config.getTransactionLifeTime().getMillis());
        // Type index 1 turns on the global transaction.
        assertTrue(config.isGlobalTransaction());
        assertEquals(5000, config.getDelayOnError().getMillis());
        assertEquals("kind = 'a'", config.getMessageSelector());
        assertEquals("text/plain", config.getDeSerializerConfig().getContentType());

        JMSInboundGUI reopened = new JMSInboundGUI();
        reopened.openChannel(scenario, config);
        // A reopened form enables the timeout straight away, because the config is now
        // synchronous.
        assertTrue(timing(reopened, "description.processing_timeout").isEnabled());
        reopened.applyChanges();
        assertTrue(config.isExecSyncrhon());
        assertTrue(config.isGlobalTransaction());
        assertEquals(broker, config.getJmsConfiguration());
        assertEquals(60000, config.getTransactionLifeTime().getMillis());
    }

    @Test
    public void validatorsReportEveryMissingPieceInOneRun() {
        ValidationResult result = new ValidationResult();
        // Both validators run on empty configs and write into one result: three messages from
        // inbound, then three from outbound, so no check stops at the first missing piece.
        new JMSInboundValidator().validateChannel(scenario, new JMSInboundConfig("design", 1), result);
        new JMSOutboundValidator().validateChannel(scenario, new JMSOutboundConfig("design", 2), result);
        assertEquals(List.of("exception.adapter_name_not_specified", "jms configuration not specified", "Message DeSerializer not specified",
                "exception.adapter_name_not_specified", "jms configuration not specified", "exception.message_serializer_not_specified"),
                result.getMessages());

        JMSOutboundConfig complete = new JMSOutboundConfig("design", 2);
        complete.setName("send");
        complete.setJmsConfiguration(broker);
        // Name, configuration and serializer content type are enough for the outbound validator; a
        // null charset raises no message.
        complete.setSerializerConfig(new MessageSerializationConfig("text/plain", null));
        result = new ValidationResult();
        new JMSOutboundValidator().validateChannel(scenario, complete, result);
        assertTrue(result.getMessages().isEmpty());
    }

    @Test
    public void copiesCarryTheSettingsAndReferencesListTheConfigurationAndResolvedLogin() throws Exception {
        JMSInboundConfig inbound = new JMSInboundConfig("design", 1);
        inbound.setName("receive");
        inbound.setJmsConfiguration(broker);
        inbound.setUserCredentials(login);
        inbound.setMessageSelector("kind = 'a'");
        inbound.setAcknowledgeMode(2);
        inbound.setDeSerializerConfig(new MessageSerializationConfig("text/plain", "UTF-8"));
        inbound.setGlobalTransaction(true);
        inbound.setExecSyncrhon(true);
        inbound.setTransactionLifeTime(new Duration(5, TimeUnit.SECOND));
        inbound.setDelayOnError(new Duration(2, TimeUnit.SECOND));
        JMSInboundConfig inboundCopy = new JMSInboundConfig("design", 3);
        // copyState writes into a separate config with a different number.
        inbound.copyState(scenario, inboundCopy);
        assertEquals("receive", inboundCopy.getName());
        // References are shared by identity, while the serializer config and the durations are
        // copied into new objects, as the assertNotSame checks show.
        assertSame(broker, inboundCopy.getJmsConfiguration());
        assertSame(login, inboundCopy.getUserCredentials());
        assertEquals("kind = 'a'", inboundCopy.getMessageSelector());
        assertEquals(2, inboundCopy.getAcknowledgeMode());
        assertNotSame(inbound.getDeSerializerConfig(), inboundCopy.getDeSerializerConfig());
        assertEquals("UTF-8", inboundCopy.getDeSerializerConfig().getCharset());
        assertTrue(inboundCopy.isGlobalTransaction());
        assertTrue(inboundCopy.isExecSyncrhon());
        assertEquals(5000, inboundCopy.getTransactionLifeTime().getMillis());
        assertEquals(2000, inboundCopy.getDelayOnError().getMillis());

        JMSOutboundConfig outbound = new JMSOutboundConfig("design", 2);
        outbound.setPriority(8);
        outbound.setMessageType(JMSOutboundConfig.MAP);
        outbound.setDeliveryPersistent(true);
        outbound.setTimeToLive(new Duration(9, TimeUnit.SECOND));
        outbound.setSerializerConfig(new MessageSerializationConfig("text/xml", null));
        JMSOutboundConfig outboundCopy = new JMSOutboundConfig("design", 4);
        outbound.copyState(scenario, outboundCopy);
        assertEquals(8, outboundCopy.getPriority());
        assertEquals(JMSOutboundConfig.MAP, outboundCopy.getMessageType());
        assertTrue(outboundCopy.isDeliveryPersistent());
        assertNotSame(outbound.getTimeToLive(), outboundCopy.getTimeToLive());
        assertEquals(9000, outboundCopy.getTimeToLive().getMillis());
        assertEquals("text/xml", outboundCopy.getSerializerConfig().getContentType());

        List<Reference<?>> references = new ArrayList<Reference<?>>();
        inbound.getReferenceElements(scenario, references);
        // The configuration reference comes first, followed by a plain Reference to the credential
        // resolved from the named login; getNamedReferences lists the named reference itself.
        assertEquals(List.of(broker, new Reference<Credential>(Credential.class, "login")), references);
        List<NamedReference<?>> named = new ArrayList<NamedReference<?>>();
        inbound.getNamedReferences(scenario, named);
        assertEquals(List.of(login), named);

        // A credential name missing from the scenario resolves to nothing, so only the
        // configuration is listed.
        inbound.setUserCredentials(new NamedReference<Credential>(Credential.class, "unknown"));
        references.clear();
        inbound.getReferenceElements(scenario, references);
        assertEquals(List.of(broker), references);
    }
}
