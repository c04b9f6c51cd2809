/*
 * Lets serializers write directly into the body of a BytesMessage or StreamMessage. Each write
 * method checks which of the two types it holds and forwards to writeByte or writeBytes, turning a
 * JMSException into an IOException. Nothing is buffered here, so every call reaches the message
 * immediately.
 */
package emds.epi.impl.adapter.jms;

import java.io.IOException;
import java.io.OutputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.StreamMessage;

/**
 * OutputStream class that is connected to a {@link BytesMessage} or a
 * {@link StreamMessage}
 */
public class JmsOutputStream extends OutputStream {

	/**
	 * Held as the common Message type; the constructors accept only the two body types the write
	 * methods dispatch on.
	 */
	private Message message;

	public JmsOutputStream(BytesMessage message) {
		this.message = message;
	}
	
	public JmsOutputStream(StreamMessage message) {
		this.message = message;
	}
		
	/**
	 * Only the low eight bits are kept, as OutputStream requires; for example 300 is written as
	 * byte 44.
	 */
	public void write(int value) throws IOException {
		try {
			if (message instanceof BytesMessage) {
				((BytesMessage) message).writeByte((byte) (value & 0xff));
			} else if (message instanceof StreamMessage) {
				((StreamMessage) message).writeByte((byte) (value & 0xff));
			}
		} catch (JMSException e) {
			throw new IOException("Failed to write data to jms:" + e.getLocalizedMessage());
		}
	}

	/**
	 * For a StreamMessage each call adds its own byte-array field, so the number of fields depends
	 * on how the caller splits its writes.
	 */
	public void write(byte[] data) throws IOException {
		try {
			if (message instanceof BytesMessage) {
				((BytesMessage) message).writeBytes(data);
			} else if (message instanceof StreamMessage) {
				((StreamMessage) message).writeBytes(data);
			}
		} catch (JMSException e) {
			throw new IOException("Failed to write data to jms:" + e.getLocalizedMessage());
		}
	}

	/**
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] data, int offset, int len) throws IOException {
		// Only len bytes starting at offset are forwarded, so the caller's buffer can be reused
		// once the call returns.
		try {
			if (message instanceof BytesMessage) {
				((BytesMessage) message).writeBytes(data, offset, len);
			} else if (message instanceof StreamMessage) {
				((StreamMessage) message).writeBytes(data, offset, len);
			}
		} catch (JMSException e) {
			throw new IOException("Failed to write data to jms:" + e.getLocalizedMessage());
		}
	}
	
}
