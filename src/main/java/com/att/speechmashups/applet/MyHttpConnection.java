/*
 * Sends HTTP/1.1 requests over raw sockets, plain for http and TLS for https, and keeps a static
 * pool of idle connections keyed by host and port so a later request to the same place can reuse
 * one. A connection parses its URL and optional proxy in the constructor, then takes a pooled
 * socket or opens a new one. Its request header is sent lazily: on the first body write, when the
 * body is closed, or when a response accessor calls getResponse. POST bodies go out chunked
 * through MyHttpOutputStream; the response header is read once into raw "name: value" lines, and
 * the body is read through MyHttpInputStream by Content-Length, by chunks, or until the server
 * closes. requestState and responseState move from start to in progress to done, and doNotReuse,
 * set by errors and some headers, decides in close() whether the socket is shut or pooled.
 */
package com.att.speechmashups.applet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public class MyHttpConnection
{
	/**
	 * Shared TLS context that creates every https socket; the null arguments to init select the
	 * default key managers, trust managers and random source, and an init failure is only printed.
	 */
	private static SSLContext sslContext;
	static
	{
		try
		{
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, null);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (KeyManagementException e)
		{
			e.printStackTrace();
		}
	}

	// Pool of Socket objects indexed by "host:port"
	private static Hashtable socketPool = new Hashtable();

	/**
	 * Keeps a pooled socket together with the streams already taken from it, so a reused
	 * connection writes and reads through the same stream objects.
	 */
	private static class SocketRec
	{
		public Socket socket;
		public InputStream is;
		public OutputStream os;
		
		public SocketRec(Socket socket, InputStream is, OutputStream os)
		{
			this.socket = socket;
			this.is = is;
			this.os = os;
		}
		
		/**
		 * Each close sits in its own try, so a failure on one stream still lets the other stream
		 * and the socket be closed.
		 */
		public void close()
		{
			System.err.println("SocketRec.close()");
			try
			{
				is.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			try
			{
				os.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Background thread that opens a plain socket ahead of time and stores it in the pool for a
	 * later connection to take.
	 */
	private static class SocketOpener extends Thread
	{
		private String hostAndPort;

		public SocketOpener(String hostAndPort)
		{
			this.hostAndPort = hostAndPort;
		}

		public void run()
		{
			// Normalizes the argument to "host:port", for example "host/path" becomes "host:80"
			// and "host:8080/path" becomes "host:8080".
			int slash = hostAndPort.indexOf('/');
			if (slash != -1)
				hostAndPort = hostAndPort.substring(0, slash);
			if (hostAndPort.indexOf(':') == -1)
				hostAndPort += ":80";
			try
			{
				int colon = hostAndPort.indexOf(':');
				Socket socket = new Socket(hostAndPort.substring(0, colon),
						Integer.parseInt(hostAndPort.substring(colon + 1)));
				socket.setKeepAlive(true);
				SocketRec sr = new SocketRec(socket, socket.getInputStream(), socket
						.getOutputStream());
				// put returns the record stored earlier under the same key; it is closed so that
				// at most one idle socket stays per key.
				sr = (SocketRec) socketPool.put(hostAndPort, sr);
				if (sr != null)
					sr.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns at once; the socket reaches the pool only when the thread finishes, and a connection
	 * created before then opens its own.
	 */
	public static void openSocket(String hostAndPort)
	{
		new SocketOpener(hostAndPort).start();
	}

	private static final int STATE_START = 0;
	private static final int STATE_IN_PROGRESS = 1;
	private static final int STATE_DONE = 2;

	/**
	 * START until the header is sent, IN_PROGRESS while a POST body may still be written, DONE
	 * afterwards.
	 */
	private int requestState = STATE_START;
	/**
	 * START until the header is read, IN_PROGRESS while body bytes remain, DONE once the body is
	 * used up, closed or failed, or when the answer has no body.
	 */
	private int responseState = STATE_START;
	private String method = "GET";
	private String host;
	private int port;
	private String protocol;
	private String url;
	private String originalUrl;
	private Hashtable requestProperties;
	private Socket socket;
	private OutputStream socketOS;
	private InputStream socketIS;
	private MyHttpOutputStream outputStream;
	private DataOutputStream dataOutputStream;
	private int responseCode;
	private String responseMessage;
	private Vector responseProperties;
	private MyHttpInputStream inputStream;
	private DataInputStream dataInputStream;
	/**
	 * Bytes left in the body when zero or more; -1 means a chunked body and -2 means a body that
	 * runs until the server closes the connection.
	 */
	private int contentLength;
	/**
	 * When set, close() shuts the socket instead of returning it to the pool.
	 */
	private boolean doNotReuse;

	public MyHttpConnection(String url) throws IOException
	{
		this(url, null);
	}

	/**
	 * Host, port and protocol always come from the target URL, while the socket goes to the proxy
	 * if one is given; proxied sockets skip the pool and are marked not reusable.
	 */
	public MyHttpConnection(String url, String proxy) throws IOException
	{
		Object[] urlComponents = null;

		try
		{
			urlComponents = parseUrl(url);
		}
		catch (IllegalArgumentException iae)
		{
			throw new IOException(iae.getMessage());
		}

		Object[] proxyComponents = null;
		if (proxy != null)
		{
			try
			{
				proxyComponents = parseUrl(proxy);
			}
			catch (IllegalArgumentException iae)
			{
				throw new IOException(iae.getMessage());
			}
		}

		host = (String) (urlComponents[0]);
		port = ((Integer) urlComponents[1]).intValue();
		protocol = (String) (urlComponents[3]);

		Object[] connectComponents = proxy != null ? proxyComponents
				: urlComponents;
		String connectHost = (String) connectComponents[0];
		int connectPort = ((Integer) connectComponents[1]).intValue();
		
		// For example a connection to h on 443 over https uses the key "h:443:s", so http and
		// https sockets to the same host and port stay apart.
		String key = connectHost + ":" + connectPort;
		if (protocol.equals("https"))
			key += ":s";
		// remove, not get, takes the socket out of the pool so that two live connections cannot
		// share it.
		SocketRec sr = proxy != null ? null : (SocketRec) socketPool.remove(key);
		if (sr == null)
		{
			if (protocol.equals("http"))
			{
				socket = new Socket(connectHost, connectPort);
				socket.setKeepAlive(true);
			}
			else
			{
				SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(connectHost, connectPort);
				SSLParameters sslParams = sslSocket.getSSLParameters();
				// Setting the "HTTPS" endpoint identification makes the TLS handshake check the
				// server certificate's name against the host connected to.
				sslParams.setEndpointIdentificationAlgorithm("HTTPS");
				sslSocket.setSSLParameters(sslParams);
				socket = sslSocket;
			}
			socketOS = socket.getOutputStream();
			socketIS = socket.getInputStream();
			if (proxy != null)
				doNotReuse = true;
		}
		else
		{
			socket = sr.socket;
			socketOS = sr.os;
			socketIS = sr.is;
		}

		this.url = proxy != null ? url : (String) urlComponents[2];
		originalUrl = url;
	}

	private static Object[] parseUrl(String url)
	{
		if (url == null)
		{
			throw new IllegalArgumentException("url must not be null");
		}

		if (!(url.startsWith("http:") || url.startsWith("https:")))
		{
			throw new IllegalArgumentException(
					"MyHttpConnection only understands HTTP and HTTPS URLs");
		}

		String protocol;
		if (url.startsWith("http:"))
		{
			protocol = "http";
			url = url.substring(5);

		}
		else
		{
			protocol = "https";
			url = url.substring(6);

		}
		String host;
		String port;
		if (url.startsWith("//"))
		{
			int slash = url.indexOf("/", 2);
			int colon = url.indexOf(":", 2);
			if (slash != -1)
			{
				if (colon != -1 && colon < slash)
				{
					// Construct from host:port/url
					host = url.substring(2, colon);
					port = url.substring(colon + 1, slash);
					url = url.substring(slash);
				}
				else
				{
					// Construct from host/url
					host = url.substring(2, slash);
					port = protocol.equals("http") ? "80" : "443";
					url = url.substring(slash);
				}
			}
			else if (colon != -1)
			{
				// Construct from host:port
				host = url.substring(2, colon);
				port = url.substring(colon + 1);
				url = "/";
			}
			else
			{
				// Construct from host
				host = url.substring(2);
				port = protocol.equals("http") ? "80" : "443";
				url = "/";
			}
		}
		else
		{
			host = "127.0.0.1";
			port = "80";
		}

		int portNum;
		try
		{
			portNum = Integer.parseInt(port);
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException(
					"Malformed URL: port must be an integer");
		}
		Object[] retVal = new Object[4];
		retVal[0] = host;
		retVal[1] = new Integer(portNum);
		retVal[2] = url;
		retVal[3] = protocol;
		return retVal;
	}

	public long getDate() throws IOException
	{
		return getHeaderFieldDate("date", 0L);
	}

	public long getExpiration() throws IOException
	{
		return getHeaderFieldDate("expires", 0L);
	}

	/**
	 * Path without query or fragment, for example "/a?b#c" gives "/a"; a '?' that appears after
	 * the last '#' belongs to the fragment and is ignored.
	 */
	public String getFile()
	{
		int pound = url.lastIndexOf('#');
		int question = url.indexOf('?');
		int e = url.length();
		if (pound != -1)
			e = pound;
		if (question != -1 && question < e)
			e = question;
		return url.substring(0, e);
	}

	/**
	 * Sends the request and reads the response header if that has not happened yet; names match
	 * without regard to case, the first match wins and its value is trimmed.
	 */
	public String getHeaderField(String name) throws IOException
	{
		getResponse();
		for (int i = 0; i < responseProperties.size(); i++)
		{
			String prop = (String) responseProperties.elementAt(i);
			int colon = prop.indexOf(':');
			if (prop.substring(0, colon).equalsIgnoreCase(name))
				return prop.substring(colon + 1).trim();
		}
		return null;
	}

	/**
	 * Index 0 is the first header after the status line, which is kept separately; an index past
	 * the end gives null.
	 */
	public String getHeaderField(int n) throws IOException
	{
		getResponse();
		if (n >= responseProperties.size())
		{
			return null;
		}
		String prop = (String) responseProperties.elementAt(n);
		int colon = prop.indexOf(':');
		return prop.substring(colon + 1).trim();
	}

	/**
	 * Accepts two shapes: "Day, DD Mon YYYY HH:MM:SS GMT" (with '-' as date separator also
	 * allowed, and two-digit years) and the comma-free "Day Mon D HH:MM:SS YYYY"; anything else,
	 * or a number that fails to parse, yields def.
	 */
	public long getHeaderFieldDate(String name, long def)
			throws IOException
	{
		String val = getHeaderField(name);
		if (val == null)
		{
			return def;
		}
		val = val.trim();

		int comma = val.indexOf(',');
		if (comma != -1)
		{
			// For "Day, DD Mon YYYY HH:MM:SS GMT" the part after the comma loses " GMT", and its
			// last space splits "DD Mon YYYY" from "HH:MM:SS".
			String s = val.substring(comma + 1).trim();
			if (s.endsWith(" GMT"))
			{
				s = s.substring(0, s.length() - 4).trim();
				int sp = s.lastIndexOf(' ');
				if (sp != -1)
				{
					String date = s.substring(0, sp).trim();
					String time = s.substring(sp + 1).trim();
					// Hyphens become spaces so "DD-Mon-YY" splits the same way as "DD Mon YYYY".
					date = date.replace('-', ' ');
					int sp1 = date.indexOf(' ');
					int sp2 = date.lastIndexOf(' ');
					if (sp1 != -1 && sp2 != sp1)
					{
						String dayStr = date.substring(0, sp1).trim();
						String monthStr = date.substring(sp1 + 1, sp2).trim();
						String yearStr = date.substring(sp2 + 1).trim();
						int day = 0;
						int month = 0;
						int year = 0;
						boolean success;
						try
						{
							day = Integer.parseInt(dayStr);
							month = lookupMonth(monthStr);
							year = Integer.parseInt(yearStr);
							success = month != -1;
						}
						catch (NumberFormatException e)
						{
							e.printStackTrace();
							success = false;
						}
						if (success)
						{
							sp1 = time.indexOf(':');
							sp2 = time.lastIndexOf(':');
							String hourStr = time.substring(0, sp1).trim();
							String minuteStr = time.substring(sp1 + 1, sp2)
									.trim();
							String secondStr = time.substring(sp2 + 1).trim();
							int hour = 0;
							int minute = 0;
							int second = 0;
							try
							{
								hour = Integer.parseInt(hourStr);
								minute = Integer.parseInt(minuteStr);
								second = Integer.parseInt(secondStr);
								return convertDate(year, month, day, hour,
										minute, second);
							}
							catch (NumberFormatException e)
							{
								e.printStackTrace();
								return def;
							}
						}
					}
				}
			}
		}
		else
		{
			// Comma-free form: the weekday is skipped, then month, day, time and year are cut off
			// one space at a time; trimming lets a space-padded day such as " 6" parse.
			int sp = val.indexOf(' ');
			if (sp != -1)
			{
				val = val.substring(sp + 1).trim();
				sp = val.indexOf(' ');
				if (sp != -1)
				{
					String monthStr = val.substring(0, sp).trim();
					val = val.substring(sp + 1).trim();
					int month = lookupMonth(monthStr);
					if (month != -1)
					{
						sp = val.indexOf(' ');
						if (sp != -1)
						{
							String dayStr = val.substring(0, sp).trim();
							val = val.substring(sp + 1).trim();
							int day;
							try
							{
								day = Integer.parseInt(dayStr);
							}
							catch (NumberFormatException e)
							{
								e.printStackTrace();
								day = -1;
							}
							if (day != -1)
							{
								sp = val.indexOf(' ');
								if (sp != -1)
								{
									String timeStr = val.substring(0, sp).trim();
									String yearStr = val.substring(sp + 1)
											.trim();
									int c1 = timeStr.indexOf(':');
									int c2 = timeStr.lastIndexOf(':');
									if (c1 != -1 && c2 != c1)
									{
										String hourStr = timeStr
												.substring(0, c1).trim();
										String minuteStr = timeStr.substring(
												c1 + 1, c2).trim();
										String secondStr = timeStr
												.substring(c2 + 1).trim();
										try
										{
											int hour = Integer.parseInt(hourStr);
											int minute = Integer
													.parseInt(minuteStr);
											int second = Integer
													.parseInt(secondStr);
											int year = Integer
													.parseInt(yearStr);
											return convertDate(year, month,
													day, hour, minute, second);
										}
										catch (NumberFormatException e)
										{
											e.printStackTrace();
											return def;
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return def;
	}

	/**
	 * A missing header gives null, and Integer.parseInt(null) throws NumberFormatException, so def
	 * is returned for it as for a non-numeric value.
	 */
	public int getHeaderFieldInt(String name, int def)
			throws IOException
	{
		String val = getHeaderField(name);
		try
		{
			return Integer.parseInt(val);
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
			return def;
		}
	}

	public String getHeaderFieldKey(int n) throws IOException
	{
		getResponse();
		if (n >= responseProperties.size())
		{
			return null;
		}
		String prop = (String) responseProperties.elementAt(n);
		int colon = prop.indexOf(':');
		return prop.substring(0, colon);
	}

	public String getHost()
	{
		return host;
	}

	public long getLastModified() throws IOException
	{
		return getHeaderFieldDate("last-modified", 0L);
	}

	public int getPort()
	{
		return port;
	}

	public String getProtocol()
	{
		return protocol;
	}

	/**
	 * Strips the fragment first, then returns the rest from the '?' on, with the '?' included:
	 * "/a?b=1#f" gives "?b=1".
	 */
	public String getQuery()
	{
		String ref = getRef();
		String u = ref == null ? url : url.substring(0, url.length()
				- ref.length() - 1);
		int question = u.indexOf('?');
		if (question == -1)
		{
			return null;
		}
		return u.substring(question);
	}

	public String getRef()
	{
		int pound = url.lastIndexOf('#');
		if (pound == -1)
		{
			return null;
		}
		return url.substring(pound + 1);
	}

	public String getRequestMethod()
	{
		return method;
	}

	/**
	 * Names are stored lower-cased, so lookups ignore case.
	 */
	public String getRequestProperty(String name)
	{
		if (requestProperties == null)
		{
			return null;
		}
		return (String) requestProperties.get(name.toLowerCase());
	}

	public int getResponseCode() throws IOException
	{
		getResponse();
		return responseCode;
	}

	public String getResponseMessage() throws IOException
	{
		getResponse();
		return responseMessage;
	}

	public String getURL()
	{
		return originalUrl;
	}

	/**
	 * Only GET, HEAD and POST are accepted, and only before the header is sent, since the method
	 * is written in the request line.
	 */
	public void setRequestMethod(String m) throws IOException
	{
		if (requestState != STATE_START)
			throw new IOException(
					"Can't set request method after the request header has been sent");
		if (m == null
				|| !(m.equals("GET") || m.equals("HEAD") || m.equals("POST")))
			throw new IOException(
					"Request must be one of GET, HEAD, or POST");
		method = m;
	}

	/**
	 * A second value for a name differing only in case replaces the first; framing and connection
	 * headers set here are dropped when the header is sent.
	 */
	public void setRequestProperty(String name, String value)
			throws IOException
	{
		if (requestState != STATE_START)
			throw new IOException(
					"Can't set request property after the request header has been sent");
		if (requestProperties == null)
			requestProperties = new Hashtable();
		requestProperties.put(name.toLowerCase(), value);
	}

	/**
	 * Errors are printed and turned into null; the separate getResponse call lets a failed
	 * exchange return before any header lookup.
	 */
	public String getEncoding()
	{
		try {
			getResponse();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		try {
			return getHeaderField("content-encoding");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A missing or non-numeric Content-Length makes parseLong throw NumberFormatException, so 0 is
	 * returned for both.
	 */
	public long getLength()
	{
		try {
			getResponse();
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
		try {
			return Long.parseLong(getHeaderField("content-length"));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public String getType()
	{
		try {
			getResponse();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		try {
			return getHeaderField("content-type");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reading is done through one shared MyHttpInputStream per connection; an answer without a
	 * body (HEAD, 1xx, 204, 304) is already DONE, so this throws for it.
	 */
	public DataInputStream openDataInputStream() throws IOException
	{
		getResponse();
		if (responseState == STATE_DONE)
			throw new IOException("The response is closed.");
		if (inputStream == null)
			inputStream = new MyHttpInputStream();
		if (dataInputStream == null)
			dataInputStream = new DataInputStream(inputStream);
		return dataInputStream;
	}

	public InputStream openInputStream() throws IOException
	{
		getResponse();
		if (responseState == STATE_DONE)
			throw new IOException("The response is closed.");
		if (inputStream == null)
			inputStream = new MyHttpInputStream();
		return inputStream;
	}
	
	/**
	 * Marks the socket not reusable first, so close() shuts it rather than pooling it.
	 */
	public void forceClose()
	{
		doNotReuse = true;
		close();
	}

	/**
	 * Does nothing on a second call, since the socket field is cleared below; otherwise closing
	 * the output stream sends the final chunk, and the header too if it was never sent.
	 */
	public void close()
	{
		if (socket == null)
			return;
		if (dataOutputStream != null)
		{
			try
			{
				dataOutputStream.flush();
			}
			catch (IOException e)
			{
			}
		}
		if (outputStream != null)
		{
			try
			{
				outputStream.close();
			}
			catch (IOException e)
			{
			}
		}
		// A request whose answer was not read to its end leaves bytes on the socket.
		if (requestState != STATE_START && responseState != STATE_DONE)
			doNotReuse = true;
		System.err.println("MyHttpConnection.close(); doNotReuse = " + doNotReuse);
		// Sockets that had an I/O error, went through a proxy, got Connection: close, an answer
		// that ends with the connection or one not read to its end, or were force-closed are closed
		// instead of pooled.
		if (doNotReuse)
		{
			try {
				socketIS.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				socketOS.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else
		{
			// Pooled under the target's key with the ":s" suffix for https; with a proxy
			// doNotReuse is set, so this key matches the one the constructor looks up.
			String key = host + ":" + port;
			if (protocol.equals("https"))
				key += ":s";
			SocketRec sr = new SocketRec(socket, socketIS, socketOS);
			sr = (SocketRec) socketPool.put(key, sr);
			if (sr != null)
				sr.close();
		}
		// Clearing the streams makes later writes, getResponse and stream opens throw "closed".
		socketOS = null;
		socketIS = null;
		socket = null;
		requestState = STATE_DONE;
		responseState = STATE_DONE;
	}

	/**
	 * Throws once the request is DONE, which for GET and HEAD is as soon as the header has gone
	 * out.
	 */
	public DataOutputStream openDataOutputStream() throws IOException
	{
		if (requestState == STATE_DONE)
			throw new IOException("The request is closed.");
		if (outputStream == null)
			outputStream = new MyHttpOutputStream();
		if (dataOutputStream == null)
			dataOutputStream = new DataOutputStream(outputStream);
		return dataOutputStream;
	}

	public OutputStream openOutputStream() throws IOException
	{
		if (requestState == STATE_DONE)
			throw new IOException("The request is closed.");
		if (outputStream == null)
			outputStream = new MyHttpOutputStream();
		return outputStream;
	}

	/**
	 * Lines end with CRLF and are encoded as ISO-8859-1, one byte per character; a failed write
	 * marks the socket not reusable.
	 */
	private void sendLine(String line) throws IOException
	{
		line += "\r\n";
		byte[] b = line.getBytes("ISO-8859-1");
		try {
			socketOS.write(b);
		} catch (IOException e) {
			e.printStackTrace();
			doNotReuse = true;
			throw e;
		}
	}

	private void sendRequestHeader() throws IOException
	{
		// Set before sending so that a failure partway through cannot lead to a second header on
		// the same socket.
		requestState = STATE_DONE;
		sendLine(method + " " + url + " HTTP/1.1");
		// The port is named only when it differs from the protocol's default: port 8080 gives
		// "Host: h:8080", https on 443 gives "Host: h".
		sendLine("Host: "
				+ host
				+ (port == (protocol.equals("http") ? 80 : 443) ? "" : ":"
						+ port));
		if (requestProperties == null)
			requestProperties = new Hashtable();
		// Framing and connection headers set by the caller are removed so the message framing is
		// decided here; POST always uses chunked transfer encoding.
		requestProperties.remove("content-length");
		if (method.equals("POST"))
			requestProperties.put("transfer-encoding", "chunked");
		else
			requestProperties.remove("transfer-encoding");
		requestProperties.remove("accept-encoding");
		requestProperties.remove("te");
		requestProperties.remove("connection");
		requestProperties.remove("keep-alive");
		// Headers follow Hashtable enumeration order, not the order they were set in.
		for (Enumeration enm = requestProperties.keys(); enm.hasMoreElements();)
		{
			String name = (String) enm.nextElement();
			String value = (String) requestProperties.get(name);
			sendLine(name + ": " + value);
		}
		sendLine("");
		// Only POST stays IN_PROGRESS, leaving the body open for MyHttpOutputStream.
		if (method.equals("POST"))
			requestState = STATE_IN_PROGRESS;
	}

	/**
	 * Each write is buffered and flushed at once, so every write call becomes one chunk; all work
	 * is synchronized on socketOS so header, chunks and getResponse do not interleave their bytes.
	 * bos set to null marks the stream closed.
	 */
	private class MyHttpOutputStream extends OutputStream
	{
		private ByteArrayOutputStream bos = new ByteArrayOutputStream();

		public MyHttpOutputStream()
		{
			super();
		}

		public void write(int b) throws IOException
		{
			if (socketOS == null)
				throw new IOException("The stream is closed.");
			synchronized (socketOS)
			{
				if (bos == null)
					throw new IOException("The stream is closed.");
				bos.write(b);
				flush();
			}
		}

		public void write(byte[] b) throws IOException
		{
			if (socketOS == null)
				throw new IOException("The stream is closed.");
			synchronized (socketOS)
			{
				if (bos == null)
					throw new IOException("The stream is closed.");
				bos.write(b);
				flush();
			}
		}

		public void write(byte[] b, int offset, int length)
				throws IOException
		{
			if (socketOS == null)
				throw new IOException("The stream is closed.");
			synchronized (socketOS)
			{
				if (bos == null)
					throw new IOException("The stream is closed.");
				bos.write(b, offset, length);
				flush();
			}
		}

		public void flush() throws IOException
		{
			if (socketOS == null)
				throw new IOException("The stream is closed.");
			synchronized (socketOS)
			{
				if (bos == null)
					throw new IOException("The stream is closed.");
				// An empty buffer sends nothing, because a zero-size chunk would end the body.
				if (bos.size() > 0)
				{
					if (requestState == STATE_START)
						sendRequestHeader();
					byte[] b = bos.toByteArray();
					bos = new ByteArrayOutputStream();
					// Chunk framing is the hex length, the data, then CRLF: 26 bytes go out as
					// "1a", the bytes, and an empty line.
					sendLine(Integer.toHexString(b.length));
					try {
						socketOS.write(b);
						sendLine("");
						socketOS.flush();
					} catch (IOException e) {
						e.printStackTrace();
						doNotReuse = true;
						throw e;
					}
				}
			}
		}

		public void close() throws IOException
		{
			if (socketOS == null)
				return;
			synchronized (socketOS)
			{
				if (bos == null)
					return;
				try
				{
					flush();
					// A body that got no data still sends the request header before its end.
					if (requestState == STATE_START)
						sendRequestHeader();
					// The "0" line and the empty line that follows are the last chunk and an empty
					// trailer, ending the body.
					sendLine("0");
					sendLine("");
					try {
						socketOS.flush();
					} catch (IOException e) {
						e.printStackTrace();
						doNotReuse = true;
						throw e;
					}
				}
				finally
				{
					// The stream counts as closed and the request as DONE even if sending failed,
					// so the end is not sent twice.
					bos = null;
					requestState = STATE_DONE;
				}
			}
		}
	}

	private void getResponse() throws IOException
	{
		if (socketOS == null)
			throw new IOException("The connection is closed.");
		// The header is sent under the socketOS lock; the response is read afterwards outside it.
		synchronized (socketOS) {
			if (requestState == STATE_START)
				sendRequestHeader();
			// A POST whose body was never opened has an empty one, ended here so that the server
			// answers. An opened body may still be streaming and is ended by its writer.
			if (requestState == STATE_IN_PROGRESS && outputStream == null)
				openOutputStream().close();
		}
		if (responseState == STATE_START)
			readResponseHeader();
	}

	/**
	 * Reads one byte at a time up to the blank line so that no body byte is taken from the socket
	 * before the body stream reads it.
	 */
	private void readResponseHeader() throws IOException
	{
		responseProperties = new Vector();
		// Starts as DONE, so a failure below leaves no body to read; it becomes IN_PROGRESS only
		// once a body is known to follow.
		responseState = STATE_DONE;

		boolean cr = false;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		String firstLine = null;
		boolean expectedEndOfHeader = false;
		for (;;)
		{
			int c;
			try {
				c = socketIS.read();
			} catch (IOException e) {
				e.printStackTrace();
				doNotReuse = true;
				throw e;
			}
			if (c == -1)
				break;
			buf.write(c);
			if (cr && c == 10)
			{
				byte[] b = buf.toByteArray();
				// The last two bytes are CR and LF; a LF without a CR before it does not end a
				// line.
				String line = new String(b, 0, b.length - 2, "ISO-8859-1");
				if (line.length() == 0)
				{
					// Found end of headers
					expectedEndOfHeader = true;
					break;
				}
				else
				{
					// A line starting with space or tab continues the previous header and is
					// joined to it with one space.
					if (line.charAt(0) == ' ' || line.charAt(0) == '\t')
					{
						if (responseProperties.size() != 0)
						{
							int last = responseProperties.size() - 1;
							String lastLine = (String) responseProperties
									.elementAt(last);
							lastLine += " " + line.substring(1).trim();
							responseProperties.setElementAt(lastLine, last);
						}
					}
					else
					{
						if (firstLine == null)
							firstLine = line;
						else
							responseProperties.addElement(line);
					}
				}

				buf = new ByteArrayOutputStream();
			}
			cr = c == 13;
		}

		if (firstLine == null)
		{
			doNotReuse = true;
			throw new IOException("Zero-length response header");
		}
		
		// "HTTP/1.1 200 OK" gives code 200 and message "OK"; a status line without a second space,
		// such as "HTTP/1.1 204", is rejected as malformed.
		int sp1 = firstLine.indexOf(' ');
		int sp2 = firstLine.indexOf(' ', sp1 + 1);
		if (sp1 == -1 || sp2 == -1)
		{
			doNotReuse = true;
			throw new IOException("Malformed response header");
		}
		try
		{
			responseCode = Integer.parseInt(firstLine.substring(sp1 + 1, sp2));
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
			doNotReuse = true;
			throw new IOException("Malformed response header");
		}
		responseMessage = firstLine.substring(sp2 + 1);

		// A body follows only when the header ended with a blank line and the answer is not to
		// HEAD and is not 1xx, 204 or 304.
		if (expectedEndOfHeader && !method.equals("HEAD") && responseCode / 100 != 1
				&& responseCode != 204 && responseCode != 304 )
		{
			responseState = STATE_IN_PROGRESS;
			String s = getHeaderField("Transfer-Encoding");
			// Any Transfer-Encoding other than identity is read as chunked; otherwise a missing
			// Content-Length makes parseInt(null) throw, selecting the read-until-close mode.
			if (s != null && !s.equalsIgnoreCase("identity"))
				contentLength = -1;
			else
			{
				try
				{
					contentLength = Integer
							.parseInt(getHeaderField("Content-Length"));
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
					contentLength = -2;
					// The server closes the connection to end the body, so it can't be reused.
					doNotReuse = true;
				}
			}
		}
		
		// "Connection: close" means the server will close the socket, so it must not be pooled.
		String s = getHeaderField("Connection");
		if ("close".equalsIgnoreCase(s))
		{
			doNotReuse = true;
		}
	}

	/**
	 * Presents the body as a stream in one of three modes chosen by contentLength; it reads from
	 * the shared socket stream and updates the connection's responseState and doNotReuse.
	 */
	private class MyHttpInputStream extends InputStream
	{
		private int remainingInChunk = 0;

		public MyHttpInputStream()
		{
			super();
		}

		public int read() throws IOException
		{
			if (responseState == STATE_DONE)
				return -1;
			else if (contentLength != -1)
			{
				if (contentLength == 0)
				{
					responseState = STATE_DONE;
					return -1;
				}
				int c;
				try {
					c = socketIS.read();
				} catch (IOException e) {
					e.printStackTrace();
					doNotReuse = true;
					responseState = STATE_DONE;
					throw e;
				}
				// In read-until-close mode the end of the stream is the normal end of the body,
				// and -1 is returned; in counted mode it means the body was cut short.
				if (c == -1)
				{
					responseState = STATE_DONE;
					if (contentLength != -2)
					{
						doNotReuse = true;
						throw new EOFException("Unexpected end of response");
					}
				}
				else
				{
					// A body that runs until the close (-2) has no count to take from.
					if (contentLength != -2 && --contentLength == 0)
						responseState = STATE_DONE;
				}
				return c;
			}
			else
			{
				// When the current chunk is used up the next chunk header is read; the last chunk
				// sets DONE.
				if (remainingInChunk == 0)
				{
					readChunkHeader();
				}
				if (responseState == STATE_DONE)
				{
					return -1;
				}
				int c;
				try {
					c = socketIS.read();
				} catch (IOException e) {
					e.printStackTrace();
					doNotReuse = true;
					responseState = STATE_DONE;
					throw e;
				}
				if (c == -1)
				{
					responseState = STATE_DONE;
					doNotReuse = true;
					throw new EOFException("Unexpected end of response");
				}
				// After a chunk's last byte the CRLF that follows it is consumed, so the next read
				// starts at a chunk header.
				if (--remainingInChunk == 0)
					readChunkTerminator();
				return c;
			}
		}

		public int read(byte[] b) throws IOException
		{
			return read(b, 0, b.length);
		}

		public int read(byte[] b, int offset, int length)
				throws IOException
		{
			if (responseState == STATE_DONE)
				return -1;
			else if (contentLength == -2)
			{
				try {
					return socketIS.read(b, offset, length);
				} catch (IOException e) {
					e.printStackTrace();
					doNotReuse = true;
					responseState = STATE_DONE;
					throw e;
				}
			}
			else if (contentLength >= 0)
			{
				if (contentLength == 0)
				{
					responseState = STATE_DONE;
					return -1;
				}
				// The read is capped at the bytes left, so bytes of a following response on a
				// reused socket are not taken.
				if (length > contentLength)
					length = contentLength;
				try
				{
					int n = socketIS.read(b, offset, length);
					if (n == -1)
					{
						doNotReuse = true;
						responseState = STATE_DONE;
						throw new EOFException(
								"Unexpected end of response");
					}
					contentLength -= n;
					if (contentLength == 0)
						responseState = STATE_DONE;
					return n;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					doNotReuse = true;
					responseState = STATE_DONE;
					throw e;
				}
			}
			else
			{
				if (remainingInChunk == 0)
				{
					readChunkHeader();
				}
				if (responseState == STATE_DONE)
				{
					return -1;
				}
				// The read stops at the chunk's end, so one call may return fewer bytes than asked
				// for.
				if (length > remainingInChunk)
					length = remainingInChunk;
				try
				{
					int n = socketIS.read(b, offset, length);
					if (n == -1)
					{
						doNotReuse = true;
						responseState = STATE_DONE;
						throw new EOFException(
								"Unexpected end of response");
					}
					remainingInChunk -= n;
					if (remainingInChunk == 0)
					{
						readChunkTerminator();
					}
					return n;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					doNotReuse = true;
					responseState = STATE_DONE;
					throw e;
				}
			}
		}

		public int available() throws IOException
		{
			try {
				if (contentLength != -1)
				{
					return socketIS.available();
				}
				else
				{
					// In chunked mode the count is capped at the bytes left in the current chunk,
					// giving 0 between chunks.
					int socketAvailable = socketIS.available();
					return socketAvailable < remainingInChunk ? socketAvailable
							: remainingInChunk;
				}
			} catch (IOException e) {
				e.printStackTrace();
				doNotReuse = true;
				throw e;
			}
		}

		/**
		 * Only ends reading; the socket stays open for close() to pool or shut, and is not pooled
		 * if the body was not read to its end.
		 */
		public void close() throws IOException
		{
			if (responseState != STATE_DONE)
				doNotReuse = true;
			responseState = STATE_DONE;
		}

		/**
		 * Reads hex digits up to the first other character, so "1A" then CRLF gives 26; only CR
		 * may follow the digits, so a chunk extension is rejected as malformed.
		 */
		private void readChunkHeader() throws IOException
		{
			int chunkLen = 0;
			boolean chunkValid = false;
			int c;
			try {
				for (;;)
				{
					c = socketIS.read();
					if (c == -1)
						break;
					c = Character.toLowerCase((char) c);
					int digit = "0123456789abcdef".indexOf(c);
					if (digit == -1)
						break;
					else
					{
						chunkLen = (chunkLen << 4) + digit;
						chunkValid = true;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				doNotReuse = true;
				throw e;
			}
			if (chunkValid && c == 13)
			{
				try {
					c = socketIS.read();
				} catch (IOException e) {
					e.printStackTrace();
					doNotReuse = true;
					responseState = STATE_DONE;
					throw e;
				}
				if (c != 10)
				{
					responseState = STATE_DONE;
					doNotReuse = true;
					throw new IOException("Malformed chunk header");
				}
				else
				{
					// A zero-size chunk ends the body; the CRLF after it is read so the socket is
					// left at the next response, and trailer headers are not accepted there.
					if (chunkLen == 0)
					{
						responseState = STATE_DONE;
						readChunkTerminator();
					}
					else
					{
						remainingInChunk = chunkLen;
					}
				}
			}
			else
			{
				doNotReuse = true;
				throw new IOException("Malformed chunk header");
			}
		}

		/**
		 * Expects exactly CR then LF; anything else fails and ends the response.
		 */
		private void readChunkTerminator() throws IOException
		{
			try
			{
				for (int i = 0; i < 2; i++)
				{
					int c;
					int expected;
					try {
						c = socketIS.read();
						expected = i == 0 ? 13 : 10;
					} catch (IOException e) {
						e.printStackTrace();
						doNotReuse = true;
						throw e;
					}
					if (c != expected)
					{
						doNotReuse = true;
						throw new IOException(
								"Missing chunk terminator");
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				responseState = STATE_DONE;
				throw e;
			}
		}
	}
	
	/**
	 * Indexed from 0 for January, matching Calendar.MONTH.
	 */
	private static final String[] month_names =
	{ "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct",
			"Nov", "Dec" };
	
	/**
	 * Case-insensitive match against the three-letter names; -1 marks an unknown month.
	 */
	private static int lookupMonth(String month)
	{
		for (int i = 0; i < 12; i++) {
			if (month.equalsIgnoreCase(month_names[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds the time in a GMT calendar and returns epoch milliseconds.
	 */
	private static long convertDate(int year, int month, int day,
			int hour, int minute, int second)
	{
		TimeZone gmt = TimeZone.getTimeZone("GMT");
		Calendar cal = Calendar.getInstance(gmt);
		Date now = new Date();
		cal.setTime(now);
		int currentCentury = cal.get(Calendar.YEAR) / 100;
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		// Header dates have whole seconds; the milliseconds of now must not stay.
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		// A two-digit year is first placed in the current century; if that lies before now the
		// next century is tried, otherwise the previous one, and whichever time is nearer to now
		// is returned.
		if (year < 100)
		{
			year += currentCentury * 100;
			cal.set(Calendar.YEAR, year);
			long d1 = cal.getTime().getTime(); // normalize
			long n = now.getTime();
			if (d1 < n) {
				year += 100; // choose the future
			} else {
				year -= 100; // or hey, even the past
			}
			cal.set(Calendar.YEAR, year);
			long d2 = cal.getTime().getTime();
			if (Math.abs(d1 - n) < Math.abs(d2 - n)) {
				return d1;
			} else {
				return d2;
			}
		}
		else
		{
			cal.set(Calendar.YEAR, year);
			return cal.getTime().getTime();
		}
	}
}
