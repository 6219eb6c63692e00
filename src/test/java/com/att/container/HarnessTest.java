/*
 * Runs the Test program in two separate JVMs, a server and a client, both in the simple format,
 * and types commands into the client's standard input. The test then checks the number of '?' in
 * the client's output and looks for the server's printed audio bytes and bookmarks. start builds a
 * java command from the running JVM's home and class path, and readAll collects a process's output
 * until end of stream.
 */
package com.att.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.jupiter.api.Test;

/**
 * Test's server and client run as their users run them, in two processes, with commands typed
 * into the client.
 */
public class HarnessTest
{
	static Process start(String... args) throws Exception
	{
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String[] cmd = new String[args.length + 4];
		cmd[0] = java;
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = "com.att.container.Test";
		System.arraycopy(args, 0, cmd, 4, args.length);
		// Merging standard error into standard output lets one read drain everything, so the child
		// cannot stall on a full error pipe.
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	static String readAll(InputStream in) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) bos.write(buf, 0, n);
		return bos.toString("ISO-8859-1");
	}

	@Test
	public void typedCommandsReachTheServer() throws Exception
	{
		Process server = start("server", "simple");
		try {
			// The client is started again until the server listens.
			String shown;
			for (int i = 0; ; i++) {
				Process client = start("client", "simple");
				OutputStream typed = client.getOutputStream();
				typed.write(("a hello\nb 500 first mark\nbufsiz 2\nbps 8000\na xyz\n"
						+ "hello\nb 5\nbufsiz x\nb x text\n").getBytes("ISO-8859-1"));
				// Closing the client's standard input ends the typed commands, so the client can
				// exit and readAll can return.
				typed.close();
				shown = readAll(client.getInputStream());
				assertEquals(0, client.waitFor());
				// A ConnectException means the server was not listening yet; tries repeat 100 ms
				// apart, for about ten seconds.
				if (!shown.contains("ConnectException")) break;
				assertTrue(i < 100, "the server does not listen");
				Thread.sleep(100);
			}
			// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is
			// exactly the number of '?' printed: three.
			assertEquals(3, shown.split("\\?", -1).length - 1, shown);

			// The audio and bookmark threads print in either order.
			String[] expected = { "68 65 6c 6c 6f\n", "Bookmark: ts=500 text=first mark\n", "78 79 7a\n",
					"Bookmark: ts=0 text=text\n" };
			StringBuilder out = new StringBuilder();
			InputStream in = server.getInputStream();
			long end = System.currentTimeMillis() + 10000;
			for (String e : expected) {
				while (out.indexOf(e) == -1 && System.currentTimeMillis() < end) {
					// Reading only what is available, one char at a time, keeps the loop from
					// blocking past the ten-second deadline.
					if (in.available() > 0) out.append((char) in.read());
					else Thread.sleep(20);
				}
				assertTrue(out.indexOf(e) != -1, e + " missing from:\n" + out);
			}
		} finally {
			// The server process is killed and waited for in every case, even when an assertion
			// above fails.
			server.destroyForcibly().waitFor();
		}
	}
}
