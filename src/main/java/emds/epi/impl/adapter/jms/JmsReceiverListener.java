/*
 * Turns an incoming JMS message into an internal Message. The constructor registers this listener
 * on the receiver and builds one deserializer from the receiver's inbound config. onMessage first
 * copies JMS headers and user properties into a string map, then handlePayload picks a handler by
 * JMS message kind. Bytes and text payloads are read as streams by the deserializer. Map, object
 * and stream messages are built through a MessageConstructor taken from the "MessageStore"
 * service. onMessage counts each conversion that returns and passes each failure to onError before
 * rethrowing it.
 */
package emds.epi.impl.adapter.jms;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.MessageDeSerializer;
import emds.epi.decl.server.message.Message;
import emds.epi.decl.server.message.MessageConstructor;
import emds.epi.decl.server.message.MessageStore;
import emds.epi.decl.server.processengine.VariableContainer;
import emds.epi.impl.adapter.comon.MessageSerializerFactoryImpl;
import emds.util.LocalizedStringRepository;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageEOFException;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.xml.namespace.QName;

/**
 * 
 * This class receives the message from Jms and  performs the de-serialization and returns the message
 */

public class JmsReceiverListener 
{
	protected File destinationDir;
	protected JMSReceiver receiver;
	/**
	 * Incremented once the payload handler returns, so a call that yields null for an unrecognized
	 * message kind also counts as a success.
	 */
	protected int jobsSucceededCount = 0;
	protected int jobsFailedCount = 0;
	private MessageDeSerializer messageDeSerializer;

	/**
	 * Initializes the instance variables
	 * 
	 * @param receiver Holds a reference to the JMS Receiver object
	 * @throws EpiBaseException
	 */
	public JmsReceiverListener(JMSReceiver receiver)throws EpiBaseException {
		this.receiver =  receiver;		
		receiver.setReceiverListener(this);
		JMSInboundConfig inboundConfig = receiver.getInboundConfig();
		// The deserializer is created once per listener, from the inbound config's process
		// scenario ID and deserializer config, and is reused for every bytes and text message.
		messageDeSerializer = MessageSerializerFactoryImpl.getInstance().createMessageDeSerializer(inboundConfig.getProcessScenarioID(), inboundConfig.getDeSerializerConfig());		
	}
	
	public Message onMessage(javax.jms.Message message, boolean optimizeForMassData, VariableContainer variables)throws EpiBaseException {
		Message resultMessage = null;
		try {	
			Map<String, String> props = new HashMap<String, String> ();
			// Properties are collected before the payload is handled because both the deserializer
			// and the message builders receive them.
			fillProperties(message, props);							
			resultMessage = handlePayload(message, optimizeForMassData, props, variables);
			jobsSucceededCount++;				
		} catch (Exception e) {
			// onError runs before wrapping, so a subclass hook sees the original exception;
			// EpiBaseExceptions thrown by the handlers are wrapped again as well.
			onError(e);
			throw new TechnicalException(e, true) ;
		}
		return resultMessage;
	}

	protected Message handlePayload(javax.jms.Message message, boolean optimizeForMassData, Map<String, String> props, VariableContainer variables)throws JMSException, IOException, EpiBaseException {
		if (message instanceof BytesMessage) {
			return handleBytesMessage((BytesMessage) message, optimizeForMassData, props);
		}
		else if (message instanceof MapMessage) {
			return handleMapMessage((MapMessage) message, optimizeForMassData, props);
		} else if (message instanceof ObjectMessage) {
			return handleObjectMessage((ObjectMessage) message, optimizeForMassData, props, variables);
		} else if (message instanceof StreamMessage) {
			return handleStreamMessage((StreamMessage) message, optimizeForMassData, props);
		} else if (message instanceof TextMessage) {
			return handleTextMessage((TextMessage) message, optimizeForMassData, props);
		}	
		// Any other message kind yields null rather than an error.
		return null;
	}
	
	private Message handleBytesMessage(BytesMessage bytesMessage,boolean optimizeForMassData, Map<String, String> props)throws IOException, JMSException, EpiBaseException {					
		JmsInputStream jmsInput = new JmsInputStream(bytesMessage);		
		Message result = messageDeSerializer.createMessageFromStream(jmsInput, props, optimizeForMassData);
		jmsInput.close();
		return result;		
	}

	private Message handleMapMessage(MapMessage mapMessage, boolean optimizeForMassdata, Map<String, String> props)throws IOException, JMSException, EpiBaseException {
		MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		MessageConstructor messageConstructor = null;
		// Every map message gets this fixed message type, and every entry is added under the same
		// namespace with the map key as its local name.
		QName messageType = new QName("urn:emds:jms", "mapmessage");
		try {
			messageConstructor = msgStore.getMessageBuilder(messageType, props, MessageConstructor.class, optimizeForMassdata);
			Enumeration<?> enumeration = mapMessage.getMapNames();
			while (enumeration.hasMoreElements()) {
				String name = (String) enumeration.nextElement();
				Object object = mapMessage.getObject(name);
				// Byte array values become Strings decoded with the platform default charset,
				// while all other values are passed on unchanged.
				if (object instanceof byte[]) 
					object = new String((byte[]) object);
				
				messageConstructor.addSimpleElement(new QName("urn:emds:jms", name), object);
			}
			return messageConstructor.getMessage();
		} finally {
			// The null check covers getMessageBuilder itself failing; otherwise the constructor is
			// closed whether building succeeded or threw.
			if (messageConstructor != null)
				messageConstructor.close();
		}
	}

	private Message handleObjectMessage(ObjectMessage objectMessage, boolean optimizeForMassdata, Map<String, String> props, VariableContainer variables)throws EpiBaseException {
		MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		MessageConstructor messageConstructor = null;
		QName messageType = new QName("urn:emds:jms", "objectmessage");
		try {
			messageConstructor = msgStore.getMessageBuilder(messageType, props, MessageConstructor.class, optimizeForMassdata);
			Object object = objectMessage.getObject();
			// The payload object is not added to the message. It is stored in the variable
			// container under "object", and the returned message carries no elements added here.
			variables.setVariable("object", object);
			return messageConstructor.getMessage();
		} catch (JMSException e) {
			// Only JMSException from getObject is wrapped here, with a localized text and a flag
			// of false, where onMessage passes true.
			throw new TechnicalException(LocalizedStringRepository.get("exception.jms_exception_at_job_transfer:_{0}", new Object[]{e.getMessage()}), e, false );
		}
		finally
		{
			if (messageConstructor != null)
				messageConstructor.close();
		}
	}

	private Message handleStreamMessage(StreamMessage streamMessage, boolean optimizeForMassdata, Map<String, String> props)throws IOException, JMSException, EpiBaseException {
		MessageStore msgStore = ServiceRegistry.getServiceInstance("MessageStore", MessageStore.class);
		MessageConstructor messageConstructor = null;
		QName messageType = new QName("urn:emds:jms", "streammessage");
		QName valuename = new QName("urn:emds:jms", "value");
		try {
			messageConstructor = msgStore.getMessageBuilder(messageType, props, MessageConstructor.class, optimizeForMassdata);
			// reads values until the end of the stream is signalled by MessageEOFException
			while (true ) {
				Object object = streamMessage.readObject();
				if (object instanceof byte[]) 
					object = new String((byte[]) object);
				
				messageConstructor.addSimpleElement(valuename, object);
			}
		} catch (MessageEOFException e) {
			// The message is built inside the catch, and the finally block still closes the
			// constructor after getMessage returns.
			return messageConstructor.getMessage();
		} 
		finally {
			if (messageConstructor != null)
				messageConstructor.close();
		}
	}

	private Message handleTextMessage(TextMessage textMessage, boolean optimizeForMassdata, Map<String, String> props)throws IOException, JMSException, EpiBaseException {
		String text = textMessage.getText();
		// The text is encoded with the platform default charset before the deserializer reads it.
		InputStream stream = new ByteArrayInputStream(text.getBytes());	

		return messageDeSerializer.createMessageFromStream(stream, props, optimizeForMassdata);
	}

	protected void fillProperties(javax.jms.Message message, Map<String, String> props)throws JMSException {
		String correlationId = message.getJMSCorrelationID();
		// Null and empty correlation IDs are left out, as are empty JMS types below.
		if (correlationId != null && correlationId.length() > 0)
			props.put("JMSCorrelationID", correlationId);
		Destination messageDestination = message.getJMSDestination();
		if (messageDestination != null)
			props.put("JMSDestination", messageDestination.toString());
		// The message ID is put without a null check, so a null ID is stored as a null value in
		// the map.
		props.put("JMSMessageID", message.getJMSMessageID());
		Destination replyTo = message.getJMSReplyTo();
		if (replyTo != null)
			props.put("JMSReplyTo", replyTo.toString());
		String jmsType = message.getJMSType();
		if (jmsType != null && jmsType.length() > 0)
			props.put("JMSType", jmsType);
		// Any delivery mode other than NON_PERSISTENT is recorded as PERSISTENT.
		props.put("JMSDeliveryMode", message.getJMSDeliveryMode() == DeliveryMode.NON_PERSISTENT ? "NON_PERSISTENT" : "PERSISTENT");
		// An expiration of 0 becomes the Date string for the epoch, not an empty value.
		props.put("JMSExpiration", new Date(message.getJMSExpiration()).toString());
		props.put("JMSPriority", String.valueOf(message.getJMSPriority()));
		props.put("JMSTimestamp", new Date(message.getJMSTimestamp()).toString());
		Enumeration<?> enumeration = message.getPropertyNames();
		while (enumeration.hasMoreElements()) {
			String name = (String) enumeration.nextElement(); 
			Object obj = message.getObjectProperty(name);
			// User properties are added after the headers, so a property with the same name as a
			// header key, such as "JMSType", overwrites it.
			props.put(name, obj.toString());
		}
	}	
	
	/**
	 * Protected hook for failures. An override that does not call this method stops the failure
	 * count.
	 */
	protected void onError(Exception e) {
		jobsFailedCount++;
	}

	public int getJobsFailedCount() {
		return jobsFailedCount;
	}
	
	public int getJobsSucceededCount() {
		return jobsSucceededCount;
	}
}
