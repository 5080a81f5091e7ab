package com.alvavan.util;

/** Unsigned big-endian reads and the FER2 header field packing. */
public class FER2Utility {

	public static int uint8(byte b) {
		return b & 0xff;
	}

	public static int uint16(byte[] buf, int off) {
		return (uint8(buf[off]) << 8) | uint8(buf[off + 1]);
	}

	/** The 32 bits as an int; values from 2^31 up come out negative. */
	public static int uint32(byte[] buf, int off) {
		return (uint16(buf, off) << 16) | uint16(buf, off + 2);
	}

	/**
	 * Packs value, counted in steps of increment, into bits bits: (value / increment) mod 2^bits,
	 * value taken as unsigned.
	 */
	public static int encode(int value, int bits, int increment) {
		return Integer.divideUnsigned(value, increment) & ((1 << bits) - 1);
	}
}
