// Stand-in for the toolkit's SunBase64: Base64 text through the JDK's encoder.
package com.renmeno.util;

import java.util.Base64;

public class SunBase64
{
	/** Base64 text without line breaks. */
	public static String byteArrayToBase64(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}
}
