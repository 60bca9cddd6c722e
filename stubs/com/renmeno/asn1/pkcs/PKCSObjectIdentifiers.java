// Stand-in for the toolkit's PKCS object identifiers: Bouncy Castle's, plus the two names the library uses.
package com.renmeno.asn1.pkcs;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.kisa.KISAObjectIdentifiers;

public interface PKCSObjectIdentifiers extends org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
{
	/** 1.2.410.200004.1.4 */
	DERObjectIdentifier SEEDCBC = KISAObjectIdentifiers.id_seedCBC;
	/** 1.2.840.113549.2.7 */
	DERObjectIdentifier hmacsha1 = id_hmacWithSHA1;
}
