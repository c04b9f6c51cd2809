/*
 * Runs a JMS inbound and outbound channel end to end against an in-process ActiveMQ broker, or,
 * with the single argument edit, opens their editor forms. main parses the arguments, and
 * startPlatform starts the broker and registers the services that the channels look up by name. A
 * receiver is then started and awaited until connected, and only after that does the sender
 * publish each payload inside its own runtime context. A latch that the receiver's event publisher
 * counts down lets main wait for the deliveries. main then prints both states and stops the
 * sender, the receiver and the broker, in that order.
 */
package emds.example;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.MessageSerializationConfig;
import emds.epi.decl.modell.ProcessScenario;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.security.Credential;
import emds.epi.decl.modell.security.CredentialType;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.ChannelQOSLevel;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.landscape.TransactionFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessSignalType;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.decl.validation.ValidationResult;
import emds.epi.impl.adapter.jms.JMSBaseConfig;
import emds.epi.impl.adapter.jms.JMSInboundConfig;
import emds.epi.impl.adapter.jms.JMSInboundGUI;
import emds.epi.impl.adapter.jms.JMSInboundValidator;
import emds.epi.impl.adapter.jms.JMSOutboundConfig;
import emds.epi.impl.adapter.jms.JMSOutboundGUI;
import emds.epi.impl.adapter.jms.JMSOutboundValidator;
import emds.epi.impl.adapter.jms.JMSReceiver;
import emds.epi.impl.adapter.jms.JMSSender;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.RuntimeContextHandle;
import emds.epi.impl.landscapedirectory.jms.JMSConfiguration;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.util.Duration;
import emds.util.TimeUnit;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import javax.naming.Context;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.xml.namespace.QName;

import org.apache.activemq.broker.BrokerService;

/**
 * Does the part of the platform that loads the adapter: starts an in-process broker, registers the
 * services that the adapter looks up, and runs an inbound and an outbound channel on one
 * destination. Arguments: queue|topic, a message type, optionally sync and xa, then the payloads
 * (key=value pairs for MapMessage). The single argument edit opens both editor forms instead.
 */
public class JMSExample {

    static final String BROKER = "example";

    /**
     * The JNDI environment that reaches the in-process broker, with the queue "queue" and the
     * topic "topic".
     */
    public static Properties jndiEnvironment(String brokerName) {
        Properties environment = new Properties();
        // ActiveMQ's JNDI factory binds a destination for every queue.X and topic.X key, so a
        // lookup of "queue" gives the queue example.queue and "topic" gives the topic
        // example.topic.
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        // With create=false the connection attaches only to a broker already running under this
        // name in the same JVM, so startPlatform has to run before any lookup.
        environment.put(Context.PROVIDER_URL, "vm://" + brokerName + "?create=false");
        environment.put("queue.queue", "example.queue");
        environment.put("topic.topic", "example.topic");
        return environment;
    }

    /**
     * Starts the broker and registers the landscape directory, with the JMS configuration "broker"
     * on the given destination, the transaction factory and the message store.
     */
    public static BrokerService startPlatform(String brokerName, String destination) throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName(brokerName);
        // Not persistent, no JMX and no shutdown hook: messages live only in memory, and the
        // broker ends only through stop(), as main calls at its end.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.setUseShutdownHook(false);
        broker.start();
        LandscapeDirectory landscape = new LandscapeDirectory();
        // Registered under "broker", the name that connect's Reference resolves. destination is
        // the JNDI name "queue" or "topic" that jndiEnvironment binds.
        landscape.addJMSConfiguration("broker", new JMSConfiguration(jndiEnvironment(brokerName), "ConnectionFactory", destination));
        // The adapter and message() fetch these services through
        // ServiceRegistry.getServiceInstance by exactly these keys.
        ServiceRegistry.registerService("LandscapeDirectory", landscape);
        ServiceRegistry.registerService("TransactionFactory", new TransactionFactory());
        ServiceRegistry.registerService("MessageStore", new MessageStore());
        return broker;
    }

    public static void main(String[] args) throws Exception {
        // edit is recognised only as the sole argument; in every other case args[0] and args[1]
        // are required.
        if (args.length == 1 && args[0].equals("edit")) {
            edit();
            return;
        }
        boolean sync = false;
        boolean xa = false;
        // Flags come after the destination and the type. The loop consumes consecutive sync and xa
        // words in any order, repeats included, and the first other word starts the payloads.
        // Example: "queue text xa sync a b" stops at index 4 with sync and xa both true and
        // payloads [a, b].
        int first = 2;
        for (; first < args.length && (args[first].equals("sync") || args[first].equals("xa")); first++) {
            sync |= args[first].equals("sync");
            xa |= args[first].equals("xa");
        }
        // A view over args. It is empty when no payload is given; the latch below then starts at
        // zero and await returns at once.
        List<String> payloads = Arrays.asList(args).subList(first, args.length);

        // args[0] serves as the JNDI destination name, so it only resolves as "queue" or "topic".
        BrokerService broker = startPlatform(BROKER, args[0]);
        JMSInboundConfig inbound = new JMSInboundConfig("example", 1);
        connect(inbound, "inbound", args[0]);
        inbound.setExecSyncrhon(sync);
        inbound.setGlobalTransaction(xa);
        // The inbound side reads bodies as text/plain in UTF-8, the same charset that message()
        // encodes and text() decodes.
        inbound.setDeSerializerConfig(new MessageSerializationConfig("text/plain", "UTF-8"));
        JMSOutboundConfig outbound = new JMSOutboundConfig("example", 2);
        connect(outbound, "outbound", args[0]);
        // args[1] selects the message type; message() and the loop below compare it with MAP and
        // OBJECT.
        outbound.setMessageType(args[1]);
        // A sent message expires if it is not consumed within 500 seconds.
        outbound.setTimeToLive(new Duration(500, TimeUnit.SECOND));
        outbound.setSerializerConfig(new MessageSerializationConfig("text/plain", "UTF-8"));

        // One count per payload; each started process counts down once.
        CountDownLatch received = new CountDownLatch(payloads.size());
        JMSReceiver receiver = new JMSReceiver();
        receiver.setName(new QName("urn:example", "inbound"));
        receiver.init(inbound);
        receiver.setRequiredQOS(new ChannelQOSLevel());
        // Every received message arrives as an event whose variables hold MSG, object and the JMS
        // headers. Returning SUCESS reports the process as started successfully.
        receiver.assignEventPublisher(event -> {
            VariableContainer variables = event.getEventProperties();
            System.out.println("process started: MSG=" + text((Message) variables.getVariable("MSG"))
                    + " object=" + variables.getVariable("object")
                    + " JMSCorrelationID=" + variables.getVariable("JMSCorrelationID")
                    + " JMSType=" + variables.getVariable("JMSType")
                    + " JMSMessageID=" + variables.getVariable("JMSMessageID"));
            received.countDown();
            return new ProcessSignal(ProcessSignalType.SUCESS);
        });
        receiver.start();
        // The receiver must be subscribed before anything is sent, because a topic delivers to a
        // consumer only the messages published after it opened.
        awaitConnected(receiver);

        JMSSender sender = new JMSSender();
        sender.setName(new QName("urn:example", "outbound"));
        sender.init(outbound);
        sender.start();
        for (String payload : payloads) {
            Map<String, Object> call = new HashMap<String, Object>();
            // MSG carries the platform message built from the payload; for OBJECT the payload
            // string is also sent as "object".
            call.put("MSG", message(args[1], payload));
            call.put("JMSType", "example");
            if (args[1].equals(JMSOutboundConfig.OBJECT))
                call.put("object", payload);
            // Each send runs in its own context, committed only after serveMethod returns and
            // closed in every case. If serveMethod throws, commit is skipped, the context is still
            // closed and the exception ends main.
            RuntimeContextHandle context = RuntimeContext.createContext(false, 0);
            try {
                Map<String, Object> result = sender.serveMethod(call, false);
                context.commit();
                System.out.println("sent: JMSMessageID=" + result.get("JMSMessageID"));
            } finally {
                context.close();
            }
        }
        // Waits at most 30 seconds and ignores the result, so a missing delivery shows only as a
        // missing "process started" line.
        received.await(30, java.util.concurrent.TimeUnit.SECONDS);
        print("outbound", sender.getState());
        print("inbound", receiver.getState());
        // The receiver is stopped and its thread awaited before broker.stop(), so it closes its
        // connection while the broker still runs.
        sender.stop();
        receiver.stop();
        awaitStopped(receiver);
        broker.stop();
    }

    /**
     * Waits, ten seconds at most, until the receiver's thread has opened its consumer, so that
     * nothing published to a topic before is lost.
     */
    public static void awaitConnected(JMSReceiver receiver) throws InterruptedException {
        // At most 500 polls of 20 ms, that is 10 seconds. The loop ends early once the "State"
        // entry of the "Info" detail map reads Connected, and otherwise returns silently. Calling
        // equals on the literal also copes with a null state.
        for (int i = 0; i < 500 && !"Connected".equals(receiver.getState().getDetailInfo().get("Info").get("State")); i++)
            Thread.sleep(20);
    }

    /**
     * Waits, ten seconds at most, until the stopped receiver's thread has closed its connection
     * and ended.
     */
    public static void awaitStopped(JMSReceiver receiver) throws InterruptedException {
        // Finds the receiver's thread by its name, "JMSReceiverThread " followed by the config
        // name. Each match is joined for up to 10 seconds; if none matches, for example because
        // the thread has already ended, the method returns at once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("JMSReceiverThread " + receiver.getConfig().getName()))
                thread.join(10000);
        }
    }

    private static void connect(JMSBaseConfig config, String name, String destination) {
        config.setName(name);
        // Only the exact destination "queue" gives point-to-point; every other value, "topic"
        // included, makes a publish/subscribe channel.
        config.setPointToPoint(destination.equals("queue"));
        // Resolved by name through the LandscapeDirectory that startPlatform registered.
        config.setJmsConfiguration(new Reference<JMSConfiguration>(JMSConfiguration.class, "broker"));
    }

    private static Message message(String type, String payload) {
        // Every type except MAP sends the payload's UTF-8 bytes with an empty property map.
        if (!type.equals(JMSOutboundConfig.MAP))
            return new Message(new HashMap<String, String>(), payload.getBytes(StandardCharsets.UTF_8));
        // MAP payloads become a structured message built through the MessageStore service, so
        // startPlatform must have registered it first.
        MessageStore store = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
        MessageConstructor builder = store.getMessageBuilder(new QName("urn:example", "map"), new HashMap<String, String>(), MessageConstructor.class, false);
        // Pairs are split on commas and each pair at its first '='. For example, "a=1,b=x=y" gives
        // a→1 and b→x=y. A pair without '=' makes indexOf return -1, and substring(0, -1) then
        // throws StringIndexOutOfBoundsException.
        for (String pair : payload.split(","))
            builder.addSimpleElement(new QName(pair.substring(0, pair.indexOf('='))), pair.substring(pair.indexOf('=') + 1));
        return builder.getMessage();
    }

    private static String text(Message message) {
        // Byte content is printed as UTF-8 text. Any other content is read as a StructuredValue,
        // and its root's children are joined as local-name=value with spaces between them, for
        // example "id=7 raw=r".
        if (message.getContent(Object.class) instanceof byte[])
            return new String(message.getContent(byte[].class), StandardCharsets.UTF_8);
        StringBuilder text = new StringBuilder();
        for (NodeIterator nodes = message.getContent(StructuredValue.class).getRoot().getChildren(); nodes.hasNext();) {
            StructuredNode node = nodes.next();
            text.append(node.getName().getLocalPart()).append('=').append(node.getNodeValue(null, null)).append(' ');
        }
        // trim drops the space left after the last pair.
        return text.toString().trim();
    }

    private static void print(String channel, AdapterState state) {
        // The last error is appended only when one is set.
        System.out.println(channel + " state " + state.getAdapterState() + " " + state.getDetailInfo()
                + (state.getLastError() == null ? "" : " last error: " + state.getLastError()));
    }

    /**
     * Opens both editor forms in one window, as the designer would, and on OK writes them back,
     * validates them and prints the settings and the validation messages.
     */
    private static void edit() throws EpiBaseException {
        // The scenario holds the elements that the forms offer as choices: the configuration
        // "broker" and the credential "login".
        ProcessScenario scenario = new ProcessScenario("example");
        scenario.addElement("broker", new JMSConfiguration(jndiEnvironment(BROKER), "ConnectionFactory", "queue"));
        scenario.addElement("login", new Credential("login", CredentialType.TECHNICAL_LOGIN, "user", "secret"));
        JMSInboundConfig inbound = new JMSInboundConfig(scenario.getId(), 1);
        // onCreation runs before the form opens; as the design test shows, it gives the channel
        // its default operation and parameters.
        inbound.onCreation(scenario);
        JMSOutboundConfig outbound = new JMSOutboundConfig(scenario.getId(), 2);
        outbound.onCreation(scenario);
        JMSInboundGUI inboundForm = new JMSInboundGUI();
        inboundForm.openChannel(scenario, inbound);
        JMSOutboundGUI outboundForm = new JMSOutboundGUI();
        outboundForm.openChannel(scenario, outbound);
        JTabbedPane forms = new JTabbedPane();
        forms.addTab("inbound", inboundForm);
        forms.addTab("outbound", outboundForm);
        // Settings are written back only on OK; Cancel or closing the dialog goes straight to
        // exit.
        if (JOptionPane.showConfirmDialog(null, forms, "JMS channels", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            // applyChanges copies the form fields into the configs, so validation below checks the
            // edited values.
            inboundForm.applyChanges();
            outboundForm.applyChanges();
            // One result collects the messages of both validators, inbound first.
            ValidationResult result = new ValidationResult();
            new JMSInboundValidator().validateChannel(scenario, inbound, result);
            new JMSOutboundValidator().validateChannel(scenario, outbound, result);
            System.out.println("inbound: " + inbound.getName() + ", configuration " + inbound.getJmsConfiguration()
                    + ", login " + inbound.getUserCredentials() + ", point-to-point " + inbound.isPointToPoint()
                    + ", synchronous " + inbound.isExecSyncrhon() + ", xa " + inbound.isGlobalTransaction()
                    + ", selector " + inbound.getMessageSelector());
            System.out.println("outbound: " + outbound.getName() + ", configuration " + outbound.getJmsConfiguration()
                    + ", login " + outbound.getUserCredentials() + ", point-to-point " + outbound.isPointToPoint()
                    + ", type " + outbound.getMessageType() + ", priority " + outbound.getPriority()
                    + ", persistent " + outbound.isDeliveryPersistent());
            System.out.println("validation: " + result.getMessages());
        }
        // Ends the JVM, including the Swing event thread that the dialog started.
        System.exit(0);
    }
}
