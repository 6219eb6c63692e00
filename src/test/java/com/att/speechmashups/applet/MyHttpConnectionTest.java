/*
 * Tests MyHttpConnection against a local ServerSocket that gives each connection its own thread.
 * That thread parses each request, passes its head and body to the test through the requests
 * queue, and answers with the next string taken from responses. Because serve blocks on
 * responses.take, each test queues its response before it makes the request. accepted shows
 * whether a socket was taken again or a new one opened, and stop closes the server socket, which
 * ends the accept loop.
 */
package com.att.speechmashups.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * MyHttpConnection against a scripted server that records each request as it came on the wire
 * and answers with the next scripted response.
 */
public class MyHttpConnectionTest
{
	ServerSocket server;
	final LinkedBlockingQueue<String> responses = new LinkedBlockingQueue<String>();
	final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	/**
	 * Grows by one per accepted connection; tests compare its size to tell a reused connection
	 * from a new one.
	 */
	final List<Socket> accepted = new ArrayList<Socket>();

	@BeforeEach
	void start() throws IOException
	{
		server = new ServerSocket(0);
		new Thread() {
			public void run() {
				try {
					for (;;) {
						// accept throws once stop closes the server socket, which ends this loop
						// and its thread.
						final Socket s = server.accept();
						accepted.add(s);
						new Thread() {
							public void run() {
								serve(s);
							}
						}.start();
					}
				} catch (IOException e) {
				}
			}
		}.start();
	}

	@AfterEach
	void stop() throws IOException
	{
		server.close();
	}

	/** Reads requests (head, then a chunked body for POST) and answers each; "close" ends. */
	void serve(Socket s)
	{
		try {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			for (;;) {
				// The request line and its headers are joined with \n, with CR dropped, up to the
				// blank line; null means the client closed the connection.
				String head = line(in), h;
				if (head == null) return;
				boolean post = head.startsWith("POST");
				while ((h = line(in)).length() > 0) head += "\n" + h;
				if (post) {
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					// Decodes the chunked body: a hex size line, that many bytes, then the chunk's
					// CRLF, read by the loop update, until size 0.
					for (int n; (n = Integer.parseInt(line(in), 16)) > 0; line(in)) {
						for (int i = 0; i < n; i++) body.write(in.read());
					}
					// Consumes the empty line after the zero-size chunk.
					line(in);
					// The body follows a blank line, so tests can check it with endsWith.
					head += "\n\n" + body.toString("ISO-8859-1");
				}
				requests.add(head);
				// Blocks until the test queues a response; each request uses exactly one response.
				String r = responses.take();
				out.write(r.getBytes("ISO-8859-1"));
				out.flush();
				// An HTTP/1.0 status or Connection: close ends this connection, so the client's
				// next request must connect anew.
				if (r.contains("Connection: close") || r.startsWith("HTTP/1.0")) {
					s.close();
					return;
				}
			}
		} catch (Exception e) {
		}
	}

	static String line(InputStream in) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		// Reads up to the newline, excluding it, and drops every CR; at end of input it returns
		// what was read, or null if nothing was.
		for (int c; (c = in.read()) != '\n'; ) {
			if (c == -1) return sb.length() == 0 ? null : sb.toString();
			if (c != '\r') sb.append((char) c);
		}
		return sb.toString();
	}

	static String body(MyHttpConnection con) throws IOException
	{
		return new String(TestMedia.readAll(con.openInputStream()), "ISO-8859-1");
	}

	String url(String path)
	{
		return "http://127.0.0.1:" + server.getLocalPort() + path;
	}

	@Test
	public void chunkedRequestsAndTheThreeResponseFramings() throws Exception
	{
		responses.add("HTTP/1.1 200 OK\r\nContent-Length: 5\r\nX-Count: 42\r\n"
				+ "Date: Sun, 06 Nov 1994 08:49:37 GMT\r\nSet-Cookie: JSESSIONID=abc\r\n\r\nhello");
		MyHttpConnection con = new MyHttpConnection(url("/asr?x=1"));
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "audio/basic");
		// Content-Length is set, yet the recorded request must be chunked and carry no
		// content-length header.
		con.setRequestProperty("Content-Length", "99");
		OutputStream os = con.openOutputStream();
		os.write("abc".getBytes());
		os.write("defg".getBytes());
		os.close();
		assertEquals(200, con.getResponseCode());
		assertEquals("hello", body(con));
		assertEquals(42, con.getHeaderFieldInt("x-count", 0));
		// The Date header as milliseconds since the epoch.
		assertEquals(784111777000L, con.getDate());
		// Index 3, counted from 0 over the response headers in order: Content-Length, X-Count,
		// Date, Set-Cookie.
		assertEquals("Set-Cookie", con.getHeaderFieldKey(3));
		assertEquals("JSESSIONID=abc", con.getHeaderField(3));
		String request = requests.take();
		assertEquals("POST /asr?x=1 HTTP/1.1", request.substring(0, request.indexOf('\n')));
		assertEquals(true, request.contains("\ntransfer-encoding: chunked"), request);
		assertEquals(false, request.contains("content-length"), request);
		assertEquals(true, request.endsWith("\n\nabcdefg"), request);
		con.close();

		// The socket is kept alive and taken again; an empty body still sends its header first.
		responses.add("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabc\r\n2\r\nde\r\n0\r\n\r\n");
		con = new MyHttpConnection(url("/empty"));
		con.setRequestMethod("POST");
		con.openOutputStream().close();
		assertEquals("abcde", body(con));
		assertEquals(true, requests.take().startsWith("POST /empty HTTP/1.1\n"));
		con.close();
		// Still one connection: the second request went over the first socket.
		assertEquals(1, accepted.size());

		responses.add("HTTP/1.1 404 Not Found\r\nConnection: close\r\n\r\nuntil the end");
		con = new MyHttpConnection(url("/close"));
		assertEquals("Not Found", con.getResponseMessage());
		assertEquals("until the end", body(con));
		con.close();
		// Still one connection for the 404; its Connection: close means the next request needs a
		// new socket.
		assertEquals(1, accepted.size());
	}

	@Test
	public void socketsWithBytesLeftAreNotPooledAndAnEmptyPostIsAnswered() throws Exception
	{
		// Only the status is read: the body stays on the socket, which is not taken again.
		responses.add("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello");
		MyHttpConnection con = new MyHttpConnection(url("/status"));
		assertEquals(200, con.getResponseCode());
		con.close();
		// A body without a length ends when the server closes the connection; read byte by byte.
		responses.add("HTTP/1.0 200 OK\r\n\r\nuntil closed");
		con = new MyHttpConnection(url("/old"));
		InputStream in = con.openInputStream();
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != -1; ) sb.append((char) c);
		assertEquals("until closed", sb.toString());
		con.close();
		// Two: /status left body bytes and was not reused, and the server closed /old's socket, so
		// /next becomes the third.
		assertEquals(2, accepted.size());
		responses.add("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok");
		con = new MyHttpConnection(url("/next"));
		assertEquals("ok", body(con));
		con.close();
		assertEquals(3, accepted.size());

		// A POST whose body was never opened is sent with an empty one.
		responses.add("HTTP/1.1 204 No Content\r\n\r\n");
		final MyHttpConnection post = new MyHttpConnection(url("/empty"));
		post.setRequestMethod("POST");
		// The five-second limit turns a request that never completes into a failure instead of a
		// hung test.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertEquals(204, post.getResponseCode()));
		post.close();
	}

	@Test
	public void proxiedRequestsCarryTheWholeUrlAndErrorsAreReported() throws Exception
	{
		responses.add("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok");
		// With a proxy as the second argument, the request goes to the local server, and its
		// request line carries the absolute URL while the Host header names the target.
		MyHttpConnection con = new MyHttpConnection("http://speech.invalid:8080/asr", url(""));
		assertEquals("ok", body(con));
		assertEquals("GET http://speech.invalid:8080/asr HTTP/1.1\nHost: speech.invalid:8080", requests.take());
		con.close();

		// An ftp URL throws at construction.
		assertThrows(IOException.class, () -> new MyHttpConnection("ftp://127.0.0.1/x"));
		responses.add("HTTP/1.1 200 OK\r\nContent-Length: 10\r\nConnection: close\r\n\r\nshort");
		final MyHttpConnection cut = new MyHttpConnection(url("/cut"));
		// Content-Length 10, but only 5 bytes come before the server closes, so reading the body
		// fails as a truncated response.
		assertEquals("Unexpected end of response", assertThrows(IOException.class, () -> body(cut)).getMessage());
		cut.forceClose();
	}
}
