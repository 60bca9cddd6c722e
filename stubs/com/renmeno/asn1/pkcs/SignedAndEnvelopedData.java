// Stand-in for the toolkit's PKCS #7 SignedAndEnvelopedData (RFC 2315 section 11), on Bouncy Castle's ASN.1 classes.
package com.renmeno.asn1.pkcs;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;

/**
 * SignedAndEnvelopedData ::= SEQUENCE { version, recipientInfos, digestAlgorithms, encryptedContentInfo,
 * certificates [0] IMPLICIT OPTIONAL, crls [1] IMPLICIT OPTIONAL, signerInfos }
 */
public class SignedAndEnvelopedData extends ASN1Encodable
{
	private DERInteger version = new DERInteger(1);
	private ASN1Set recipientInfos;
	private ASN1Set digestAlgorithms;
	private EncryptedContentInfo encryptedContentInfo;
	private ASN1Set certificates;
	private ASN1Set crls;
	private ASN1Set signerInfos;

	public SignedAndEnvelopedData(ASN1Set recipientInfos, ASN1Set digestAlgorithms, EncryptedContentInfo encryptedContentInfo, ASN1Set signerInfos)
	{
		this.recipientInfos = recipientInfos;
		this.digestAlgorithms = digestAlgorithms;
		this.encryptedContentInfo = encryptedContentInfo;
		this.signerInfos = signerInfos;
	}

	private SignedAndEnvelopedData(ASN1Sequence seq)
	{
		version = (DERInteger)seq.getObjectAt(0);
		recipientInfos = ASN1Set.getInstance(seq.getObjectAt(1));
		digestAlgorithms = ASN1Set.getInstance(seq.getObjectAt(2));
		encryptedContentInfo = EncryptedContentInfo.getInstance(seq.getObjectAt(3));
		int i = 4;
		for (; seq.getObjectAt(i) instanceof ASN1TaggedObject; i++)
		{
			ASN1TaggedObject tagged = (ASN1TaggedObject)seq.getObjectAt(i);
			if (tagged.getTagNo() == 0)
			{
				certificates = ASN1Set.getInstance(tagged, false);
			}
			else
			{
				crls = ASN1Set.getInstance(tagged, false);
			}
		}
		signerInfos = ASN1Set.getInstance(seq.getObjectAt(i));
	}

	public static SignedAndEnvelopedData getInstance(Object obj)
	{
		if (obj instanceof SignedAndEnvelopedData)
		{
			return (SignedAndEnvelopedData)obj;
		}
		if (obj instanceof ASN1Sequence)
		{
			return new SignedAndEnvelopedData((ASN1Sequence)obj);
		}
		throw new IllegalArgumentException("Invalid SignedAndEnvelopedData: " + obj);
	}

	public void setCertificates(ASN1Set certificates)
	{
		this.certificates = certificates;
	}

	public ASN1Set getRecipientInfo()
	{
		return recipientInfos;
	}

	public EncryptedContentInfo getEncryptedContentInfo()
	{
		return encryptedContentInfo;
	}

	public ASN1Set getCertificates()
	{
		return certificates;
	}

	public ASN1Set getSignerInfos()
	{
		return signerInfos;
	}

	public DERObject toASN1Object()
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(version);
		v.add(recipientInfos);
		v.add(digestAlgorithms);
		v.add(encryptedContentInfo);
		if (certificates != null)
		{
			v.add(new DERTaggedObject(false, 0, certificates));
		}
		if (crls != null)
		{
			v.add(new DERTaggedObject(false, 1, crls));
		}
		v.add(signerInfos);
		return new DERSequence(v);
	}
}
