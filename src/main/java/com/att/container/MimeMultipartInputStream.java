package com.att.container;

import java.io.IOException;
import java.io.InputStream;

public class MimeMultipartInputStream extends ContainerInputStream
{
	public MimeMultipartInputStream(InputStream in)
	{
		throw new UnsupportedOperationException("Not yet implemented");
	}

	public int readAudio(byte[] buffer, int offset, int length) throws IOException
	{
		// -1 signals end of stream, as the InputStream contract expects.
		return -1;
	}

	public ContainerInputStream.Control readControl() throws IOException
	{
		// null is the end-of-stream result that readControl callers expect.
		return null;
	}

	public void close() throws IOException
	{
	}

}
