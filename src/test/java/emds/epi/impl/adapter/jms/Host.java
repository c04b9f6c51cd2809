package emds.epi.impl.adapter.jms;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.landscape.LandscapeDirectory;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.processengine.ProcessSignal;
import emds.epi.decl.server.processengine.ProcessSignalType;
import emds.epi.decl.server.processengine.dispatcher.EventPublisher;
import emds.epi.decl.server.processengine.dispatcher.FiredEvent;
import emds.epi.impl.landscapedirectory.jms.JMSConfiguration;
import emds.example.JMSExample;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * The platform's part in the tests: the example's in-process broker and services, a process engine
 * that records each process it is asked to run, and a plain JMS client on the same broker.
 */
class Host {

    static final BlockingQueue<FiredEvent> started = new LinkedBlockingQueue<FiredEvent>();
    /** What the engine answers next: a ProcessSignalType, or a RuntimeException it throws. SUCESS when empty. */
    static final BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
    static final EventPublisher engine = event -> {
        started.add(event);
        Object answer = answers.poll();
        if (answer instanceof RuntimeException)
            throw (RuntimeException) answer;
        return new ProcessSignal(answer == null ? ProcessSignalType.SUCESS : (ProcessSignalType) answer);
    };
    static final Session client = start();

    private static Session start() {
        try {
            JMSExample.startPlatform("test", "queue");
            Connection connection = new ActiveMQConnectionFactory("vm://test?create=false").createConnection();
            connection.start();
            return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Registers a JMS configuration on the destination of that JNDI name, such as
     * dynamicQueues/name, under the same name.
     */
    static Reference<JMSConfiguration> configuration(String destination) {
        ServiceRegistry.getServiceInstance("LandscapeDirectory", LandscapeDirectory.class).addJMSConfiguration(destination,
                new JMSConfiguration(JMSExample.jndiEnvironment("test"), "ConnectionFactory", destination));
        return new Reference<JMSConfiguration>(JMSConfiguration.class, destination);
    }

    static javax.jms.Message receive(Destination destination, long millis) throws Exception {
        MessageConsumer consumer = client.createConsumer(destination);
        try {
            return consumer.receive(millis);
        } finally {
            consumer.close();
        }
    }

    static FiredEvent nextProcess() throws InterruptedException {
        return started.poll(5, TimeUnit.SECONDS);
    }

    static Message message(String body) {
        return new Message(new HashMap<String, String>(), body.getBytes(StandardCharsets.UTF_8));
    }
}
