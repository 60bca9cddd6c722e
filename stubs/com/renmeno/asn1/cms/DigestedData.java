// Stand-in for the toolkit's CMS DigestedData (RFC 5652 section 7), on Bouncy Castle's ASN.1 classes.
package com.renmeno.asn1.cms;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * DigestedData ::= SEQUENCE { version, digestAlgorithm, encapContentInfo, digest }
 */
public class DigestedData extends ASN1Encodable
{
	private DERInteger version;
	private AlgorithmIdentifier digestAlgorithm;
	private ContentInfo encapContentInfo;
	private ASN1OctetString digest;

	public DigestedData(AlgorithmIdentifier digestAlgorithm, ContentInfo encapContentInfo, ASN1OctetString digest)
	{
		// version 0 for id-data content, else 2
		this.version = new DERInteger(CMSObjectIdentifiers.data.equals(encapContentInfo.getContentType()) ? 0 : 2);
		this.digestAlgorithm = digestAlgorithm;
		this.encapContentInfo = encapContentInfo;
		this.digest = digest;
	}

	private DigestedData(ASN1Sequence seq)
	{
		this.version = (DERInteger)seq.getObjectAt(0);
		this.digestAlgorithm = AlgorithmIdentifier.getInstance(seq.getObjectAt(1));
		this.encapContentInfo = ContentInfo.getInstance(seq.getObjectAt(2));
		this.digest = ASN1OctetString.getInstance(seq.getObjectAt(3));
	}

	public static DigestedData getInstance(Object obj)
	{
		if (obj instanceof DigestedData)
		{
			return (DigestedData)obj;
		}
		if (obj instanceof ASN1Sequence)
		{
			return new DigestedData((ASN1Sequence)obj);
		}
		throw new IllegalArgumentException("Invalid DigestedData: " + obj);
	}

	public AlgorithmIdentifier getDigestAlgorithm()
	{
		return digestAlgorithm;
	}

	public ASN1OctetString getDigest()
	{
		return digest;
	}

	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(version);
		v.add(digestAlgorithm);
		v.add(encapContentInfo);
		v.add(digest);
		return new DERSequence(v);
	}
}
