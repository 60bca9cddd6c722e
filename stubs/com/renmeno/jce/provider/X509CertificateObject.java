// Stand-in for the toolkit's X509CertificateObject: hands every call on to Bouncy Castle's and keeps the structure.
package com.renmeno.jce.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import org.bouncycastle.asn1.x509.X509CertificateStructure;

public class X509CertificateObject extends X509Certificate
{
	private X509CertificateStructure structure;
	private X509Certificate cert;

	/**
	 * Throws no checked exception: SMIMEUtil calls it in methods that declare none.
	 */
	public X509CertificateObject(X509CertificateStructure structure)
	{
		this.structure = structure;
		try
		{
			this.cert = new org.bouncycastle.jce.provider.X509CertificateObject(structure);
		}
		catch (CertificateParsingException ex)
		{
			throw new IllegalArgumentException(ex);
		}
	}

	public X509CertificateStructure getX509CertificateStructure()
	{
		return structure;
	}

	public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException
	{
		cert.checkValidity();
	}

	public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException
	{
		cert.checkValidity(date);
	}

	public int getVersion()
	{
		return cert.getVersion();
	}

	public BigInteger getSerialNumber()
	{
		return cert.getSerialNumber();
	}

	public Principal getIssuerDN()
	{
		return cert.getIssuerDN();
	}

	public Principal getSubjectDN()
	{
		return cert.getSubjectDN();
	}

	public Date getNotBefore()
	{
		return cert.getNotBefore();
	}

	public Date getNotAfter()
	{
		return cert.getNotAfter();
	}

	public byte[] getTBSCertificate() throws CertificateEncodingException
	{
		return cert.getTBSCertificate();
	}

	public byte[] getSignature()
	{
		return cert.getSignature();
	}

	public String getSigAlgName()
	{
		return cert.getSigAlgName();
	}

	public String getSigAlgOID()
	{
		return cert.getSigAlgOID();
	}

	public byte[] getSigAlgParams()
	{
		return cert.getSigAlgParams();
	}

	public boolean[] getIssuerUniqueID()
	{
		return cert.getIssuerUniqueID();
	}

	public boolean[] getSubjectUniqueID()
	{
		return cert.getSubjectUniqueID();
	}

	public boolean[] getKeyUsage()
	{
		return cert.getKeyUsage();
	}

	public int getBasicConstraints()
	{
		return cert.getBasicConstraints();
	}

	public byte[] getEncoded() throws CertificateEncodingException
	{
		return cert.getEncoded();
	}

	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException
	{
		cert.verify(key);
	}

	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException
	{
		cert.verify(key, sigProvider);
	}

	public String toString()
	{
		return cert.toString();
	}

	public PublicKey getPublicKey()
	{
		return cert.getPublicKey();
	}

	public boolean hasUnsupportedCriticalExtension()
	{
		return cert.hasUnsupportedCriticalExtension();
	}

	public Set<String> getCriticalExtensionOIDs()
	{
		return cert.getCriticalExtensionOIDs();
	}

	public Set<String> getNonCriticalExtensionOIDs()
	{
		return cert.getNonCriticalExtensionOIDs();
	}

	public byte[] getExtensionValue(String oid)
	{
		return cert.getExtensionValue(oid);
	}
}
