/*
 * Streams captured audio as the body of an HTTP POST to a speech recognition URL and hands the
 * server's text reply back, either to the owner callback (async) or to the blocking getters
 * getResult and getSession. startRecording2 opens the connection, sends any extra headers and
 * saved session cookie, and in grammar mode writes a multipart preamble. It then creates a
 * TransactionHandler, which points the shared audio capture at the request stream and starts a
 * ResultReceiver thread to read the reply. Only the handler still stored in transactionHandler may
 * stop capture and publish a result, so an aborted transaction cannot overwrite a newer one. The
 * setters take effect on the next startRecording2 call.
 */
package com.att.speechmashups.applet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class WatsonAppletImpl implements SharedAudioCapture.Owner {
	/**
	 * asrResult is only called for async transactions, either from the ResultReceiver thread or
	 * from startRecording2 when setup fails.
	 */
	public static interface ImplOwner {
		void asrResult(WatsonAppletImpl impl, String result, String session, boolean async);
		String userAgent();
		void displayVolume(float volume);
		boolean sendRawMatroska();
		Object getMixer();
		int getSampleRate();
	}

	/**
	 * SimpleDateFormat is not thread-safe, so now() is static synchronized and every log line
	 * formats the time under the class lock.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private static synchronized String now() {
		return dateFormat.format(new Date());
	}

	private boolean logEnabled;
	private void log(String text) {
		if(logEnabled) {
			System.err.println(now() + " " + text);
		}
	}

	private void log(Throwable th) {
		if(logEnabled) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			th.printStackTrace(pw);
			pw.flush();
			System.err.println(now() + " " + sw.toString());
			System.err.flush();
		}
	}

	public WatsonAppletImpl(ImplOwner owner, boolean logEnabled) {
		log("WatsonAppletImpl.<init>()");
		this.owner = owner;
		this.logEnabled = logEnabled;

		audioCapture = new SharedAudioCapture(this);
	}

	public synchronized void destroy() {
		log("WatsonAppletImpl.destroy()");
		if(transactionHandler != null) transactionHandler.abort();
		audioCapture.dispose();
	}

	/**
	 * These four SharedAudioCapture.Owner callbacks pass straight through to the ImplOwner.
	 */
	public Object getMixer() {
		return owner.getMixer();
	}

	public int getSampleRate() {
		return owner.getSampleRate();
	}

	public void displayVolume(final float volume) {
		owner.displayVolume(volume);
	}

	public boolean sendRawMatroska() {
		return owner.sendRawMatroska();
	}

	/**
	 * Passing TRUE makes the transaction async, so the reply reaches owner.asrResult instead of
	 * getResult.
	 */
	public void startRecordingSAS() {
		startRecording2(new Object[]{ Boolean.TRUE });
	}

	public void stopRecordingSAS() {
		stopRecording2(null);
	}

	/**
	 * new String gives a unique instance that getResult and getSession compare by identity, so a
	 * server reply whose text is "unset" is still treated as a real result.
	 */
	private static final String UNSET = new String("unset");
	private String result;
	private String session;
	private String userAgent = null;
	private String url;
	private Map<String, String> requestHeaders = new TreeMap<String, String>();
	private String proxy;
	private String grammarUrl;
	private byte[] grammar;
	private TransactionHandler transactionHandler = null;
	private ImplOwner owner;

	/**
	 * One handler exists per request; the outer transactionHandler field marks the current one,
	 * and every handler checks that field under the outer lock before touching shared state.
	 */
	private class TransactionHandler {
		private class ResultReceiver extends Thread {
			private MyHttpConnection con;
			private boolean async;

			public ResultReceiver(MyHttpConnection con, boolean async) {
				log("ResultReceiver.<init>()");
				this.con = con;
				this.async = async;
			}

			@Override
			public void run() {
				log("ResultReceiver.run()");
				String result = null;
				String session = null;
				InputStream is = null;
				try {
					is = con.openInputStream();
					session = getSessionID(con);

					// Picks the charset parameter out of the Content-Type, e.g. "text/plain;
					// charset=UTF-8" gives enc "UTF-8"; parameters without '=' are skipped.
					String enc = null;
					String type = con.getType();
					if(type != null && type.indexOf(';') != -1) {
						StringTokenizer tok = new StringTokenizer(type, ";");
						tok.nextToken(); // skip over content type
						while(tok.hasMoreTokens()) {
							String t = tok.nextToken();
							int eq = t.indexOf('=');
							if(eq == -1) continue;
							String name = t.substring(0, eq).trim();
							String value = t.substring(eq+1).trim();
							if(name.equalsIgnoreCase("charset")) {
								enc = value;
								break;
							}
						}
					}
					if(enc == null) enc = "ISO-8859-1";

					Reader reader = new InputStreamReader(is, enc);
					StringBuffer sbuf = new StringBuffer();
					char[] cbuf = new char[1024];
					int n;
					while((n = reader.read(cbuf)) != -1) {
						sbuf.append(cbuf, 0, n);
					}
					result = sbuf.toString();
				} catch(IOException e) {
					// A failed read still produces a result: the stack trace text, which is then
					// published like a normal reply.
					result = throwableToString(e);
					log(result);
				} finally {
					// The server has answered or the read failed, so capture stops either way, unless
					// a newer transaction has taken the capture over.
					synchronized(WatsonAppletImpl.this) {
						if(transactionHandler == TransactionHandler.this) WatsonAppletImpl.this.stopRecording();
					}
					if(is != null) {
						try {
							log("is.close()");
							is.close();
						} catch(IOException e) {
						}
					}
					log("con.disconnect()");
					con.forceClose();
					// If this handler was aborted or replaced, its result is dropped here and the
					// newer transaction's UNSET values stay in place.
					synchronized(WatsonAppletImpl.this) {
						if(transactionHandler == TransactionHandler.this) {
							transactionHandler = null;
							setResult(result, session, async);
						}
					}
				}
			}
		}

		private ResultReceiver resultReceiver;

		public TransactionHandler(MyHttpConnection con, OutputStream aos, boolean async) {
			log("TransactionHandler.<init>()");
			resultReceiver = new ResultReceiver(con, async);
			// Capture is attached to the request stream before the receiver starts, so audio is
			// flowing by the time the thread begins waiting for the reply.
			startRecording(aos);
			resultReceiver.start();
		}

		/**
		 * Both callers hold the outer lock. Clearing the field first makes the receiver's finally
		 * block skip both stopping capture and publishing its result.
		 */
		public void abort() {
			log("TransactionHandler.abort()");
			if(transactionHandler == this) transactionHandler = null;
			WatsonAppletImpl.this.stopRecording();
			resultReceiver.interrupt();
		}

		public void stopRecording() {
			log("TransactionHandler.stopRecording()");
			WatsonAppletImpl.this.stopRecording();
		}
	}

	public void startRecording(OutputStream os) {
		// In grammar mode the capture is told to send WAV, matching the audio/wav part header
		// written in startRecording2.
		audioCapture.setSendWav(grammarUrl != null);
		audioCapture.setOutputStream(owner.getMixer(), 8000, os);
	}

	public void stopRecording() {
		byte[] finalData = null;
		// The closing boundary must match the boundary in the Content-Type set by startRecording2;
		// it is handed to closeOutputStream as the final bytes after the audio.
		if(grammarUrl != null) { // hack: for the multipart case, illustrate that we're done with the wav file we started
			String hdr = "\r\n------------------------------12ceddd47f6b--\r\n";
			try {
				finalData = hdr.getBytes("ISO-8859-1");
			} catch(UnsupportedEncodingException e) {
				// ignore
			}
		}
		audioCapture.closeOutputStream(finalData);
	}

	private static String throwableToString(Throwable th) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(bos);
		th.printStackTrace(pw);
		pw.flush();
		return bos.toString();
	}

	/**
	 * The sync path calls notifyAll, so callers must hold this object's monitor; both callers do,
	 * via a synchronized method or block.
	 */
	private void setResult(String result, String session, boolean async) {
		log("WatsonAppletImpl.setResult()");
		if(async) {
			owner.asrResult(this, result, session, async);
		} else {
			this.result = result;
			this.session = session;
			notifyAll();
		}
	}

	public synchronized void startRecording2(Object[] args) {
		log("WatsonAppletImpl.startRecording2()");
		// Starting a new transaction always aborts the running one before the result fields are
		// reset.
		if(transactionHandler != null) transactionHandler.abort();
		boolean async = (Boolean)args[0];
		// Resetting both fields makes getResult and getSession block until this transaction
		// publishes.
		result = session = UNSET;

		log("Opening connection to " + url);
		MyHttpConnection con = null;
		OutputStream aos = null;
		try {
			con = new MyHttpConnection(url, proxy);
			con.setRequestMethod("POST");
			// The grammar is downloaded once and cached in grammar until setGrammarUrl changes or
			// clears the URL.
			if(grammarUrl != null && grammar == null) {
				InputStream is = null;
				try {
					URL gurl = new URL(grammarUrl);
					URLConnection gcon = gurl.openConnection(stringToProxy(proxy));
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					is = gcon.getInputStream();
					byte[] buf = new byte[8192];
					int n;
					while((n = is.read(buf)) != -1) {
						bos.write(buf, 0, n);
					}
					grammar = bos.toByteArray();
				} finally {
					if(is != null) {
						try {
							is.close();
						} catch(IOException e) {
						}
					}
				}
			}
			if(grammarUrl == null) {
				con.setRequestProperty("Content-Type", sendRawMatroska() ? "audio/x-matroska" : "audio/basic");
			} else {
				con.setRequestProperty("Content-Type", "multipart/x-srgs-audio; boundary=----------------------------12ceddd47f6b");
			}
			for(Map.Entry<String, String> entry : requestHeaders.entrySet()) {
				con.setRequestProperty(entry.getKey(), entry.getValue());
			}
			setSessionID(con);
			if(userAgent == null) userAgent = owner.userAgent();
			if(userAgent != null) con.setRequestProperty("User-Agent", userAgent);
			aos = con.openOutputStream();
			// Writes the complete grammar part and the headers of the audio part. The audio bytes
			// follow from the capture, and stopRecording appends the closing boundary.
			if(grammarUrl != null) {
				String hdr = "------------------------------12ceddd47f6b\r\nContent-Disposition: form-data; name=\"x-grammar\"; filename=\"grammar.srgs\"\r\nContent-Type: application/srgs+xml\r\n\r\n";
				aos.write(hdr.getBytes("ISO-8859-1"));
				aos.write(grammar);
				hdr = "\r\n------------------------------12ceddd47f6b\r\nContent-Disposition: form-data; name=\"x-voice\"; filename=\"audio.wav\"\r\nContent-Type: audio/wav\r\n\r\n";
				aos.write(hdr.getBytes("ISO-8859-1"));
			}
		} catch(IOException e) {
			if(aos != null) {
				try {
					log("aos.close()");
					aos.close();
				} catch(IOException e2) {
					// ignore
				}
			}
			if(con != null) {
				log("con.disconnect()");
				con.forceClose();
			}
			String trace = throwableToString(e);
			log(trace);
			setResult(trace, null, async);
			return;
		}
		transactionHandler = new TransactionHandler(con, aos, async);
	}

	public synchronized void stopRecording2(Object[] args) {
		log("WatsonAppletImpl.stopRecording2()");
		// Only ends the upload; the receiver keeps waiting for the server's reply.
		if(transactionHandler != null) transactionHandler.stopRecording();
	}

	public synchronized String getResult() {
		log("WatsonAppletImpl.getResult()");
		// Blocks until a result is published, then resets to UNSET so each result is consumed
		// once. Interrupts are swallowed and the wait continues.
		while(result == UNSET) {
			try {
				wait();
			} catch(InterruptedException e) {
				// ignore
			}
		}
		String r = result;
		result = UNSET;
		return r;
	}

	public synchronized String getSession() {
		log("WatsonAppletImpl.getSession()");
		while(session == UNSET) {
			try {
				wait();
			} catch(InterruptedException e) {
				// ignore
			}
		}
		String r = session;
		session = UNSET;
		return r;
	}

	public void setUrl(String url) {
		log("WatsonAppletImpl.setUrl()");
		this.url = url;
		// Clearing headers here means addHeader calls must come after setUrl for the same request.
		requestHeaders.clear();
	}

	public void setProxy(String proxy) {
		log("WatsonAppletImpl.setProxy()");
		this.proxy = proxy;
	}

	public void addHeader(String name, String value) {
		log("WatsonAppletImpl.addHeader(\"" + name + "\", \"" + value + "\")");
		requestHeaders.put(name, value);
	}

	public void setGrammarUrl(String url) {
		log("WatsonAppletImpl.setGrammarUrl()");
		if(url == null) {
			grammarUrl = null;
			grammar = null;
			return;
		}
		// Setting the same URL again keeps the cached grammar bytes.
		if(url.equals(grammarUrl)) return;
		grammarUrl = url;
		grammar = null;
	}

	private String jsessionid;
	/**
	 * A separate monitor lets the receiver thread read and update the cookie without taking the
	 * outer lock.
	 */
	private Object jsessionidMonitor = new Object();
	/**
	 * Scans response headers from index 0 until the key is null. For a Set-Cookie value
	 * "JSESSIONID=abc123; Path=/" it stores "JSESSIONID=abc123" and returns "abc123" by dropping
	 * the 11-character name and '='. If the response has no such cookie, the previously stored id
	 * is returned.
	 */
	private String getSessionID(MyHttpConnection con) {
		synchronized(jsessionidMonitor) {
			String key = null;
			int i = 0;
			try {
				while((key = con.getHeaderFieldKey(i)) != null) {
					if(key.equalsIgnoreCase("set-cookie")) {
						String value = con.getHeaderField(i);
						int semi = value.indexOf(';');
						if(semi != -1) value = value.substring(0, semi);
						int eq = value.indexOf('=');
						if(eq != -1) {
							String cookieName = value.substring(0, eq).trim();
							if(cookieName.equalsIgnoreCase("jsessionid")) {
								jsessionid = value.trim();
								break;
							}
						}
					}
					i += 1;
				}
			} catch(IOException e) {
				// ignore
			}
			return jsessionid == null ? null : jsessionid.substring(11);
		}
	}

	private void setSessionID(MyHttpConnection con) {
		synchronized(jsessionidMonitor) {
			// The stored "name=value" pair is sent back unchanged as the Cookie header.
			if(jsessionid != null) {
				try {
					con.setRequestProperty("Cookie", jsessionid);
				} catch(IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * After this, requests send no Cookie until a later response sets one.
	 */
	public void invalidateSession() {
		synchronized(jsessionidMonitor) {
			jsessionid = null;
		}
	}

	public void updateMixerAndSampleRate() {
		audioCapture.updateMixerAndSampleRate();
	}

	/**
	 * Created in the constructor and disposed in destroy; all transactions reuse this one capture.
	 */
	private SharedAudioCapture audioCapture;

	/**
	 * Turns a proxy URL string into an HTTP proxy at its host and port. A malformed URL or an
	 * unresolvable host is an IOException here and falls back to a direct connection.
	 */
	private static Proxy stringToProxy(String proxyStr) {
		if(proxyStr == null) return Proxy.NO_PROXY;
		try {
			URL u = new URL(proxyStr);
			String host = u.getHost();
			// Without a port the protocol's default is used, as MyHttpConnection does.
			int port = u.getPort() == -1 ? u.getDefaultPort() : u.getPort();
			InetAddress inetAddr = InetAddress.getByName(host);
			InetSocketAddress sockAddr = new InetSocketAddress(inetAddr, port);
			return new Proxy(Proxy.Type.HTTP, sockAddr);
		} catch(IOException e) {
			return Proxy.NO_PROXY;
		}
	}
}
