package com.att.speechmashups.applet;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An applet in the stand-in page host, in a process of its own: calls go in as lines of its
 * standard input, and the page's callbacks come back as lines of its standard output.
 */
class Page
{
	final Process process;
	final File speaker;
	private final OutputStream calls;
	private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
	private final LinkedBlockingQueue<Long> times = new LinkedBlockingQueue<Long>();

	Page(File dir, String applet, String... args) throws Exception
	{
		speaker = new File(dir, "played.raw");
		List<String> a = new ArrayList<String>();
		a.add("com.att.speechmashups.applet." + applet);
		a.addAll(java.util.Arrays.asList(args));
		process = TestMedia.java("standin.AppletPage", speaker, new File(dir, "voice.wav"), a.toArray(new String[0]))
				.redirectError(new File(dir, applet + ".log")).start();
		calls = process.getOutputStream();
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		Thread reader = new Thread() {
			public void run() {
				try {
					String line;
					while ((line = out.readLine()) != null) {
						times.add(System.currentTimeMillis());
						lines.add(line);
					}
				} catch (Exception e) {
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		// Calls are timed from when the page has started the applet: a new process may be slow.
		call("isActive");
		expect("isActive = true", 30000);
	}

	void call(String line) throws Exception
	{
		calls.write((line + "\n").getBytes("UTF-8"));
		calls.flush();
	}

	/** Waits for that line, skipping others, and returns when it came. */
	long expect(String expected, long timeoutMs) throws Exception
	{
		take(expected, true, timeoutMs);
		return arrived;
	}

	/** The next line that starts with the prefix, skipping others. */
	String next(String prefix, long timeoutMs) throws Exception
	{
		return take(prefix, false, timeoutMs);
	}

	private long arrived;

	private String take(String text, boolean whole, long timeoutMs) throws Exception
	{
		long end = System.currentTimeMillis() + timeoutMs;
		List<String> skipped = new ArrayList<String>();
		for (;;) {
			String line = lines.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			if (line == null) fail("no \"" + text + "\"" + (whole ? "" : "...") + " within " + timeoutMs + " ms; got " + skipped);
			arrived = times.take();
			if (whole ? line.equals(text) : line.startsWith(text)) return line;
			skipped.add(line);
		}
	}

	static void assertNear(long expectedMs, long actualMs)
	{
		assertTrue(Math.abs(actualMs - expectedMs) < 200, actualMs + " ms, expected " + expectedMs);
	}

	void close() throws Exception
	{
		calls.close();
		if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly();
	}
}
