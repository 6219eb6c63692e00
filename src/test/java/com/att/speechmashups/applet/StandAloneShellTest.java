package com.att.speechmashups.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The shell runs in a process of its own, since it calls System.exit, with the stand-in sound
 * device; the stand-in server runs here.
 */
public class StandAloneShellTest
{
	@TempDir
	File dir;

	Process shell;
	int port;
	Socket sock;
	DataInputStream in;
	DataOutputStream out;
	LinkedBlockingQueue<JSONObject> statuses, events;

	void startShell() throws Exception
	{
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		TestMedia.write(new File(dir, "voice.wav"), TestMedia.audioFile(AudioFileFormat.Type.WAVE, 3.0));
		shell = TestMedia.java("com.att.speechmashups.applet.StandAloneShell", new File(dir, "played.raw"),
				new File(dir, "voice.wav"), "-v", String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(new File(dir, "shell.log")).start();
		connect();
	}

	void connect() throws Exception
	{
		for (int i = 0; ; i++) {
			try {
				sock = new Socket("127.0.0.1", port);
				break;
			} catch (IOException e) {
				assertTrue(i < 100, "the shell does not listen");
				Thread.sleep(100);
			}
		}
		in = new DataInputStream(sock.getInputStream());
		out = new DataOutputStream(sock.getOutputStream());
		// Status answers and playback events may come in either order, so they are kept apart.
		final LinkedBlockingQueue<JSONObject> s = statuses = new LinkedBlockingQueue<JSONObject>();
		final LinkedBlockingQueue<JSONObject> e = events = new LinkedBlockingQueue<JSONObject>();
		Thread reader = new Thread() {
			public void run() {
				try {
					for (;;) {
						byte[] b = new byte[in.readInt()];
						in.readFully(b);
						JSONObject o = new JSONObject(new String(b, "UTF-8")).put("arrived", System.currentTimeMillis());
						(o.getString("type").equals("status") ? s : e).add(o);
					}
				} catch (IOException ex) {
					s.add(new JSONObject("{\"type\":\"closed\"}"));
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	@AfterEach
	void stopShell()
	{
		if (shell != null) shell.destroyForcibly();
	}

	void send(String json) throws IOException
	{
		byte[] b = json.getBytes("UTF-8");
		out.writeInt(b.length);
		out.write(b);
		out.flush();
	}

	/** The next playback event or result. */
	JSONObject receive() throws Exception
	{
		JSONObject o = events.poll(10, TimeUnit.SECONDS);
		assertTrue(o != null, "no event");
		return o;
	}

	/** The status answer's message, after checking its type and requestType. */
	String status(String requestType) throws Exception
	{
		JSONObject o = statuses.poll(10, TimeUnit.SECONDS);
		assertTrue(o != null, "no status");
		assertEquals("status", o.getString("type"), o.toString());
		assertEquals(requestType, o.getString("requestType"), o.toString());
		return o.isNull("message") ? null : o.getString("message");
	}

	@Test
	public void requestsAndTheirErrors() throws Exception
	{
		startShell();
		// Only clients on this machine are served.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress a : Collections.list(ni.getInetAddresses())) {
				if (!a.isLoopbackAddress() && !a.isLinkLocalAddress()) {
					assertThrows(ConnectException.class, () -> new Socket(a, port).close(), a.toString());
				}
			}
		}
		send("{\"type\":\"ping\",\"id\":\"p1\"}");
		assertEquals("", status("ping"));
		send("{\"type\":\"dance\"}");
		assertEquals("Invalid request type (dance); ignoring.", status("dance"));
		send("{\"id\":\"x\"}");
		assertEquals("Invalid request (no type specified).", status("<none>"));
		send("{\"type\":\"playStart\"}");
		assertEquals("Invalid playStart request (no url specified).", status("playStart"));
		send("{\"type\":\"asrStart\"}");
		assertEquals("Invalid asrStart request (no url specified).", status("asrStart"));
		send("{\"type\":\"setVolume\",\"volume\":\"1.5\"}");
		assertEquals("Invalid volume in setVolume request.", status("setVolume"));
		send("{\"type\":\"setVolume\"}");
		assertEquals("Invalid setVolume request (no volume specified).", status("setVolume"));
		send("{\"type\":\"setVolume\",\"volume\":\"0.5\"}");
		assertEquals(null, status("setVolume"));
		send("{\"type\":\"playPause\"}");
		assertEquals("No audio playback in progress", status("playPause"));

		// bye with another exit value ends the connection only; bye with "yes" ends the shell.
		send("{\"type\":\"bye\",\"exit\":\"no\"}");
		assertEquals("closed", statuses.poll(10, TimeUnit.SECONDS).getString("type"));
		connect();
		send("{\"type\":\"ping\"}");
		assertEquals("", status("ping"));
		send("{\"type\":\"bye\",\"exit\":\"yes\"}");
		assertEquals(0, shell.waitFor());
	}

	/** The events of one playback, each with its time in ms after playbackBegan. */
	List<String> events() throws Exception
	{
		List<String> list = new ArrayList<String>();
		long began = 0;
		for (;;) {
			JSONObject o = receive();
			String type = o.getString("type");
			if (type.equals("playbackBegan")) began = o.getLong("arrived");
			list.add(type.equals("bookmark") ? o.getString("text") + "@" + (o.getLong("arrived") - began) : type);
			if (type.equals("playbackEnded")) return list;
		}
	}

	void assertAt(String expected, String event, long ms)
	{
		assertTrue(event.startsWith(expected + "@"), event);
		long at = Long.parseLong(event.substring(event.indexOf('@') + 1));
		assertTrue(Math.abs(at - ms) < 200, event + " expected at " + ms);
	}

	@Test
	public void playbackWithBookmarks() throws Exception
	{
		String base = TestMedia.serve(new File(dir, "www"));
		startShell();
		for (String file : new String[] { "marks.ams", "marks.ogg", "marks.mime" }) {
			send("{\"type\":\"playStart\",\"id\":\"" + file + "\",\"url\":\"" + base + file + "\"}");
			assertEquals("", status("playStart"));
			List<String> events = events();
			assertEquals(4, events.size(), events.toString());
			assertEquals("playbackBegan", events.get(0));
			assertAt("one", events.get(1), 200);
			assertAt("two", events.get(2), 600);
		}
		// Three tones of 8000 samples went to the speaker.
		assertEquals(3 * 16000, new File(dir, "played.raw").length(), 3 * 1000);

		// Paused at 400 ms for 700 ms: "two" comes 200 ms after the resume, and no audio is played
		// meanwhile.
		send("{\"type\":\"playStart\",\"id\":\"p\",\"url\":\"" + base + "marks.ams\"}");
		status("playStart");
		assertEquals("playbackBegan", receive().getString("type"));
		assertEquals("one", receive().getString("text"));
		Thread.sleep(200);
		send("{\"type\":\"playPause\"}");
		assertEquals(null, status("playPause"));
		long size = new File(dir, "played.raw").length();
		Thread.sleep(700);
		assertEquals(size, new File(dir, "played.raw").length());
		long resumed = System.currentTimeMillis();
		send("{\"type\":\"playResume\"}");
		assertEquals(null, status("playResume"));
		// The line's START on resume is announced as playbackBegan too.
		assertEquals("playbackBegan", receive().getString("type"));
		assertEquals("two", receive().getString("text"));
		assertTrue(System.currentTimeMillis() - resumed < 450, "two came too late");
		assertEquals("playbackEnded", receive().getString("type"));

		// A url that can't be fetched ends at once.
		send("{\"type\":\"playStart\",\"url\":\"" + base + "missing.ams\"}");
		assertEquals("", status("playStart"));
		assertEquals("playbackEnded", receive().getString("type"));

		// The connection ends during playback: what comes meanwhile is dropped, and the rest goes
		// to the next connection.
		send("{\"type\":\"playStart\",\"url\":\"" + base + "marks.ams\"}");
		assertEquals("", status("playStart"));
		long began = receive().getLong("arrived");
		send("{\"type\":\"bye\",\"exit\":\"no\"}");
		assertEquals("closed", statuses.poll(10, TimeUnit.SECONDS).getString("type"));
		Thread.sleep(Math.max(0, began + 400 - System.currentTimeMillis()));
		connect();
		assertEquals("two", receive().optString("text"));
		assertEquals("playbackEnded", receive().getString("type"));
	}

	@Test
	public void recognitionStreamsTheRecording() throws Exception
	{
		String base = TestMedia.serve(new File(dir, "www"));
		startShell();
		send("{\"type\":\"asrStart\",\"id\":\"a1\",\"url\":\"" + base + "asr\"}");
		assertEquals("", status("asrStart"));
		Thread.sleep(1000);
		send("{\"type\":\"asrStop\"}");
		assertEquals(null, status("asrStop"));
		JSONObject r = receive();
		assertEquals("asrResult", r.getString("type"), r.toString());
		assertEquals("a1", r.getString("id"));
		JSONObject result = r.getJSONObject("result");
		assertEquals("audio/basic", result.getString("contentType"));
		assertEquals(8000, result.getInt("sampleRate"));
		assertEquals(8000, result.getInt("samples"), 2000);
	}
}
