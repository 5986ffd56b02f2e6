/*
 * Pads an unsigned integer to fixed-length big-endian bytes; for example, 0x01FF with len 4 gives
 * 00 00 01 FF.
 */
package com.zenvora.aadtcert.certutil;

import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;

public class Util {

	/**
	 * 无符号大端字节，左补零到 len 字节
	 */
	public static byte[] toFixedLenByteArrayEcc(BigInteger n, int len) {
		return BigIntegers.asUnsignedByteArray(len, n);
	}
}
