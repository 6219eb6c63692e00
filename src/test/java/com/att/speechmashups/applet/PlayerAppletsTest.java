/*
 * Runs AudioPlayer and AudioPlayer2 in a separate process through Page and drives them with play,
 * pause, resume, stop, setVolume and related calls. Each test checks the callbacks the page prints
 * back and how the speaker file grows over time. TestMedia.serve provides the media over HTTP from
 * a temporary directory, and timings are checked with assertNear, within 200 ms. One test checks
 * MarkableInputStream directly, and another uses a bare ServerSocket to see the cookie in the
 * applet's request.
 */
package com.att.speechmashups.applet;

import static com.att.speechmashups.applet.Page.assertNear;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AudioPlayer and AudioPlayer2 in the stand-in page host, called as page script calls them,
 * against the stand-in server and sound device.
 */
public class PlayerAppletsTest
{
	@TempDir
	File dir;

	@Test
	public void audioPlayerPlaysAndStopsItsClip() throws Exception
	{
		String base = TestMedia.serve(new File(dir, "www"));
		Page page = new Page(dir, "AudioPlayer");
		page.call("play " + base + "tone.au");
		Thread.sleep(2000);
		// After two seconds the whole tone.au clip should be in the speaker file: 16000 bytes,
		// give or take 400.
		assertEquals(16000, page.speaker.length(), 400);

		page.call("play " + base + "tone.wav");
		Thread.sleep(700);
		page.call("stop");
		Thread.sleep(300);
		long stoppedAt = page.speaker.length();
		Thread.sleep(700);
		assertEquals(stoppedAt, page.speaker.length());
		// Above 16000 and below 32000: the first clip's bytes plus part of the second, cut short
		// by stop.
		assertTrue(stoppedAt > 16000 && stoppedAt < 32000, "played " + stoppedAt);
		page.close();
	}

	@Test
	public void audioPlayer2CallsBackAtEachBookmark() throws Exception
	{
		String base = TestMedia.serve(new File(dir, "www"));
		Page page = new Page(dir, "AudioPlayer2", base + "index.html");

		page.call("play " + base + "marks.ams");
		long began = page.expect("playbackBeganCallback(null)", 5000);
		// Times are measured from the arrival of playbackBegan: bookmarks at 200 ms and 600 ms,
		// and the end at 1000 ms.
		assertNear(200, page.expect("bookmarkCallback(one, null)", 1000) - began);
		assertNear(600, page.expect("bookmarkCallback(two, null)", 1000) - began);
		assertNear(1000, page.expect("playbackEndedCallback(null)", 1000) - began);

		// A relative url, against the page's address; paused at 300 ms for 700 ms.
		page.call("play marks.ogg c1");
		began = page.expect("playbackBeganCallback(c1)", 5000);
		page.expect("bookmarkCallback(one, c1)", 1000);
		Thread.sleep(100);
		page.call("pause");
		Thread.sleep(200);
		// The size taken 200 ms after pause must not change over the next 500 ms, so nothing is
		// written while paused.
		long size = page.speaker.length();
		Thread.sleep(500);
		assertEquals(size, page.speaker.length());
		page.call("resume");
		// Bookmark two sits 600 ms into the audio, and the pause lasted about 700 ms, so it
		// arrives near 600 + 700 = 1300 ms.
		assertNear(1300, page.expect("bookmarkCallback(two, c1)", 2000) - began);
		page.expect("playbackEndedCallback(c1)", 1000);

		// stop() ends the playback before its second bookmark.
		page.call("play " + base + "marks.mime c2");
		began = page.expect("playbackBeganCallback(c2)", 5000);
		assertNear(200, page.expect("bookmarkCallback(one, c2)", 1000) - began);
		page.call("stop");
		// The end comes near 300 ms, well before bookmark two's 600 ms.
		assertNear(300, page.expect("playbackEndedCallback(c2)", 1000) - began);
		Thread.sleep(500);
		page.call("play " + base + "missing.ams c3");
		// A missing file yields playbackFailed for that call's id.
		page.expect("playbackFailedCallback(c3)", 5000);
		page.close();
	}

	@Test
	public void markableStreamResetBeforeAnyByteReadsOn() throws Exception
	{
		// As an audio file reader probes an empty response: mark, find its end, reset.
		MarkableInputStream in = new MarkableInputStream(new ByteArrayInputStream(new byte[0]));
		// Marking before any read and then resetting must leave the empty stream at its start, so
		// the second read again gives -1.
		in.mark(16);
		assertEquals(-1, in.read());
		in.reset();
		assertEquals(-1, in.read());
	}

	@Test
	public void audioPlayer2PostsTextAtTheSetVolume() throws Exception
	{
		String base = TestMedia.serve(new File(dir, "www"));
		Page page = new Page(dir, "AudioPlayer2", base + "index.html");
		// The applet keeps one pending call, so each waits for the one before.
		page.call("setVolume 0.5");
		page.expect("setVolume: done", 1000);
		Thread.sleep(200);
		page.call("setAudioTimeout 2");
		page.expect("setAudioTimeout: done", 1000);
		Thread.sleep(200);
		page.call("playWithPOST /tts \"Hello there\" c1");
		page.expect("playbackBeganCallback(c1)", 10000);
		page.expect("playbackEndedCallback(c1)", 10000);
		page.close();

		// espeak-ng's 16-bit little-endian speech at 25 * log10(0.5) = -7.5 dB: no sample beyond
		// 0.42 of full scale, and some beyond a tenth of it.
		byte[] played = Files.readAllBytes(page.speaker.toPath());
		assertTrue(played.length > 10000, "played " + played.length);
		int peak = 0;
		// The high byte is shifted up and the low byte masked to 0 to 255, and the cast to short
		// restores the sign of each 16-bit sample.
		for (int i = 0; i + 1 < played.length; i += 2) {
			peak = Math.max(peak, Math.abs((short) ((played[i + 1] << 8) | (played[i] & 0xff))));
		}
		// 3277 is a tenth of 32768, and 0.43 * 32768 is about 14090, a little above the 0.42
		// bound.
		assertTrue(peak > 3277 && peak < 0.43 * 32768, "peak " + peak);
	}

	@Test
	public void audioPlayer2SendsTheSessionCookie() throws Exception
	{
		ServerSocket server = new ServerSocket(0);
		String base = "http://127.0.0.1:" + server.getLocalPort();
		// The cookie string and a page address on this bare server go to the page, so the applet's
		// first request arrives here.
		Page page = new Page(dir, "AudioPlayer2", "JSESSIONID=abc123", base + "/pages/index.html");
		page.call("play /audio/x.ams c1");
		server.setSoTimeout(10000);
		Socket s = server.accept();
		BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
		assertEquals("GET /audio/x.ams HTTP/1.1", request.readLine());
		boolean cookie = false;
		// Headers are read up to the blank line, and the whole Cookie line is compared ignoring
		// case.
		for (String h; (h = request.readLine()) != null && h.length() > 0; ) {
			cookie |= h.equalsIgnoreCase("Cookie: JSESSIONID=abc123");
		}
		assertTrue(cookie, "no JSESSIONID cookie");
		// A 404 with an empty body makes the playback fail.
		s.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes("ISO-8859-1"));
		s.getOutputStream().flush();
		page.expect("playbackFailedCallback(c1)", 5000);
		s.close();
		server.close();
		page.close();
	}
}
