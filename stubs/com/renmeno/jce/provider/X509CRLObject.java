// Stand-in for the toolkit's X509CRLObject: Bouncy Castle's, keeping the CertificateList it was made from.
package com.renmeno.jce.provider;

import java.security.cert.CRLException;

import org.bouncycastle.asn1.x509.CertificateList;

public class X509CRLObject extends org.bouncycastle.jce.provider.X509CRLObject
{
	private CertificateList certificateList;

	public X509CRLObject(CertificateList certificateList) throws CRLException
	{
		super(certificateList);
		this.certificateList = certificateList;
	}

	public CertificateList getCertificateList()
	{
		return certificateList;
	}
}
