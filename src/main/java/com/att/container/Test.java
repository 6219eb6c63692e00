/*
 * A console harness for the container streams. Run as a client, it connects to local port 12345,
 * wraps the socket output in the chosen container writer and turns typed commands into audio,
 * control, buffer-size and bytes-per-second calls. Run as a server, it accepts connections and,
 * for each one, starts two threads that share a single container reader: one prints audio as hex
 * and the other prints control messages. main must set the static type before doClient or doServer
 * runs, because both pick their stream class by switching on it.
 */
package com.att.container;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class Test {
	private static final int TYPE_OGG = 1;

	private static final int TYPE_MULTIPART = 2;

	private static final int TYPE_SIMPLE = 3;

	/**
	 * Set by main from args[1] to one of the three TYPE_ constants before either role starts.
	 */
	private static int type;

	public static void main(String[] args) {
		boolean client;

		// Exactly two arguments are required, role then format, for example "client simple".
		if (args.length != 2) {
			System.err
					.println("Usage: java com.att.container.Test (client|server) (ogg|multipart|simple)");
			return;
		}

		if (args[0].equals("client")) {
			client = true;
		} else if (args[0].equals("server")) {
			client = false;
		} else {
			System.err
					.println("Usage: java com.att.container.Test (client|server) (ogg|multipart|simple)");
			return;
		}

		if (args[1].equals("ogg")) {
			type = TYPE_OGG;
		} else if (args[1].equals("multipart")) {
			type = TYPE_MULTIPART;
		} else if (args[1].equals("simple")) {
			type = TYPE_SIMPLE;
		} else {
			System.err
					.println("Usage: java com.att.container.Test (client|server) (ogg|multipart|simple)");
			return;
		}

		if (client) {
			doClient();
		} else {
			doServer();
		}
	}

	private static void doClient() {
		Socket sock = null;
		ContainerOutputStream out = null;
		try {
			// Both roles use localhost port 12345, so the server must already be listening;
			// otherwise the constructor throws an IOException, which is caught and printed below.
			sock = new Socket("localhost", 12345);
			switch (type) {
			case TYPE_OGG:
				out = new OggOutputStream(sock.getOutputStream(), true);
				break;
			case TYPE_MULTIPART:
				out = new MimeMultipartOutputStream(sock.getOutputStream());
				break;
			case TYPE_SIMPLE:
				out = new SimpleContainerOutputStream(sock.getOutputStream());
				break;
			}

			BufferedReader in = new BufferedReader(new InputStreamReader(
					System.in));
			// Each command needs a space. "a hello" sends the bytes of "hello" as audio, "b 1500
			// chapter one" sends a control message with timestamp 1500 and text "chapter one", and
			// "bufsiz N" and "bps N" set stream parameters; anything else prints "?".
			for (;;) {
				System.out.print("test> ");
				System.out.flush();
				// readLine returns null at end of input, which ends the loop so the finally block
				// closes the stream and the socket.
				String line = in.readLine();
				if (line == null) {
					break;
				}
				line = line.trim();
				int sp = line.indexOf(' ');
				if (sp == -1) {
					System.out.println("?");
					System.out.flush();
					continue;
				}
				String cmd = line.substring(0, sp).trim();
				String args = line.substring(sp + 1).trim();
				if (cmd.equals("a")) {
					// ISO-8859-1 gives one byte per character up to 0xFF, so "ab" becomes the two
					// bytes 0x61 0x62.
					byte[] b = args.getBytes("ISO-8859-1");
					out.writeAudio(b, 0, b.length);
				} else if (cmd.equals("b")) {
					sp = args.indexOf(' ');
					if (sp == -1) {
						System.out.println("?");
						System.out.flush();
						continue;
					}
					String tsStr = args.substring(0, sp).trim();
					String text = args.substring(sp + 1).trim();

					long ts;
					try {
						// A timestamp that does not parse is sent as 0 rather than rejected, so "b
						// x hi" sends timestamp 0 with text "hi".
						ts = Long.parseLong(tsStr);
					} catch (NumberFormatException e) {
						ts = 0;
					}
					out.writeControl(ts, text);
				} else if (cmd.equals("bufsiz")) {
					int bufsiz;
					try {
						bufsiz = Integer.parseInt(args);
					} catch (NumberFormatException e) {
						System.out.println("?");
						System.out.flush();
						continue;
					}
					out.setAudioBufferSize(bufsiz);
				} else if (cmd.equals("bps")) {
					int bps;
					try {
						bps = Integer.parseInt(args);
					} catch (NumberFormatException e) {
						System.out.println("?");
						System.out.flush();
						continue;
					}
					out.setAudioBytesPerSecond(bps);
				} else {
					System.out.println("?");
					System.out.flush();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The container is closed before the socket so it can still write any buffered data
			// through the open socket.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (sock != null) {
				try {
					sock.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static void doServer() {
		ServerSocket ssock = null;
		Socket sock = null;
		ContainerInputStream in = null;
		try {
			ssock = new ServerSocket(12345);
			for (;;) {
				// Each accepted connection gets a new reader and two threads, and the loop returns
				// to accept without waiting for them.
				sock = ssock.accept();
				switch (type) {
				case TYPE_OGG:
					in = new OggInputStream(sock.getInputStream());
					break;
				case TYPE_MULTIPART:
					in = new MimeMultipartInputStream(sock.getInputStream());
					break;
				case TYPE_SIMPLE:
					in = new SimpleContainerInputStream(sock.getInputStream());
					break;
				}
				// Both threads read from the same reader, one taking audio and one taking control
				// messages; each closes that shared reader in its finally block when its loop
				// ends.
				new AudioReceiver(in).start();
				new BookmarkReceiver(in).start();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (sock != null) {
				try {
					sock.close();
				} catch (IOException e) {
				}
			}
			if (ssock != null) {
				try {
					ssock.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static class AudioReceiver extends Thread {
		ContainerInputStream in;

		public AudioReceiver(ContainerInputStream in) {
			this.in = in;
		}

		public void run() {
			try {
				// A 16-byte buffer means each printed line shows at most 16 bytes.
				byte[] buf = new byte[16];
				for (;;) {
					int n = in.readAudio(buf, 0, buf.length);
					if (n == -1) {
						break;
					}
					StringBuffer sbuf = new StringBuffer();
					for (int i = 0; i < n; i++) {
						if (sbuf.length() > 0) {
							sbuf.append(' ');
						}
						// Masking maps a signed byte into 0..255, so byte -1 becomes 255 and
						// prints as "ff".
						int c = buf[i] & 0xFF;
						sbuf.append("0123456789abcdef".charAt(c >> 4));
						sbuf.append("0123456789abcdef".charAt(c & 0xF));
					}
					// A read that returns 0 bytes prints nothing.
					if (sbuf.length() > 0) {
						System.out.println(sbuf.toString());
						System.out.flush();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	private static class BookmarkReceiver extends Thread {
		ContainerInputStream in;

		public BookmarkReceiver(ContainerInputStream in) {
			this.in = in;
		}

		public void run() {
			try {
				for (;;) {
					// A null control marks the end of control messages and ends this thread.
					ContainerInputStream.Control ctrl = in.readControl();
					if (ctrl == null) {
						break;
					}
					System.out.println("Bookmark: ts=" + ctrl.getTimestamp()
							+ " text=" + ctrl.getMessage());
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
}
