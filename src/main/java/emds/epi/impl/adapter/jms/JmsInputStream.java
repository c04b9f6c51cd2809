/*
 * Presents the body of a BytesMessage as an InputStream by pulling up to 1024 bytes at a time with
 * readBytes into a buffer and serving reads from it. The stream reaches its end once readBytes
 * returns zero or less; from then on every read returns -1. A bulk read returns at most what is
 * left in the current buffer, so it can return fewer bytes than asked for.
 */
package emds.epi.impl.adapter.jms;

import java.io.IOException;
import java.io.InputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

public class JmsInputStream extends InputStream {

	private byte[] jmsChunk;
	private BytesMessage byteMessage;
	private int chunkSize;
	/**
	 * -1 means no chunk has been fetched yet; otherwise it is the next unread index within the
	 * first chunkSize bytes.
	 */
	private int readOffset;
	private boolean isEmpty;
	
	public JmsInputStream(BytesMessage message) throws JMSException {
		jmsChunk = new byte[1024];
		this.byteMessage = message;
		chunkSize = -1;
		readOffset = -1;
		isEmpty = false;
	}

	/**
	 * Reads the next chunk of data if necessary; marks the stream as empty
	 * at the end of the message.
	 * 
	 * @throws JMSException
	 */
	private void ensureDataAvailable() throws JMSException {
		if (isEmpty) {
			return;
		}
		// Fetches when nothing has been read yet or the chunk is used up. Example: a 1500-byte
		// body yields chunks of 1024 and 476, then readBytes returns -1 and the stream is marked
		// empty.
		if (readOffset == -1 || readOffset >= chunkSize) {
			chunkSize = byteMessage.readBytes(jmsChunk);
			readOffset = 0;
			if (chunkSize <= 0) {
				isEmpty = true;
			}
		}
	}

	public int read() throws IOException {
		try {
			ensureDataAvailable();
			if (isEmpty) {
				return -1;
			} else {
				// Masking turns the signed byte into 0 to 255, so a 0xFF byte is not mistaken for
				// the -1 end marker.
				return jmsChunk[readOffset++] & 0xff;
			}
		} catch (JMSException e) {
			throw new IOException("Failed to read data from jms:" + e.getLocalizedMessage());
		}
	}
	
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	public int read(byte[] data, int offset, int len) throws IOException {
		int length = 0;
		try {
			ensureDataAvailable();
			if (isEmpty) {
				return -1;
			} else {
				// Example: chunkSize 476, readOffset 100 and len 500 copy only the remaining 376
				// bytes; the rest comes from the next call.
				if (len > chunkSize - readOffset) {
					length = chunkSize - readOffset;
				} else {
					length = len;
				}
				System.arraycopy(jmsChunk, readOffset, data, offset, length);
				readOffset += length;
				return length;
			}
		} catch (JMSException e) {
			throw new IOException("Failed to read data from jms:" + e.getLocalizedMessage());
		}

	}
	
}
