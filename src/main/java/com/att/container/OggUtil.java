package com.att.container;

/**
 * The Ogg page checksum: CRC-32 with polynomial 0x04c11db7, initial value 0, no bit reflection
 * and no final XOR, taken over the whole page with its checksum field zero.
 */
public class OggUtil
{
	private static final int[] crcTable = new int[256];

	static {
		for (int i = 0; i < 256; i++) {
			int r = i << 24;
			for (int j = 0; j < 8; j++) {
				r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04c11db7 : r << 1;
			}
			crcTable[i] = r;
		}
	}

	private OggUtil()
	{
	}

	public static int crc(byte[] data)
	{
		return crc(data, 0, data.length);
	}

	public static int crc(byte[] data, int offset, int length)
	{
		int crc = 0;
		for (int i = offset; i < offset + length; i++) {
			crc = (crc << 8) ^ crcTable[((crc >>> 24) ^ data[i]) & 0xFF];
		}
		return crc;
	}
}
