// Stand-in for the toolkit's symmetric cipher: ARIA (written here) and Bouncy Castle's SEED, with PKCS #7 padding.
package com.renmeno.tmaxssl.tcrypto;

import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Codes: 51, 52, 53 are ARIA-128, -192, -256 in ECB; 54, 55, 56 the same in CBC; 24 is SEED in CBC.
 */
public class SymmCipherImpl
{
	private boolean seed;
	private boolean cbc;
	private int keySize;

	private SymmCipherImpl(boolean seed, boolean cbc, int keySize)
	{
		this.seed = seed;
		this.cbc = cbc;
		this.keySize = keySize;
	}

	public static SymmCipherImpl getInstance(ModuleStarter module, int algorithm)
	{
		if (algorithm == 24)
		{
			return new SymmCipherImpl(true, true, 16);
		}
		if (algorithm >= 51 && algorithm <= 56)
		{
			return new SymmCipherImpl(false, algorithm >= 54, 16 + 8 * ((algorithm - 51) % 3));
		}
		throw new IllegalArgumentException("Unsupported algorithm code: " + algorithm);
	}

	public static SymmCipherImpl getInstance(ModuleStarter module, int algorithm, boolean flag)
	{
		return getInstance(module, algorithm);
	}

	/** Uses the first 16, 24 or 32 bytes of the key, as the algorithm takes, and the first 16 bytes of the IV. */
	public byte[] encrypt(byte[] key, byte[] iv, byte[] data) throws InvalidCipherTextException
	{
		return process(true, key, iv, data);
	}

	public byte[] decrypt(byte[] key, byte[] iv, byte[] data) throws InvalidCipherTextException
	{
		return process(false, key, iv, data);
	}

	private byte[] process(boolean forEncryption, byte[] key, byte[] iv, byte[] data) throws InvalidCipherTextException
	{
		BlockCipher engine = seed ? new SEEDEngine() : new ARIAEngine();
		CipherParameters params = new KeyParameter(key, 0, keySize);
		if (cbc)
		{
			engine = new CBCBlockCipher(engine);
			params = new ParametersWithIV(params, iv, 0, 16);
		}
		PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(engine);
		cipher.init(forEncryption, params);
		byte[] out = new byte[cipher.getOutputSize(data.length)];
		int len = cipher.processBytes(data, 0, data.length, out, 0);
		len += cipher.doFinal(out, len);
		return Arrays.copyOf(out, len);
	}
}
