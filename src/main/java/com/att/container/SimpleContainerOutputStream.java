package com.att.container;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes simple container streams. Audio is buffered and written as
 * length-prefixed chunks; control messages are written as timestamped chunks
 * after any buffered audio has been flushed.
 */
public class SimpleContainerOutputStream extends ContainerOutputStream {

	private OutputStream out;

	/**
	 * The default is 400 bytes. Audio is sent only once buffered plus new bytes reach this size.
	 */
	private byte[] buffer = new byte[400];

	private int bufferPos = 0;

	public SimpleContainerOutputStream(OutputStream out) throws IOException {
		if (out == null) {
			throw new NullPointerException();
		}
		this.out = out;
		// Every stream starts with this 4-byte marker, written before any chunk.
		out.write("AMS!".getBytes());
	}

	public void setAudioBytesPerSecond(int bps) {
	}

	public synchronized void setAudioBufferSize(int bufsiz) throws IOException {
		if (bufsiz <= 0) {
			throw new IllegalArgumentException("Buffer size must be > 0");
		}
		if (bufsiz == buffer.length) {
			return;
		} else if (bufsiz > buffer.length) {
			// Growing the buffer keeps the bytes already buffered.
			byte newBuffer[] = new byte[bufsiz];
			System.arraycopy(buffer, 0, newBuffer, 0, bufferPos);
			buffer = newBuffer;
		} else {
			if (bufferPos > bufsiz) {
				flush();
			}
			// Audio still buffered fits the new size and is kept.
			buffer = Arrays.copyOf(buffer, bufsiz);
		}
	}

	public synchronized void writeAudio(byte[] data, int ofs, int len)
			throws IOException {
		if (data == null) {
			return;
		}
		int bufferOfs = 0;
		int total = len + bufferPos;
		// Once buffered plus new bytes reach the buffer size, all of them go out in chunks,
		// buffered bytes first. Anything left afterwards is smaller than the buffer. For example,
		// a 400-byte buffer holding 100 bytes plus 350 new bytes gives one 450-byte chunk, and
		// nothing stays buffered.
		while (total - bufferOfs >= buffer.length) {
			// total still counts the bufferOfs buffered bytes already sent.
			int nbytes = Math.min(total - bufferOfs, 8192);
			// Chunks are capped at 8192 bytes, so the length MSB is at most 0x20. It never carries
			// the 0x40 bit that marks a control message.
			out.write(nbytes >> 8); // MSB
			out.write(nbytes & 0xFF); // LSB
			if (bufferOfs < bufferPos) {
				int n = Math.min(nbytes, bufferPos - bufferOfs);
				out.write(buffer, bufferOfs, n);
				bufferOfs += n;
				nbytes -= n;
			}
			out.write(data, ofs, nbytes);
			ofs += nbytes;
			len -= nbytes;
			total -= nbytes;
		}
		if (bufferOfs < bufferPos) {
			// This only happens when more than one 8192-byte chunk was buffered. The unsent bytes
			// move to the front.
			System.arraycopy(buffer, bufferOfs, buffer, 0, bufferPos
					- bufferOfs);
		}
		bufferPos -= bufferOfs;
		total -= bufferOfs;
		System.arraycopy(data, ofs, buffer, bufferPos, total - bufferPos);
		bufferPos = total;
	}

	public synchronized void writeControl(long timestamp, String message)
			throws IOException {
		if (message == null) {
			return;
		}

		/* send audio buffer before sending the message */
		flush();

		/* write the message */
		byte[] msgBytes = message.getBytes("ISO-8859-1");
		// The length counts the 4 timestamp bytes. It is capped at 16383 so it fits in 14 bits
		// beside the 0x40 flag, which means longer messages are cut to 16379 bytes.
		int msgLength = msgBytes.length + 4;
		if (msgLength > 16 * 1024 - 1) {
			msgLength = 16 * 1024 - 1;
		}
		out.write((msgLength >> 8) | 0x40); // control-msg header byte and MSB
		out.write(msgLength & 0xFF); // LSB
		// Only the low 32 bits of the timestamp are written, most significant byte first.
		out.write((int) ((timestamp >> 24) & 0xFF));
		out.write((int) ((timestamp >> 16) & 0xFF));
		out.write((int) ((timestamp >> 8) & 0xFF));
		out.write((int) (timestamp & 0xFF));
		out.write(msgBytes, 0, msgLength - 4);
	}

	public synchronized void flush() throws IOException {
		int ofs = 0;
		// An empty buffer writes nothing, and the underlying stream is not flushed.
		while (ofs < bufferPos) {
			int nbytes = Math.min(bufferPos - ofs, 8192);
			out.write(nbytes >> 8); // MSB
			out.write(nbytes & 0xFF); // LSB
			out.write(buffer, ofs, nbytes);
			ofs += nbytes;
		}
		bufferPos = 0;
	}

	public synchronized void close() throws IOException {
		IOException ex = null;
		// A flush error is thrown in preference to a close error. The stream is closed even if
		// flushing fails.
		try {
			flush();
		} catch (IOException e) {
			ex = e;
		}
		try {
			out.close();
		} catch (IOException e) {
			if (ex == null) {
				ex = e;
			}
		} finally {
			out = null;
		}
		if (ex != null) {
			throw ex;
		}
	}
}
