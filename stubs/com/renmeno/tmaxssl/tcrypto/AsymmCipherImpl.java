// Stand-in for the toolkit's asymmetric cipher: RSA PKCS #1 v1.5 through the JDK, signatures over HAS-160 (written here).
package com.renmeno.tmaxssl.tcrypto;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

public class AsymmCipherImpl
{
	private static final DERObjectIdentifier HAS160 = new DERObjectIdentifier("1.2.410.200004.1.2");

	public static AsymmCipherImpl getInstance(ModuleStarter module, int algorithm)
	{
		return new AsymmCipherImpl();
	}

	public byte[] encryptWithRSA(PublicKey key, byte[] data) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(data);
	}

	public byte[] decryptWithRSA(PrivateKey key, byte[] data) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		return cipher.doFinal(data);
	}

	public byte[] signWithRSA_HAS160(PrivateKey key, byte[] data) throws GeneralSecurityException
	{
		Signature signature = Signature.getInstance("NONEwithRSA");
		signature.initSign(key);
		signature.update(digestInfo(data));
		return signature.sign();
	}

	public boolean verifyWithRSA_HAS160(PublicKey key, byte[] data, byte[] sig) throws GeneralSecurityException
	{
		Signature signature = Signature.getInstance("NONEwithRSA");
		signature.initVerify(key);
		signature.update(digestInfo(data));
		return signature.verify(sig);
	}

	private static byte[] digestInfo(byte[] data)
	{
		return new DigestInfo(new AlgorithmIdentifier(HAS160, DERNull.INSTANCE), HAS160Digest.digest(data)).getDEREncoded();
	}
}
