package com.att.speechmashups.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AudioRecorder and WatsonApplet in the stand-in page host, recording from the stand-in
 * microphone (a tone) or from a streamer, against the stand-in server.
 */
public class RecorderAppletsTest
{
	@TempDir
	File dir;

	String base;

	void serve() throws Exception
	{
		File www = new File(dir, "www");
		base = TestMedia.serve(www);
		Files.copy(getClass().getResourceAsStream("tone.mkv"), new File(www, "tone.mkv").toPath());
		TestMedia.write(new File(www, "g.grxml"), "<grammar/>".getBytes("UTF-8"));
		TestMedia.write(new File(dir, "voice.wav"), TestMedia.audioFile(AudioFileFormat.Type.WAVE, 10.0));
	}

	/** The tone's RMS level: amplitude 8000 of 32768, over the square root of 2. */
	static final double TONE_LEVEL = 8000 / 32768.0 / Math.sqrt(2);

	static double number(String line, String prefix)
	{
		assertTrue(line.startsWith(prefix), line);
		return Double.parseDouble(line.substring(prefix.length()).replace(")", ""));
	}

	@Test
	public void audioRecorderPostsTheRecordingAndGetsItsScore() throws Exception
	{
		serve();
		Page page = new Page(dir, "AudioRecorder");
		page.call("recordBegin " + base + "score");
		Thread.sleep(1000);
		page.call("recordEnd");
		assertEquals(TONE_LEVEL, number(page.next("setScoreCallback(", 5000), "setScoreCallback("), 0.01);
		page.call("getScore");
		assertEquals(TONE_LEVEL, number(page.next("getScore = ", 1000), "getScore = "), 0.01);
		page.call("getScore");
		assertEquals("getScore = null", page.next("getScore = ", 1000));

		// A rate of its own, and an error answer shown in a dialog.
		page.call("recordBegin " + base + "score 16000");
		Thread.sleep(500);
		page.call("recordEnd");
		page.next("setScoreCallback(", 5000);
		String log = new String(Files.readAllBytes(Paths.get(dir.getPath(), "AudioRecorder.log")), "UTF-8");
		assertTrue(log.contains("Opening new input line: Stand-in sound device sr=16000"), log);
		page.call("recordBegin " + base + "nowhere");
		Thread.sleep(300);
		page.call("recordEnd");
		page.expect("dialog: Error: Not Found", 5000);
		page.process.destroyForcibly();
	}

	@Test
	public void streamerIsRecordedInPlaceOfTheDevice() throws Exception
	{
		serve();
		// The microphone has no file here, so it records silence.
		new File(dir, "voice.wav").delete();
		String streamer = "streamers=Radio|" + base + "tone.mkv";
		Page page = new Page(dir, "AudioRecorder", streamer, "forceInput=0");
		Thread.sleep(500);
		page.call("recordBegin " + base + "score");
		Thread.sleep(500);
		page.call("recordEnd");
		// ffmpeg's sine at its default amplitude of 1/8.
		assertEquals(0.125 / Math.sqrt(2), number(page.next("setScoreCallback(", 5000), "setScoreCallback("), 0.01);
		page.close();

		page = new Page(dir, "WatsonApplet", streamer, "forceInput=0", "sendRawMatroska=true");
		page.call("setUrl " + base + "asr");
		page.call("startRecording false");
		Thread.sleep(1500);
		page.call("stopRecording");
		page.call("getResult");
		JSONObject result = new JSONObject(page.next("getResult = ", 5000).substring(12));
		assertEquals("audio/x-matroska", result.getString("contentType"));
		// The server sends the file in real time, from when the input opened at init: the recording
		// gets what came while it lasted, most of the file.
		long bytes = result.getLong("bytes");
		assertTrue(bytes > 8000 && bytes <= new File(dir, "www/tone.mkv").length(), result.toString());
		page.close();
	}

	@Test
	public void matroskaTrackIsReadWholeWhereSkipsFallShort() throws Exception
	{
		byte[] mkv = TestMedia.readAll(getClass().getResourceAsStream("tone.mkv"));
		// A network stream may skip only what has arrived: here a byte at a time.
		InputStream slow = new FilterInputStream(new ByteArrayInputStream(mkv)) {
			public long skip(long n) throws IOException {
				return super.skip(Math.min(n, 1));
			}
		};
		AudioInputStream ais = MatroskaAudioInputStream.create(slow);
		assertEquals(8000, ais.getFormat().getSampleRate());
		// One second of samples, then the end of the stream.
		assertEquals(16000, TestMedia.readAll(ais).length);
	}

	@Test
	public void watsonAppletStreamsRecognitionRequests() throws Exception
	{
		serve();
		Page page = new Page(dir, "WatsonApplet");
		page.call("setUrl " + base + "asr");
		page.call("addHeader X-App demo");
		page.call("startRecording true");
		// The second counts from the call's return: a new process may still be starting.
		page.expect("startRecording: done", 10000);
		Thread.sleep(1000);
		page.call("stopRecording");
		String callback = page.next("watsonCallback(", 5000);
		String session = callback.substring(callback.lastIndexOf(", ") + 2, callback.length() - 1);
		JSONObject result = new JSONObject(callback.substring(15, callback.lastIndexOf(", ")));
		assertEquals("audio/basic", result.getString("contentType"));
		assertEquals(8000, result.getInt("sampleRate"));
		assertTrue(result.getInt("samples") > 2000, result.toString());
		assertEquals("demo", result.getString("X-app"));
		assertTrue(result.getString("User-agent").startsWith("Mozilla/5.0"), result.toString());
		assertEquals(session, result.getString("session"));

		// A new recording while the last one's answer is still on its way records on.
		page.call("startRecording true");
		Thread.sleep(300);
		page.call("startRecording true");
		page.expect("startRecording: done", 10000);
		Thread.sleep(1000);
		page.call("stopRecording");
		callback = page.next("watsonCallback(", 5000);
		result = new JSONObject(callback.substring(15, callback.lastIndexOf(", ")));
		assertTrue(result.getInt("samples") > 6000, result.toString());

		// Synchronous, with a grammar, through a proxy: the host name is reached only through it.
		page.call("setProxy " + base);
		page.call("setUrl http://speech.invalid/asr");
		page.call("setGrammarUrl http://speech.invalid/g.grxml");
		page.call("startRecording false");
		Thread.sleep(500);
		page.call("stopRecording");
		page.call("getResult");
		result = new JSONObject(page.next("getResult = ", 5000).substring(12));
		assertTrue(result.getString("contentType").startsWith("multipart/x-srgs-audio"), result.toString());
		assertEquals(10, result.getInt("grammarBytes"));
		assertTrue(result.getInt("audioBytes") > 44 + 2000, result.toString());
		page.call("getSession");
		assertEquals("getSession = " + session, page.next("getSession = ", 1000));

		// A new session after invalidateSession; no url gives the error's stack trace.
		page.call("invalidateSession");
		page.call("setProxy null");
		page.call("setGrammarUrl null");
		page.call("setUrl " + base + "asr");
		page.call("startRecording");
		Thread.sleep(300);
		page.call("stopRecording");
		callback = page.next("watsonCallback(", 5000);
		assertNotEquals(session, callback.substring(callback.lastIndexOf(", ") + 2, callback.length() - 1));
		page.call("setUrl null");
		page.call("startRecording true");
		assertTrue(page.next("watsonCallback(", 5000).startsWith("watsonCallback(java.io.IOException: url must not be null"));
		page.close();
	}
}
