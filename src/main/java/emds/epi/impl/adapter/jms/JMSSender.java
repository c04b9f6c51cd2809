/*
 * Turns a platform Message into a JMS message and sends it through the configured producer.
 * serveMethod is the entry point: it asks the factory to connect, registers a transaction member
 * for the transport, then sendMessage builds the body in the form the outbound configuration
 * names, copies call properties onto the message and hands it to the producer. init must run
 * before any send, because it creates the serializer that the text, bytes and stream forms write
 * through. serveMethod counts attempts, successes and errors and keeps the last error text;
 * getState reports these only between start and stop.
 */
package emds.epi.impl.adapter.jms;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.modell.Channel;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.communicationengine.MessageSerializer;
import emds.epi.decl.server.communicationengine.OutboundChannel;
import emds.epi.decl.server.communicationengine.data.AdapterDetailList;
import emds.epi.decl.server.communicationengine.data.AdapterState;
import emds.epi.decl.server.landscape.JMSTransport;
import emds.epi.decl.server.landscape.TransactionFactory;
import emds.epi.decl.server.message.Message;
import emds.epi.impl.adapter.comon.MessageSerializerFactoryImpl;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;
import emds.mapping.data.NodeIterator;
import emds.mapping.data.StructuredNode;
import emds.mapping.data.StructuredValue;
import emds.util.LocalizedStringRepository;
import emds.util.LogHelper;
import emds.util.MimeHelper;
import emds.util.type.SimpleTypes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.QueueSender;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.TopicPublisher;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.naming.NamingException;
import javax.xml.namespace.QName;

public class JMSSender extends JMSBaseChannel implements OutboundChannel {

	/**
	 * Assigned and configured by setMessageProducer and cleared by close; the send overload only
	 * acts when it is a TopicPublisher or QueueSender.
	 */
	private MessageProducer messageProducer;
	private MessageSerializer messageSerializer;
	/**
	 * Set by start, cleared by stop; getState reports detail counters only while it is true.
	 */
	private boolean m_bRunning = false; 
	private QName name; 
	private String lastError = null; 
	
	/**
	 * successFull counts sends that returned, sendTries counts attempts, errors counts any failure
	 * in serveMethod. A failure in establishConnection or enableTransaction raises errors without
	 * raising sendTries, so successFull plus errors can exceed sendTries.
	 */
	private int successFull = 0; 
	private int sendTries = 0; 
	private int errors = 0; 
	private Date startedAt; 
	
	public JMSSender() {
		super();
	}
	
	/**
	 * The cast assumes the configuration set through init is a JMSOutboundConfig; any other type
	 * throws ClassCastException.
	 */
	public JMSOutboundConfig getOutboundConfig() {
		return (JMSOutboundConfig) getConfig();
	}

	/**
	 * The factory is given this channel, so it can attach the session, transport and producer that
	 * the create and send methods use.
	 */
	protected void establishConnection() throws JMSException, NamingException, EpiBaseException {
		factory.establishConnection(this);
	}
	 
	/**
	 * callProperties must hold the platform message under "MSG"; the body form is chosen by the
	 * configured message type, and the object form takes its payload from the "object" entry
	 * instead.
	 */
	public Map<String,Object> sendMessage(Map<String, Object> callProperties, boolean optimizeForMassData) throws EpiBaseException {
		try {
			Message msg = (Message) callProperties.get("MSG"); 
			if (msg == null) {
				throw new TechnicalException("Parameter MSG is not initialized. Please assign a valid message.", false);
			}
			javax.jms.Message messageToSend = null;
			String messageType = getOutboundConfig().getMessageType();
			if (messageType.equals(JMSOutboundConfig.TEXT)) {
				messageToSend = createTextMessage(callProperties, msg);
			} else if (messageType.equals(JMSOutboundConfig.BYTE)) {
				messageToSend = createBytesMessage(callProperties, msg);
			} else if (messageType.equals(JMSOutboundConfig.STREAM)) {
				messageToSend = createStreamMessage(callProperties, msg);
			} else if (messageType.equals(JMSOutboundConfig.MAP)) {
				messageToSend = createMapMessage(msg);
			} else if (messageType.equals(JMSOutboundConfig.OBJECT)) {
				
				messageToSend = createObjectMessage(callProperties);
			}

			// A non-empty JMSCorrelationID call property wins; null or "" falls back to the
			// platform message ID, so a reply can be matched to the message it answers.
			String jmsCorrelationId = (String) callProperties.get("JMSCorrelationID");
			if (jmsCorrelationId != null && jmsCorrelationId.length() > 0) {
				messageToSend.setJMSCorrelationID(jmsCorrelationId);
			} else {
				messageToSend.setJMSCorrelationID(msg.getMessageID());
			}
			
									
			// JMSType is only set when given and non-empty, otherwise the provider default stays.
			String jmsType = (String) callProperties.get("JMSType");
			if (jmsType != null && jmsType.length() > 0) {
				messageToSend.setJMSType(jmsType);
			}
			
			// Each remaining call property with a value becomes a string property through
			// toString(), so its original type is lost. The "object" entry is not in the skip
			// list, so for ObjectMessage it is also written as a string property.
			for (Map.Entry<String, Object> entry : callProperties.entrySet()) {
				if (entry.getKey().equals("JMSCorrelationID") || entry.getKey().equals("MSG") || entry.getKey().equals("JMSType") || entry.getValue() == null) {
					// there is a separate corrlation id
					// the message is already attached
					continue;
				}
				messageToSend.setStringProperty(entry.getKey(), entry.getValue().toString());
			}
			// The provider assigns JMSMessageID during the send, so it is read only afterwards;
			// the result map holds that single key.
			sendMessage(messageToSend);
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("JMSMessageID", messageToSend.getJMSMessageID());
			
			return result;
		} catch (JMSException e) {
			throw new TechnicalException(LocalizedStringRepository.get(
					"exception.jms_exception_at_job_transfer:_{0}",
					new Object[] { e.getMessage() }), e, true);
		}
	}

	/**
	 * Create a text message.
	 * 
	 * @param callProperties
	 *            properties of call
	 * @param msg
	 *            message to send
	 * @return newly created message
	 * @throws EpiBaseException
	 *             in case of error
	 */
	private javax.jms.Message createTextMessage(Map<String, Object> callProperties, Message msg) throws EpiBaseException {
		// The whole body is serialized into memory and then decoded into a String, so the charset
		// used for decoding must match the one the serializer encoded with.
		try {
			TextMessage messageToSend = session.createTextMessage();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			messageSerializer.serializeMessage(msg, os, callProperties);
			String charset = messageSerializer.getCharsetName();
			// ..now try to fetch the content-type from the message header fields
			// and overwrite the serializers content type
			try {
				String contentTypeText = MimeHelper.getContentType(msg.getProperties());
				if (contentTypeText == null) {
					// we will have to pick some thing that isnt too wrong
					contentTypeText = "text/plain";
				}				
				ContentType ct = new ContentType(contentTypeText);
				String messageCharset = ct.getParameter("charset");
				// The serializer's charset wins; only when it is null or empty does the message
				// header's charset, then UTF-8, apply. Example: serializer charset empty and
				// header "text/xml; charset=ISO-8859-1" gives ISO-8859-1 and leaves the header
				// text as it was.
				if (charset == null || charset.length() == 0) {
					if (messageCharset == null) {
						charset = "UTF-8";
					} else {
						charset = messageCharset;
					}
				}
				// the charset that was actually used to encode the message to a
				// byte stream is written to the content-type
				if (messageCharset == null || !messageCharset.equals(charset)) {
					ct.setParameter("charset", charset);
					contentTypeText = ct.toString();
				}
				// we will also change the content type of the destination to
				// keep it up to date
				messageToSend.setStringProperty("Content-Type", contentTypeText);
				messageToSend.setStringProperty("ContentType", contentTypeText);
			} catch (ParseException ex) {
				// An unparsable content type leaves the message without content type properties,
				// but the charset still falls back to UTF-8 so decoding can go on.
				if (charset == null || charset.length() == 0) {
					charset = "UTF-8";
				}
			}
			// An unknown charset name throws UnsupportedEncodingException, an IOException, which
			// the handler below turns into a TechnicalException.
			String textContent = new String(os.toByteArray(), charset);
			messageToSend.setText(textContent);
			os.close();
			return messageToSend;
		} catch (IOException e) {
			throw new TechnicalException(LocalizedStringRepository.get(
					"exception.i/o_exception_at_job_transfer:_{0}",
					new Object[] { e.getMessage() }), e, true);
		} catch (JMSException e) {
			// On a JMS failure the channel is closed, dropping the producer and releasing the
			// transport before the error is rethrown.
			close();
			throw new TechnicalException(LocalizedStringRepository.get(
					"exception.jms_exception_at_job_transfer:_{0}",
					new Object[] { e.getMessage() }), e, true);
		}
	}

	/**
	 * Used by the bytes and stream forms; unlike the text form, the content type here is inferred
	 * by MimeHelper from the message together with the serializer's own content type and charset.
	 */
	private void setContentType(javax.jms.Message messageToSend, Message msg) throws EpiBaseException, JMSException {
		// compute the content type of the outgoing message and put that string
		// in the field Content-Type and ContentType
		ContentType contentType = MimeHelper.inferContentType(msg, messageSerializer.getContentType(), messageSerializer
				.getCharsetName());
		String contentTypeText = contentType.toString();		
		messageToSend.setStringProperty("Content-Type", contentTypeText);
		messageToSend.setStringProperty("ContentType", contentTypeText);
	}

	/**
	 * Create a bytes message.
	 * 
	 * @param callProperties
	 *            properties of call
	 * @param msg
	 *            message to send
	 * @return newly created message
	 * @throws EpiBaseException
	 *             in case of error
	 */
	private javax.jms.Message createBytesMessage(Map<String, Object> callProperties, Message msg)
			throws EpiBaseException {
		try {
			BytesMessage messageToSend = session.createBytesMessage();
			// The serializer writes straight into the message body through JmsOutputStream, with
			// no in-memory copy of the whole payload.
			JmsOutputStream os = new JmsOutputStream(messageToSend);
			messageSerializer.serializeMessage(msg, os, callProperties);
			os.close();
			// The content type is set after the body is written, so a serializing failure leaves
			// no properties behind on a message that is then discarded.
			setContentType(messageToSend, msg);
			return messageToSend;
		} catch (IOException e) {
			throw new TechnicalException(LocalizedStringRepository.get(
					"exception.i/o_exception_at_job_transfer:_{0}",
					new Object[] { e.getMessage() }), e, true);
		} catch (JMSException e) {
			close();
			throw new TechnicalException(LocalizedStringRepository.get(
					"exception.jms_exception_at_job_transfer:_{0}",
					new Object[] { e.getMessage() }), e, true);
		}
	}

	/**
	 * Create a stream message.
	 * 
	 * @param callProperties
	 *            properties of call
	 * @param msg
	 *            message to send
	 * @return newly created message
	 * @throws EpiBaseException
	 *             in case of error
	 */
	private javax.jms.Message createStreamMessage(Map<String, Object> callProperties, Message msg)
			throws EpiBaseException {
		try {
			StreamMessage messageToSend = session.createStreamMessage();
			// Each write the serializer makes becomes a separate byte-array field in the stream
			// message, so a reader must collect the body with repeated readBytes calls.
			JmsOutputStream os = new JmsOutputStream(messageToSend);
			messageSerializer.serializeMessage(msg, os, callProperties);
			os.close();
			setContentType(messageToSend, msg);
			return messageToSend;
		} catch (IOException e) {
			throw new TechnicalException(LocalizedStringRepository.get(
					"exception.i/o_exception_at_job_transfer:_{0}",
					new Object[] { e.getMessage() }), e, true);
		} catch (JMSException e) {
			close();
			throw new TechnicalException(LocalizedStringRepository.get(
					"exception.jms_exception_at_job_transfer:_{0}",
					new Object[] { e.getMessage() }), e, true);
		}
	}

	/**
	 * Create a map message.
	 * 
	 * @param msg
	 *            message to send
	 * @return newly created message
	 * @throws EpiBaseException
	 *             in case of error
	 */ 
	@SuppressWarnings("unchecked")
	private javax.jms.Message createMapMessage(Message msg) throws EpiBaseException {
		try {
			MapMessage messageToSend = session.createMapMessage();

			// The content must be available as a StructuredValue; only the direct children of its
			// root are read, and deeper nodes are not visited.
			StructuredValue content = msg.getContent(StructuredValue.class);
			StructuredNode root = content.getRoot();

			NodeIterator entries = root.getChildren();
			StructuredNode entry = null;
			String key = null;
			String value = null;

			while (entries.hasNext()) {
				entry = entries.next();
				// Each child gives one string entry, keyed by the local part of its name with the
				// namespace dropped, and valued by its content converted to a string.
				key = entry.getName().getLocalPart();
				value = (String) entry.getNodeValue(SimpleTypes.STRING, null);
				messageToSend.setString(key, value);
			}

			return messageToSend;
		} catch (JMSException e) {
			close();
			throw new TechnicalException(LocalizedStringRepository.get(
					"exception.jms_exception_at_job_transfer:_{0}",
					new Object[] { e.getMessage() }), e, true);
		} catch (Exception e) {
			close();
			throw new TechnicalException(LocalizedStringRepository.get(
					"exception.jms_exception_at_job_transfer:_{0}",
					new Object[] { e.getMessage() }), e, true);
		}
	}

	/**
	 * Create a object message.
	 * 
	 * @param props
	 *            properties of call
	 * @return newly created message
	 * @throws EpiBaseException
	 *             in case of error
	 */
	private javax.jms.Message createObjectMessage(Map<String, Object> props) throws EpiBaseException {
		try {
			ObjectMessage messageToSend = session.createObjectMessage();
			// A missing "object" entry is null, fails the instanceof test and is reported as not
			// serializable; that TechnicalException is not a JMSException, so the channel stays
			// open.
			Object object = props.get("object");
			Serializable serializable = null;
			if (object instanceof Serializable) {
				serializable = (Serializable) object;
			} else {
				throw new TechnicalException(LocalizedStringRepository
						.get("exception.object_is_not_serializable"), false);
			}
			messageToSend.setObject(serializable);
			return messageToSend;
		} catch (JMSException e) {
			close();
			throw new TechnicalException(LocalizedStringRepository.get(
					"exception.jms_exception_at_job_transfer:_{0}",
					new Object[] { e.getMessage() }), e, true);
		}
	}

	public void sendMessage(javax.jms.Message message) throws JMSException {
		// A producer of any other type, or null, makes this method return without sending
		// anything.
		if (messageProducer instanceof TopicPublisher) { 
			((TopicPublisher) messageProducer).publish(message); 
		} else if (messageProducer instanceof QueueSender) {
			((QueueSender) messageProducer).send(message); 
		}
	}

	/**
	 * The producer is cleared and the transport released in finally, even when its close fails.
	 */
	public void close() throws EpiBaseException {
		try {
			if (messageProducer != null) {
				messageProducer.close();
			}
		} catch (JMSException e) {
			throw new TechnicalException(LocalizedStringRepository.get(
					"exception.jms_exception_at_close:_{0}",
					new Object[] { e.getMessage() }), e, true);
		} finally {
			messageProducer = null;
			super.close();
		}
	}
	
	public MessageProducer getMessageProducer() {
		return messageProducer;
	}

	/**
	 * Delivery mode, priority and time to live are copied from the configuration each time a
	 * producer is set, so a later reConfigure only affects them once a new producer is set.
	 */
	public void setMessageProducer(MessageProducer producer) throws JMSException {
		this.messageProducer = producer;
		messageProducer.setDeliveryMode(getOutboundConfig().isDeliveryPersistent() ? DeliveryMode.PERSISTENT
				: DeliveryMode.NON_PERSISTENT);
		messageProducer.setPriority(getOutboundConfig().getPriority());
		// The configured duration is given in milliseconds; under JMS a value of 0 means the
		// message never expires.
		messageProducer.setTimeToLive(getOutboundConfig().getTimeToLive().getMillis());
	}
	
	private void enableTransaction() {
		TransactionFactory transactionFactory = ServiceRegistry.getServiceInstance("TransactionFactory",
		TransactionFactory.class);
		
		// Captured once at registration: with no active platform transaction the JMS session is
		// committed or rolled back here, otherwise it is left to the enclosing transaction.
		final boolean isLocal = transactionFactory.getActiveTransaction() == null; 
		
		final JMSTransport jmsTransport = getTransport(); 
		
		// Without a transport no member is registered, so nothing will commit the session or
		// release the transport for this call.
		if (jmsTransport == null) {
			// no transport to enable 
			return; 
		}
		
		// A new member is registered on every serveMethod call; its close releases the transport
		// whether or not the transaction was local.
		RuntimeContext.obtainContext().registerMember(new TransactionAdapter() {

			public void commit() throws EpiBaseException {
				try {
					if (isLocal ) {
						// only local transactions are committed here
						jmsTransport.getSession(Session.class).commit();
					}
				} catch (JMSException e) {
					// A failed commit is rethrown so the caller sees it, whereas a failed rollback
					// below is only logged.
					throw new TechnicalException(
							LocalizedStringRepository.get(
									"exception.failed_to_commit_jms_session"), e, true);
				}
			}

			public void rollback() {
				try {
					if (isLocal) {
						jmsTransport.getSession(Session.class).rollback();
					}
				} catch (JMSException e) {
					LogHelper.logError("Failed to rollback jms session",e);
				}
			}

			public void close() {
				jmsTransport.release(); 
			}
			
		}); 
		
	}
	
	public Map<String, Object> serveMethod(Map<String, Object> props, boolean optimizeForMassData) throws EpiBaseException { 
		try {
			// The connection is made first because enableTransaction needs the transport it
			// provides.
			establishConnection(); 	
			enableTransaction();
			sendTries++; 
			Map<String,Object> result = sendMessage(props, optimizeForMassData);
			successFull++; 
			return result; 
		} catch (Exception e) {
			LogHelper.logError("JMS-Sender: Failed to send jms-messages",e);
			this.errors++; 
			this.lastError = e.getLocalizedMessage(); 
			// EpiBaseException passes through unchanged and without invalidation; other
			// exceptions, such as JMSException or NamingException from establishConnection, make
			// the factory invalidate all its connections for this channel before being wrapped.
			if (e instanceof EpiBaseException) {
				throw (EpiBaseException) e; 
			}
			factory.invalidateAll(this);
			throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_send_jms-message"),  e, true);  			
		}		
		
	}

	public boolean supportsGlobalTransaction() {
		return false; 
	}
	
	
	public QName getName() {
		return name;
	}
	
	/**
	 * Counters and the last error are reported only while running. The counters are never reset;
	 * resetAdapterState clears only lastError.
	 */
	public AdapterState getState() {
		AdapterState adapterState = new AdapterState(); 
		AdapterDetailList details = new AdapterDetailList(); 
		// The state code is 1 while running and 0 otherwise; when stopped the detail list is
		// empty.
		adapterState.setAdapterState(m_bRunning ? 1 : 0); 
		if (m_bRunning) {			
			details.addAdapterDetail("Info", "Mode", "started"); 
			details.addAdapterDetail("Info", "Starttime", startedAt); 
			details.addAdapterDetail("Info", "Successfull send messages", successFull);
			details.addAdapterDetail("Info", "Erroneous  files", errors);
			details.addAdapterDetail("Info", "Number of total requests", sendTries);	
			if (lastError != null) {
				adapterState.setLastError(lastError);
			}			
		}
		adapterState.setDetailInfo(details.getData()); 
		
		return adapterState;
	}
		
	public void init(Channel configuration) throws EpiBaseException {
		super.init(configuration);
		// A new serializer is built from the scenario ID and the serializer settings on every
		// init, replacing any earlier one.
		messageSerializer = MessageSerializerFactoryImpl.getInstance().
		createMessageSerializer(configuration.getProcessScenarioID(), getOutboundConfig().getSerializerConfig());
	}
	
	public void reConfigure(Channel configuration) throws EpiBaseException {
		// Re-running init swaps the configuration and serializer, but the current producer keeps
		// its earlier delivery settings.
		init(configuration);
	}
		
	public void resetAdapterState() { 
		lastError = null; 
	}
	
	public void setName(QName channelName) {
		this.name = channelName;
	}
	
	public void start() throws EpiBaseException {
		m_bRunning = true; 
		startedAt = new Date(); 
		super.start();
	}
	
	public void stop() throws EpiBaseException {
		m_bRunning = false;
		super.stop();
	}
}
