/*
 * Runs JMSReceiver against the in-process broker that Host starts. Host.engine records each
 * process start and answers from Host.answers, and Host.client sends and reads messages directly.
 * Each test uses its own dynamic destination registered through Host.configuration. It starts
 * receivers that are remembered and stopped after the test, so no consumer carries over into later
 * tests. assertTakenOnce proves that a queue message was consumed and processed exactly once.
 */
package emds.epi.impl.adapter.jms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.ProcessSignalType;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.example.JMSExample;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.xml.namespace.QName;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class JMSReceiverTest {

    /**
     * Fails any test that hangs in one of the unbounded waits below.
     */
    @Rule
    public final Timeout timeout = Timeout.seconds(30);

    private final List<JMSReceiver> receivers = new ArrayList<JMSReceiver>();

    @Before
    public void clearEngine() {
        // The queues are static and shared, so leftovers from an earlier test would be taken as
        // the next process or answer.
        Host.started.clear();
        Host.answers.clear();
    }

    @After
    public void stopReceivers() throws Exception {
        // Runs after every test, failed ones too, and waits for each receiver thread to end.
        for (JMSReceiver receiver : receivers)
            stop(receiver);
    }

    private void stop(JMSReceiver receiver) throws Exception {
        receiver.stop();
        JMSExample.awaitStopped(receiver);
    }

    private JMSInboundConfig config(String destination) {
        JMSInboundConfig config = new JMSInboundConfig("test", 1);
        config.setName(destination);
        // ActiveMQ's JNDI creates destinations from the dynamicQueues/ and dynamicTopics/
        // prefixes; only the first gives a point-to-point channel.
        config.setPointToPoint(destination.startsWith("dynamicQueues/"));
        // Each destination gets its own JMS configuration, registered under its JNDI name.
        config.setJmsConfiguration(Host.configuration(destination));
        config.setDeSerializerConfig(new MessageSerializationConfig("text/plain", null));
        // A one-second error delay.
        config.setDelayOnError(new Duration(1, TimeUnit.SECOND));
        return config;
    }

    private JMSReceiver receiver(JMSInboundConfig config) throws Exception {
        JMSReceiver receiver = new JMSReceiver();
        receiver.setName(new QName("urn:test", config.getName()));
        receiver.init(config);
        receiver.setRequiredQOS(new ChannelQOSLevel(1, false));
        receiver.assignEventPublisher(Host.engine);
        return receiver;
    }

    private JMSReceiver start(JMSInboundConfig config) throws Exception {
        JMSReceiver receiver = receiver(config);
        receiver.start();
        // Added before waiting, so the After method stops the receiver even if it never connects.
        receivers.add(receiver);
        // Topic subscribers must be open before the test sends.
        JMSExample.awaitConnected(receiver);
        return receiver;
    }

    private TextMessage send(Destination destination, String text, String kind) throws Exception {
        TextMessage message = Host.client.createTextMessage(text);
        message.setStringProperty("kind", kind);
        MessageProducer producer = Host.client.createProducer(destination);
        // Returned after sending, because send sets the JMSMessageID that tests compare.
        producer.send(message);
        producer.close();
        return message;
    }

    private String body(FiredEvent event) {
        return new String(((Message) event.getEventProperties().getVariable("MSG")).getContent(byte[].class), StandardCharsets.UTF_8);
    }

    /**
     * Once the receiver has ended its last message, stops it and checks that the queue holds
     * nothing more.
     */
    private void assertTakenOnce(JMSReceiver receiver, String queue) throws Exception {
        // The pause lets the receiver finish any redelivery before it stops. A fresh consumer then
        // has to find the queue empty within 300 ms, and the engine must not have started any
        // further process.
        Thread.sleep(300);
        stop(receiver);
        assertNull(Host.receive(Host.client.createQueue(queue), 300));
        assertNull(Host.started.poll());
    }

    @Test
    public void startsAProcessForEachQueueMessage() throws Exception {
        JMSReceiver receiver = start(config("dynamicQueues/in"));
        TextMessage message = Host.client.createTextMessage("hello");
        message.setJMSCorrelationID("c-1");
        message.setJMSType("greeting");
        // JNDI name dynamicQueues/in and client queue "in" are the same broker queue.
        Host.client.createProducer(Host.client.createQueue("in")).send(message);

        FiredEvent event = Host.nextProcess();
        VariableContainer variables = event.getEventProperties();
        assertEquals("hello", body(event));
        assertEquals("c-1", variables.getVariable("JMSCorrelationID"));
        assertEquals("greeting", variables.getVariable("JMSType"));
        assertEquals(message.getJMSMessageID(), variables.getVariable("JMSMessageID"));
        // Without a configured global transaction the event carries none.
        assertNull(event.getGlobalTransaction());
        assertTakenOnce(receiver, "in");
    }

    @Test
    public void aCheckOfAChannelThatIsNotRunningTakesTheWaitingMessageAndReturns() throws Exception {
        JMSReceiver receiver = receiver(config("dynamicQueues/once"));
        send(Host.client.createQueue("once"), "waiting", "a");
        // This receiver is never started and so is never added to receivers; the call alone takes
        // the waiting message and starts its process.
        receiver.checkJmsMessagesNoXA();
        assertEquals("waiting", body(Host.nextProcess()));
    }

    @Test
    public void synchronousFailureRollsBackAndTheBrokerDeliversAgain() throws Exception {
        JMSInboundConfig config = config("dynamicQueues/sync");
        config.setExecSyncrhon(true);
        JMSReceiver receiver = start(config);
        // Only the first answer is FAILURE; later starts find the queue empty and get SUCESS. The
        // failed delivery is rolled back, and the broker redelivers the same message ID.
        Host.answers.add(ProcessSignalType.FAILURE);
        String id = send(Host.client.createQueue("sync"), "once", "a").getJMSMessageID();

        assertEquals(id, Host.nextProcess().getEventProperties().getVariable("JMSMessageID"));
        assertEquals(id, Host.nextProcess().getEventProperties().getVariable("JMSMessageID"));
        assertTakenOnce(receiver, "sync");
    }

    @Test
    public void globalTransactionCommitsOnSuccessAndRollsBackOnFailure() throws Exception {
        JMSInboundConfig config = config("dynamicQueues/xa");
        config.setExecSyncrhon(true);
        config.setGlobalTransaction(true);
        JMSReceiver receiver = start(config);
        Host.answers.add(ProcessSignalType.FAILURE);
        String id = send(Host.client.createQueue("xa"), "once", "a").getJMSMessageID();

        FiredEvent failed = Host.nextProcess();
        FiredEvent retried = Host.nextProcess();
        assertEquals(id, retried.getEventProperties().getVariable("JMSMessageID"));
        // Both the failed attempt and the retry run inside a global transaction.
        assertNotNull(failed.getGlobalTransaction());
        assertNotNull(retried.getGlobalTransaction());
        assertTakenOnce(receiver, "xa");
    }

    @Test
    public void asynchronousGlobalTransactionCommitsWhenTheContextEnds() throws Exception {
        JMSInboundConfig config = config("dynamicQueues/xa-async");
        config.setGlobalTransaction(true);
        JMSReceiver receiver = start(config);
        send(Host.client.createQueue("xa-async"), "once", "a");

        // Even asynchronously the event carries a transaction, and assertTakenOnce shows that the
        // message left the queue once the context ended.
        assertNotNull(Host.nextProcess().getGlobalTransaction());
        assertTakenOnce(receiver, "xa-async");
    }

    @Test
    public void selectorsLetOnlyMatchingMessagesStartProcesses() throws Exception {
        // Three receivers: the topic all without a selector, the topic some with one, and the
        // queue some with one.
        start(config("dynamicTopics/all"));
        JMSInboundConfig selective = config("dynamicTopics/some");
        selective.setMessageSelector("kind = 'a'");
        start(selective);
        JMSInboundConfig queue = config("dynamicQueues/some");
        queue.setMessageSelector("kind = 'a'");
        start(queue);

        send(Host.client.createTopic("all"), "all-b", "b");
        send(Host.client.createTopic("some"), "topic-b", "b");
        send(Host.client.createTopic("some"), "topic-a", "a");
        send(Host.client.createQueue("some"), "queue-b", "b");
        send(Host.client.createQueue("some"), "queue-a", "a");

        List<String> bodies = new ArrayList<String>();
        // The first wait lasts up to 5 seconds and later waits 500 ms, so the loop ends at the
        // first quiet gap. Bodies are sorted because the receivers run concurrently.
        for (FiredEvent event = Host.nextProcess(); event != null; event = Host.started.poll(500, java.util.concurrent.TimeUnit.MILLISECONDS))
            bodies.add(body(event));
        bodies.sort(null);
        assertEquals(List.of("all-b", "queue-a", "topic-a"), bodies);
        // queue-b does not match the selector, so it stays on the queue and the client reads it
        // back. topic-b is dropped because no matching subscriber exists.
        assertEquals("queue-b", ((TextMessage) Host.receive(Host.client.createQueue("some"), 1000)).getText());
    }

    @Test
    public void everyMessageTypeBecomesAPlatformMessage() throws Exception {
        JMSInboundConfig config = config("dynamicQueues/types");
        config.setExecSyncrhon(true);
        start(config);
        MessageProducer producer = Host.client.createProducer(Host.client.createQueue("types"));
        BytesMessage bytes = Host.client.createBytesMessage();
        bytes.writeBytes(new byte[] { 1, (byte) 0xff });
        bytes.setIntProperty("count", 3);
        // The priority set on the producer before sending shows up as the JMSPriority property
        // "6".
        producer.setPriority(6);
        producer.send(bytes);
        producer.send(Host.client.createTextMessage("text"));
        MapMessage map = Host.client.createMapMessage();
        map.setString("id", "7");
        map.setBytes("raw", "r".getBytes(StandardCharsets.UTF_8));
        producer.send(map);
        StreamMessage stream = Host.client.createStreamMessage();
        stream.writeString("s1");
        stream.writeInt(2);
        producer.send(stream);
        producer.send(Host.client.createObjectMessage(99L));

        Message message = (Message) Host.nextProcess().getEventProperties().getVariable("MSG");
        // Byte bodies keep their raw content, and the properties map holds user properties and JMS
        // headers as strings.
        assertArrayEquals(new byte[] { 1, (byte) 0xff }, message.getContent(byte[].class));
        Map<String, String> properties = message.getProperties();
        assertEquals("3", properties.get("count"));
        assertEquals("6", properties.get("JMSPriority"));
        assertEquals("PERSISTENT", properties.get("JMSDeliveryMode"));
        assertEquals("queue://types", properties.get("JMSDestination"));
        assertEquals("text", body(Host.nextProcess()));
        // Map entries become elements in namespace urn:emds:jms named by their keys, and the byte
        // value shows as r. Each stream value becomes an element named value, and sorting puts 2
        // before s1.
        assertEquals("{urn:emds:jms}id=7 {urn:emds:jms}raw=r", elements(Host.nextProcess()));
        assertEquals("{urn:emds:jms}value=2 {urn:emds:jms}value=s1", elements(Host.nextProcess()));
        // The object of an ObjectMessage is passed in the variable "object".
        assertEquals(99L, Host.nextProcess().getEventProperties().getVariable("object"));
    }

    private String elements(FiredEvent event) {
        StructuredValue content = ((Message) event.getEventProperties().getVariable("MSG")).getContent(StructuredValue.class);
        List<String> elements = new ArrayList<String>();
        for (NodeIterator nodes = content.getRoot().getChildren(); nodes.hasNext();) {
            StructuredNode node = nodes.next();
            // getName() returns a QName, whose string form is {namespace}local.
            elements.add(node.getName() + "=" + node.getNodeValue(null, null));
        }
        elements.sort(null);
        return String.join(" ", elements);
    }

    @Test
    public void stateSurvivesStopStartAndReconfigureAndCountsErrorsUntilReset() throws Exception {
        JMSInboundConfig config = config("dynamicQueues/state");
        config.setExecSyncrhon(true);
        JMSReceiver receiver = start(config);
        stop(receiver);
        // A stopped receiver reports adapter state 0.
        assertEquals(0, receiver.getState().getAdapterState());
        config.setMessageSelector("kind = 'b'");
        // The new selector is applied while the receiver is stopped; it then starts again with the
        // same object.
        receiver.reConfigure(config);
        receiver.start();
        JMSExample.awaitConnected(receiver);
        Map<String, Object> info = receiver.getState().getDetailInfo().get("Info");
        assertEquals("started", info.get("Mode"));
        assertNotNull(info.get("Starttime"));
        assertEquals("Connected", info.get("State"));
        assertEquals(0L, info.get("General errors"));
        assertNull(receiver.getState().getLastError());

        // Kind a does not match the selector kind = 'b', so no process starts and the message
        // stays on the queue.
        send(Host.client.createQueue("state"), "ignored", "a");
        // The engine throws this exception for the next start, the one for "fails".
        Host.answers.add(new IllegalStateException("process failed"));
        send(Host.client.createQueue("state"), "fails", "b");
        assertEquals("fails", body(Host.nextProcess()));
        // The last error is set after the engine has thrown, so the test polls for it; the timeout
        // rule bounds the loop.
        while (receiver.getState().getLastError() == null)
            Thread.sleep(20);
        info = receiver.getState().getDetailInfo().get("Info");
        // The failed message still counts as read once and also once as erroneous.
        assertEquals(1L, info.get("Successfully read messages"));
        assertEquals(1L, info.get("Erroneous messages"));
        assertEquals("exception.error_in_jms-inbound-processing", receiver.getState().getLastError());
        // Reset clears the last error and the erroneous count.
        receiver.resetAdapterState();
        assertNull(receiver.getState().getLastError());
        assertEquals(0L, receiver.getState().getDetailInfo().get("Info").get("Erroneous messages"));
    }
}
