/*
 * Defines the writing side of a container that carries audio alongside timestamped text control
 * messages. Every OutputStream write form is routed to writeAudio, so generic stream code can only
 * ever produce audio bytes.
 */
package com.att.container;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Byte writes carry only audio. Control messages go separately through writeControl.
 */
public abstract class ContainerOutputStream extends OutputStream
{
	public abstract void setAudioBytesPerSecond(int bps);
	public abstract void setAudioBufferSize(int bufsiz) throws IOException;
	public abstract void writeAudio(byte[] buffer, int offset, int length) throws IOException;
	public abstract void writeControl(long timestamp, String message) throws IOException;

	public void write(int b) throws IOException
	{
		// The byte becomes a one-element array, so subclasses handle only the array form; the cast
		// keeps the low eight bits of b.
		writeAudio(new byte[] { (byte) b }, 0, 1);
	}

	public void write(byte[] buf) throws IOException
	{
		writeAudio(buf, 0, buf.length);
	}

	public void write(byte[] buf, int offset, int count) throws IOException
	{
		writeAudio(buf, offset, count);
	}
}
