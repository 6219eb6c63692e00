package com.att.container;

import java.io.IOException;
import java.io.OutputStream;

public class MimeMultipartOutputStream extends ContainerOutputStream
{
	private OutputStream out;
	private byte[] buffer = new byte[400];
	private int bufferPos = 0;

	public MimeMultipartOutputStream(OutputStream out)
	{
		if (out == null) throw new NullPointerException();
		this.out = out;
	}

	public void setAudioBytesPerSecond(int bps) { }

	public void setAudioBufferSize(int bufsiz) throws IOException
	{
		if (bufsiz <= 0) throw new IllegalArgumentException("Buffer size must be > 0");
		if (bufsiz == buffer.length) return;

		// A larger buffer keeps the first bufferPos bytes already buffered.
		if (bufsiz > buffer.length) {
			byte[] newBuffer = new byte[bufsiz];
			System.arraycopy(buffer, 0, newBuffer, 0, bufferPos);
			buffer = newBuffer;
		}
		else {
			// Flush first when the pending bytes would not fit in the smaller buffer.
			if (bufferPos > bufsiz) {
				flush();
			}
			buffer = new byte[bufsiz];
		}
	}

	public void writeAudio(byte[] buffer, int offset, int length) throws IOException
	{
	}

	public void writeControl(long timestamp, String message) throws IOException
	{
	}

	public void flush() throws IOException
	{
	}

	public void close() throws IOException
	{
	}
}
