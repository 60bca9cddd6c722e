// Stand-in for the toolkit's KoreanKeySpecUtil: opens a DER PKCS #8 EncryptedPrivateKeyInfo through the JDK.
package com.renmeno.util.key;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class KoreanKeySpecUtil
{
	private EncryptedPrivateKeyInfo info;

	public void decryptInit(InputStream in) throws IOException
	{
		info = new EncryptedPrivateKeyInfo(in.readAllBytes());
	}

	/**
	 * Decrypts through the PBE algorithm the file names; null when the password does not open it.
	 */
	public PKCS8EncodedKeySpec decryptFinal(char[] password)
	{
		try
		{
			String alg = info.getAlgName();
			Cipher cipher = Cipher.getInstance(alg);
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(alg).generateSecret(new PBEKeySpec(password)), info.getAlgParameters());
			return info.getKeySpec(cipher);
		}
		catch (GeneralSecurityException ex)
		{
			return null;
		}
	}
}
