/*
 * Adapts container readers to InputStream: every plain read method forwards to readAudio, so
 * callers see only audio bytes, while subclasses return timestamped messages separately through
 * readControl as Control objects.
 */
package com.att.container;

import java.io.IOException;
import java.io.InputStream;

public abstract class ContainerInputStream extends InputStream
{
	public static class Control
	{
		private long ts;
		private String message;
		
		public Control(long ts, String message)
		{
			this.ts = ts;
			this.message = message;
		}
		
		public long getTimestamp() { return ts; }
		public String getMessage() { return message; }
	}

	public abstract int readAudio(byte[] buffer, int offset, int length) throws IOException;
	public abstract ContainerInputStream.Control readControl() throws IOException;

	public int read() throws IOException
	{
		byte[] buf = new byte[1];
		int n = readAudio(buf, 0, 1);
		if (n == -1) {
			return -1;
		}
		else {
			// Masking turns a byte of 0xFF into 255 rather than -1, which callers would take for
			// end of stream.
			return buf[0] & 0xFF;
		}
	}

	public int read(byte[] buf) throws IOException
	{
		return readAudio(buf, 0, buf.length);
	}

	public int read(byte[] buf, int offset, int count) throws IOException
	{
		return readAudio(buf, offset, count);
	}
}
