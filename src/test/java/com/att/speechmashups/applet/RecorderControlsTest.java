package com.att.speechmashups.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * The recorders' controls, with the applets on one page in this process, so that the popup menu
 * can be read and clicked, and the page's cookies read.
 */
public class RecorderControlsTest
{
	@TempDir
	File dir;

	static final String DEVICE = "Stand-in sound device";

	static <T extends RecorderApplet> T show(final T applet, String... parameters) throws Exception
	{
		final Map<String, String> p = new HashMap<String, String>();
		for (String s : parameters) p.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return getCodeBase(); }
			public URL getCodeBase() {
				try {
					return new URL("http://127.0.0.1/page.html");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			public String getParameter(String name) { return p.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) { }
		});
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame();
			frame.add(applet);
			frame.setSize(300, 40);
			frame.setVisible(true);
		});
		applet.init();
		return applet;
	}

	static RecorderControls controls(Applet applet)
	{
		return (RecorderControls) ((RecorderApplet) applet).getContentPane().getComponent(0);
	}

	/** Clicks the mic icon and returns the menu's input entries, a tick before the current one. */
	static List<String> openMenu(final RecorderControls c) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> c.dispatchEvent(
				new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 4, 4, 1, false)));
		List<String> entries = new ArrayList<String>();
		for (Component item : menu().getComponents()) {
			if (item instanceof JCheckBoxMenuItem) {
				JCheckBoxMenuItem i = (JCheckBoxMenuItem) item;
				entries.add((i.getState() ? "* " : "") + i.getText());
			}
		}
		return entries;
	}

	static JPopupMenu menu()
	{
		MenuElement[] path = MenuSelectionManager.defaultManager().getSelectedPath();
		assertTrue(path.length > 0, "no menu");
		return (JPopupMenu) path[0];
	}

	static void choose(final String entry) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			for (Component item : menu().getComponents()) {
				if (item instanceof JCheckBoxMenuItem && ((JCheckBoxMenuItem) item).getText().equals(entry)) {
					((JCheckBoxMenuItem) item).doClick();
				}
			}
			MenuSelectionManager.defaultManager().clearSelectedPath();
		});
	}

	/** A server that keeps each request's body and answers 200. */
	static HttpServer capture(final List<byte[]> posted) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			posted.add(TestMedia.readAll(ex.getRequestBody()));
			ex.getResponseHeaders().set("X-accscore", "0.5");
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		return server;
	}

	@Test
	public void menuSwitchesTheInputAndTheCookieKeepsIt() throws Exception
	{
		TestMedia.write(new File(dir, "voice.wav"), TestMedia.audioFile(AudioFileFormat.Type.WAVE, 30.0));
		System.setProperty("stubs.microphone", new File(dir, "voice.wav").getPath());
		final List<byte[]> posted = new ArrayList<byte[]>();
		HttpServer server = capture(posted);

		// No cookie yet: the first device entry, at the listed rate nearest the default.
		AudioRecorder recorder = show(new AudioRecorder(), "sampleRates=8000,16000", "defaultSampleRate=15000",
				"cookieSuffix=t");
		RecorderControls c = controls(recorder);
		assertEquals(16000, c.getSampleRate());
		assertEquals(DEVICE + " @ 16000 Hz", AppletUtil.getCookie(recorder, "smmAudioRecMixer.t"));

		// The gauge shows the tone's level in green.
		Thread.sleep(1000);
		BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
		c.paint(img.getGraphics());
		int green = 0;
		for (int x = 11; x < img.getWidth(); x++) {
			if (img.getRGB(x, img.getHeight() / 2) == Color.GREEN.getRGB()) green++;
		}
		assertTrue(green > img.getWidth() / 4, "green: " + green);
		// A panel placed elsewhere in its parent draws its gauge in the same place.
		RecorderControls moved = new RecorderControls(recorder);
		moved.setBounds(40, 20, 300, 40);
		for (int i = 0; i < 100; i++) moved.displayVolume(1);
		img = new BufferedImage(300, 40, BufferedImage.TYPE_INT_ARGB);
		moved.paint(img.getGraphics());
		assertEquals(Color.GREEN.getRGB(), img.getRGB(20, 20));

		assertEquals(java.util.Arrays.asList(DEVICE + " @ 8000 Hz", "* " + DEVICE + " @ 16000 Hz"), openMenu(c));
		choose(DEVICE + " @ 8000 Hz");
		assertEquals(8000, c.getSampleRate());
		assertEquals(DEVICE + " @ 8000 Hz", AppletUtil.getCookie(recorder, "smmAudioRecMixer.t"));

		// The recording is at the chosen rate: 8000 in its .snd header.
		recorder.recordBegin("http://127.0.0.1:" + server.getAddress().getPort() + "/score");
		Thread.sleep(500);
		recorder.recordEnd();
		for (int i = 0; i < 50 && posted.isEmpty(); i++) Thread.sleep(100);
		byte[] snd = posted.get(0);
		assertEquals(8000, (snd[16] & 0xff) << 24 | (snd[17] & 0xff) << 16 | (snd[18] & 0xff) << 8 | (snd[19] & 0xff));
		// The score is set once the answer has come back.
		Float score = null;
		for (int i = 0; i < 50 && (score = recorder.getScore()) == null; i++) Thread.sleep(100);
		assertEquals(Float.valueOf(0.5f), score);

		// Another recorder on the page reads the choice back; forceInput overrides it; the
		// WatsonApplet's menu switches it too.
		WatsonApplet watson = show(new WatsonApplet(), "sampleRates=8000,16000", "defaultSampleRate=15000", "cookieSuffix=t",
				"streamers=Radio|http://127.0.0.1:1/radio.mkv");
		assertEquals(8000, controls(watson).getSampleRate());
		assertEquals(java.util.Arrays.asList("Radio", "* " + DEVICE + " @ 8000 Hz", DEVICE + " @ 16000 Hz"),
				openMenu(controls(watson)));
		choose(DEVICE + " @ 16000 Hz");
		assertEquals(16000, controls(watson).getSampleRate());
		assertEquals(DEVICE + " @ 16000 Hz", AppletUtil.getCookie(watson, "smmAudioRecMixer.t"));
		AudioRecorder forced = show(new AudioRecorder(), "sampleRates=8000,16000", "cookieSuffix=t", "forceInput=0");
		assertEquals(8000, controls(forced).getSampleRate());
		server.stop(0);
	}

	@Test
	public void streamersThatFailOrSendLittleEndianLeaveTheRecordingWhole() throws Exception
	{
		File www = new File(dir, "www");
		String base = TestMedia.serve(www);
		Files.copy(getClass().getResourceAsStream("tone.mkv"), new File(www, "tone.mkv").toPath());
		TestMedia.write(new File(www, "g.grxml"), "<grammar/>".getBytes("UTF-8"));
		TestMedia.write(new File(dir, "voice.wav"), TestMedia.audioFile(AudioFileFormat.Type.WAVE, 30.0));
		System.setProperty("stubs.microphone", new File(dir, "voice.wav").getPath());
		List<byte[]> posted = new ArrayList<byte[]>();
		HttpServer server = capture(posted);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		// A streamer that can't be opened, then the device: the device records.
		AudioRecorder recorder = show(new AudioRecorder(), "sampleRates=8000", "streamers=Gone|" + base + "gone.mkv",
				"forceInput=1");
		openMenu(controls(recorder));
		choose("Gone");
		Thread.sleep(500);
		openMenu(controls(recorder));
		choose(DEVICE + " @ 8000 Hz");
		Thread.sleep(500);
		recorder.recordBegin(url + "score");
		Thread.sleep(500);
		recorder.recordEnd();
		for (int i = 0; i < 50 && posted.isEmpty(); i++) Thread.sleep(100);
		assertTrue(posted.get(0).length > 24 + 4000, "recorded " + posted.get(0).length);

		// The streamer's little-endian samples go into the grammar request's WAV part as they came.
		WatsonApplet watson = show(new WatsonApplet(), "streamers=Radio|" + base + "tone.mkv", "forceInput=0");
		watson.setUrl(url + "asr");
		watson.setGrammarUrl(base + "g.grxml");
		watson.startRecording(false);
		Thread.sleep(800);
		watson.stopRecording();
		watson.getResult();
		// The device's audio comes first, until the streamer has opened: its last 40 ms are read.
		String body = new String(posted.get(1), "ISO-8859-1");
		int end = body.lastIndexOf("\r\n--");
		assertTrue(end - body.indexOf("RIFF") > 44 + 2000, body);
		double sum = 0;
		for (int i = end - 640; i < end; i += 2) {
			double v = (short) ((body.charAt(i + 1) << 8) | body.charAt(i)) / 32768.0;
			sum += v * v;
		}
		// ffmpeg's sine at its default amplitude of 1/8.
		assertEquals(0.125 / Math.sqrt(2), Math.sqrt(sum / 320), 0.01);
		server.stop(0);
	}
}
