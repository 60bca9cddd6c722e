// Stand-in for the toolkit's Util: DER encoding and decoding through Bouncy Castle.
package com.renmeno.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DEREncodable;

public class Util
{
	/** DER bytes of the object. */
	public static byte[] toBytes(DEREncodable en)
	{
		return en.getDERObject().getDEREncoded();
	}

	/** The first object read from the bytes. */
	public static DEREncodable toDEREncodable(byte[] source) throws IOException
	{
		return ASN1Object.fromByteArray(source);
	}
}
