/*
 * Checks the JMS sender end to end against the broker reached through Host, covering queues and
 * topics, headers, charsets, the body types, failure counts and connection checks. Each test
 * builds an outbound configuration with config and gets an initialised, started sender from
 * sender. It runs one call through send, inside a runtime context that is committed or rolled
 * back, and then reads what arrived through Host.receive. Several tests change the same
 * configuration object and pass it to reConfigure, so later sends on that sender use the new
 * message type or serializer.
 */
package emds.epi.impl.adapter.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.MapMessage;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.xml.namespace.QName;

import org.junit.Test;

public class JMSSenderTest {

    /**
     * Point-to-point is taken from the destination prefix, so "dynamicQueues/send" gives a queue
     * while "dynamicTopics/news" and "nowhere" give publish/subscribe. The time to live of 500
     * seconds is what the expiration check in the header test relies on.
     */
    private JMSOutboundConfig config(String destination, String type) {
        JMSOutboundConfig config = new JMSOutboundConfig("test", 1);
        config.setName("out");
        config.setPointToPoint(destination.startsWith("dynamicQueues/"));
        config.setJmsConfiguration(Host.configuration(destination));
        config.setMessageType(type);
        config.setTimeToLive(new Duration(500, TimeUnit.SECOND));
        return config;
    }

    /**
     * init must come before start; the sender is named in the "urn:test" namespace after the
     * configuration's name, "out" for every configuration built here.
     */
    private JMSSender sender(JMSOutboundConfig config) throws EpiBaseException {
        JMSSender sender = new JMSSender();
        sender.setName(new QName("urn:test", config.getName()));
        sender.init(config);
        sender.start();
        return sender;
    }

    /**
     * One process step: the call in a runtime context that is then committed or rolled back, and
     * closed.
     */
    private Map<String, Object> send(JMSSender sender, Map<String, Object> call, boolean commit) throws EpiBaseException {
        // The context exists before serveMethod, so the send joins it, and only commit makes the
        // message visible, as the rollback test shows. The finally block closes the context even
        // when serveMethod throws, and the exception still reaches the tests that expect it.
        RuntimeContextHandle context = RuntimeContext.createContext(false, 0);
        try {
            Map<String, Object> result = sender.serveMethod(call, false);
            if (commit)
                context.commit();
            else
                context.rollback();
            return result;
        } finally {
            context.close();
        }
    }

    /**
     * The platform message travels under the key "MSG"; tests add other keys that become header
     * fields (JMSCorrelationID, JMSType), user properties ("customer") or the object body
     * ("object").
     */
    private Map<String, Object> call(Message msg) {
        Map<String, Object> call = new HashMap<String, Object>();
        call.put("MSG", msg);
        return call;
    }

    @Test
    public void sendsToQueueWithTheConfiguredHeadersWhenTheContextCommits() throws Exception {
        JMSOutboundConfig config = config("dynamicQueues/send", JMSOutboundConfig.BYTE);
        config.setPriority(7);
        config.setDeliveryPersistent(true);
        config.setSerializerConfig(new MessageSerializationConfig("application/xml", null));
        Map<String, Object> call = call(Host.message("<order/>"));
        call.put("JMSCorrelationID", "c-1");
        call.put("JMSType", "order");
        // The integer 42 is read back as the string property "42".
        call.put("customer", 42);

        Map<String, Object> result = send(sender(config), call, true);

        BytesMessage sent = (BytesMessage) Host.receive(Host.client.createQueue("send"), 2000);
        assertEquals(result.get("JMSMessageID"), sent.getJMSMessageID());
        assertEquals(7, sent.getJMSPriority());
        assertEquals(DeliveryMode.PERSISTENT, sent.getJMSDeliveryMode());
        // 500 seconds is 500000 ms, so requiring an expiration more than 400000 ms ahead leaves
        // 100 seconds of slack for the test run.
        assertTrue(sent.getJMSExpiration() > System.currentTimeMillis() + 400000);
        assertEquals("c-1", sent.getJMSCorrelationID());
        assertEquals("order", sent.getJMSType());
        assertEquals("42", sent.getStringProperty("customer"));
        assertEquals("application/xml", sent.getStringProperty("Content-Type"));
        byte[] body = new byte[(int) sent.getBodyLength()];
        sent.readBytes(body);
        assertEquals("<order/>", new String(body, StandardCharsets.UTF_8));
    }

    @Test
    public void rolledBackContextSendsNothing() throws Exception {
        // Waiting 500 ms and getting null shows that the rolled-back context sent nothing.
        send(sender(config("dynamicQueues/rollback", JMSOutboundConfig.BYTE)), call(Host.message("x")), false);
        assertNull(Host.receive(Host.client.createQueue("rollback"), 500));
    }

    @Test
    public void publishesToTopicSubscribers() throws Exception {
        // The subscriber is created before the send because a non-durable topic subscriber only
        // receives messages published while it exists.
        MessageConsumer subscriber = Host.client.createConsumer(Host.client.createTopic("news"));
        send(sender(config("dynamicTopics/news", JMSOutboundConfig.TEXT)), call(Host.message("extra")), true);
        assertEquals("extra", ((TextMessage) subscriber.receive(2000)).getText());
        subscriber.close();
    }

    /**
     * The text is decoded with the serializer's charset, else the one of the message's content
     * type, else UTF-8, and the Content-Type names the charset used.
     */
    @Test
    public void textMessageFollowsTheCharsetRules() throws Exception {
        Queue queue = Host.client.createQueue("text");
        JMSOutboundConfig config = config("dynamicQueues/text", JMSOutboundConfig.TEXT);
        // First case: the serializer's charset UTF-16 decodes the UTF-16 body bytes and is named
        // in the Content-Type.
        config.setSerializerConfig(new MessageSerializationConfig("text/plain", "UTF-16"));
        JMSSender sender = sender(config);
        send(sender, call(new Message(new HashMap<String, String>(), "grüß".getBytes(StandardCharsets.UTF_16))), true);
        TextMessage sent = (TextMessage) Host.receive(queue, 2000);
        assertEquals("grüß", sent.getText());
        assertEquals("text/plain; charset=UTF-16", sent.getStringProperty("Content-Type"));

        // Second case: the serializer has no charset, so the message's own Content-Type with
        // ISO-8859-1 decodes the body, and that header is passed on unchanged, including its
        // text/xml type.
        config.setSerializerConfig(new MessageSerializationConfig("text/plain", null));
        sender.reConfigure(config);
        Map<String, String> latin = Collections.singletonMap("Content-Type", "text/xml; charset=ISO-8859-1");
        send(sender, call(new Message(latin, "grüß".getBytes(StandardCharsets.ISO_8859_1))), true);
        sent = (TextMessage) Host.receive(queue, 2000);
        assertEquals("grüß", sent.getText());
        assertEquals("text/xml; charset=ISO-8859-1", sent.getStringProperty("Content-Type"));

        // Third case: neither the serializer nor the message names a charset, so UTF-8 is used.
        send(sender, call(Host.message("grüß")), true);
        sent = (TextMessage) Host.receive(queue, 2000);
        assertEquals("grüß", sent.getText());
        assertEquals("text/plain; charset=UTF-8", sent.getStringProperty("ContentType"));
    }

    @Test
    public void streamMapAndObjectMessagesCarryTheirBodies() throws Exception {
        Queue queue = Host.client.createQueue("types");
        JMSOutboundConfig config = config("dynamicQueues/types", JMSOutboundConfig.STREAM);
        config.setSerializerConfig(new MessageSerializationConfig("text/csv", "UTF-8"));
        JMSSender sender = sender(config);
        send(sender, call(Host.message("a;b")), true);
        StreamMessage stream = (StreamMessage) Host.receive(queue, 2000);
        // A stream message carries the serialized body as one byte array, unchanged.
        assertArrayEquals("a;b".getBytes(StandardCharsets.UTF_8), (byte[]) stream.readObject());
        assertEquals("text/csv; charset=UTF-8", stream.getStringProperty("Content-Type"));

        // The same configuration object is changed and handed to reConfigure, so the running
        // sender switches to map messages.
        config.setMessageType(JMSOutboundConfig.MAP);
        sender.reConfigure(config);
        MessageStore store = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        // The message is built through the registered MessageStore; each simple element, id 7 and
        // state "new", is expected as a map entry, and the integer 7 reads back as the string "7".
        MessageConstructor builder = store.getMessageBuilder(new QName("urn:test", "order"), new HashMap<String, String>(), MessageConstructor.class, false);
        builder.addSimpleElement(new QName("urn:test", "id"), 7);
        builder.addSimpleElement(new QName("urn:test", "state"), "new");
        send(sender, call(builder.getMessage()), true);
        MapMessage map = (MapMessage) Host.receive(queue, 2000);
        assertEquals("7", map.getString("id"));
        assertEquals("new", map.getString("state"));

        config.setMessageType(JMSOutboundConfig.OBJECT);
        sender.reConfigure(config);
        // An object message takes its body from the call's "object" entry, so the platform
        // message's body can stay empty.
        Message msg = Host.message("");
        Map<String, Object> call = call(msg);
        call.put("object", 12345L);
        send(sender, call, true);
        ObjectMessage object = (ObjectMessage) Host.receive(queue, 2000);
        assertEquals(12345L, object.getObject());
        // With no JMSCorrelationID in the call, the correlation ID is expected to be the platform
        // message's ID.
        assertEquals(msg.getMessageID(), object.getJMSCorrelationID());
    }

    @Test
    public void failuresAreCountedUntilResetAndStopHidesTheCounts() throws Exception {
        JMSOutboundConfig config = config("dynamicQueues/failures", JMSOutboundConfig.OBJECT);
        JMSSender sender = sender(config);
        try {
            // An empty call has no "MSG" entry and must be refused with a message that names that
            // key.
            send(sender, new HashMap<String, Object>(), true);
            fail("a call without MSG is sent");
        } catch (TechnicalException e) {
            assertTrue(e.getMessage().contains("MSG"));
        }
        Map<String, Object> call = call(Host.message(""));
        // A plain Object is not Serializable and is refused; the String "fine" is, and is sent.
        call.put("object", new Object());
        try {
            send(sender, call, true);
            fail("an object that is not serializable is sent");
        } catch (TechnicalException e) {
            assertEquals("exception.object_is_not_serializable", e.getMessage());
        }
        call.put("object", "fine");
        send(sender, call, true);

        AdapterState state = sender.getState();
        // While the sender is started, the adapter state is 1.
        assertEquals(1, state.getAdapterState());
        Map<String, Object> info = state.getDetailInfo().get("Info");
        // The three calls give three requests: one sent and two failed. The last error is the
        // serialization failure, not the missing MSG, because it came later.
        assertEquals(3, info.get("Number of total requests"));
        assertEquals(1, info.get("Successfull send messages"));
        assertEquals(2, info.get("Erroneous  files"));
        assertEquals("exception.object_is_not_serializable", state.getLastError());
        // resetAdapterState clears the last error.
        sender.resetAdapterState();
        assertNull(sender.getState().getLastError());

        sender.stop();
        // After stop, the state is 0 and the detail info is empty.
        assertEquals(0, sender.getState().getAdapterState());
        assertTrue(sender.getState().getDetailInfo().isEmpty());
        sender.start();
        send(sender, call, true);
        // The count is 2 (the one success before stop plus this one), so stop only hides the
        // counters and the restart keeps them.
        assertEquals(2, sender.getState().getDetailInfo().get("Info").get("Successfull send messages"));
    }

    @Test
    public void verifyConnectsOnceAndReportsUnknownDestinations() throws Exception {
        JMSSender sender = sender(config("dynamicQueues/verify", JMSOutboundConfig.BYTE));
        // The first check creates the transport; assertSame on the second check shows it is
        // reused, not rebuilt.
        sender.verifyJMSConnection();
        assertNotNull(sender.getTransport());
        Object transport = sender.getTransport();
        sender.verifyJMSConnection();
        assertSame(transport, sender.getTransport());
        sender.close();

        // "nowhere" has no dynamic prefix and names no known destination, so the connection check
        // fails with a JNDI naming error, and a send fails with the generic send error.
        JMSSender lost = sender(config("nowhere", JMSOutboundConfig.BYTE));
        try {
            lost.verifyJMSConnection();
            fail("an unknown destination is found");
        } catch (TechnicalException e) {
            assertTrue(e.getMessage().startsWith("exception.jndi_naming_exception:_"));
        }
        try {
            send(lost, call(Host.message("x")), true);
            fail("an unknown destination is sent to");
        } catch (TechnicalException e) {
            assertEquals("exception.failed_to_send_jms-message", e.getMessage());
        }
    }
}
