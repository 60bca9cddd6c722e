// Stand-in for the toolkit's JCE provider: a provider named "Tmax" carrying Bouncy Castle's algorithms.
package com.renmeno.jce.provider;

import java.io.InputStream;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.JDKX509CertificateFactory;

public class TmaxProvider extends Provider
{
	public TmaxProvider()
	{
		super("Tmax", "1.0", "Bouncy Castle algorithms under the name Tmax");
		// BouncyCastleProvider is final, so its entries are copied in
		putAll(new BouncyCastleProvider());
		put("CertificateFactory.X.509", X509CertificateFactory.class.getName());
	}

	/**
	 * Answers com.renmeno X509CertificateObject, which callers cast to.
	 */
	public static class X509CertificateFactory extends JDKX509CertificateFactory
	{
		public Certificate engineGenerateCertificate(InputStream in) throws CertificateException
		{
			Certificate cert = super.engineGenerateCertificate(in);
			if (cert == null)
			{
				return null;
			}
			try
			{
				return new X509CertificateObject(X509CertificateStructure.getInstance(ASN1Object.fromByteArray(cert.getEncoded())));
			}
			catch (Exception ex)
			{
				throw new CertificateException(ex);
			}
		}
	}
}
