// Stand-in for the outside Base64 encoder, which can't be had here: only the member called,
// handing on to commons-codec.
package com.zalnoren.util.encode;

public class Base64 {

	/**
	 * Encodes data as Base64.
	 * 
	 * @param data
	 *            bytes to encode
	 * @param lineLength
	 *            characters per line; 0 or less gives no line breaks
	 * @return the encoded bytes
	 */
	public static byte[] encode(byte[] data, int lineLength) {
		return new org.apache.commons.codec.binary.Base64(lineLength).encode(data);
	}
}
