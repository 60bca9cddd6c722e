// ARIA (RFC 5794), written here as a Bouncy Castle 1.45 BlockCipher for SymmCipherImpl: bcprov 1.45 has no ARIA.
package com.renmeno.tmaxssl.tcrypto;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.KeyParameter;

class ARIAEngine implements BlockCipher
{
	private static final byte[][] SB = new byte[4][256];

	private static final byte[][] C = {
		hex("517cc1b727220a94fe13abe8fa9a6ee0"),
		hex("6db14acc9e21c820ff28b1d5ef5de2b0"),
		hex("db92371d2126e9700324977504e8c90e") };

	// rows of the matrix B of S2(x) = B.x^247 + 0xE2, bit 0 the least significant
	private static final int[] B = { 0x7a, 0xbc, 0xeb, 0xb9, 0x34, 0x81, 0xba, 0xcb };

	static
	{
		for (int x = 0; x < 256; x++)
		{
			int inv = power(x, 254);
			int s1 = inv ^ rotl8(inv, 1) ^ rotl8(inv, 2) ^ rotl8(inv, 3) ^ rotl8(inv, 4) ^ 0x63;
			int p = power(x, 247);
			int s2 = 0xe2;
			for (int i = 0; i < 8; i++)
			{
				s2 ^= (Integer.bitCount(B[i] & p) & 1) << i;
			}
			SB[0][x] = (byte)s1;
			SB[1][x] = (byte)s2;
			SB[2][s1] = (byte)x;
			SB[3][s2] = (byte)x;
		}
	}

	private byte[][] roundKeys;

	public String getAlgorithmName()
	{
		return "ARIA";
	}

	public int getBlockSize()
	{
		return 16;
	}

	public void init(boolean forEncryption, CipherParameters params)
	{
		// A parameter that is not a KeyParameter fails here with ClassCastException, whereas
		// Bouncy Castle's engines throw IllegalArgumentException.
		byte[] key = ((KeyParameter)params).getKey();
		// The key length is not checked here: only 16, 24 or 32 bytes give 12, 14 or 16 rounds,
		// whereas Bouncy Castle's ARIAEngine rejects any other length.
		int rounds = 12 + (key.length - 16) / 4;
		int k = (key.length - 16) / 8;
		byte[] kl = new byte[16];
		byte[] kr = new byte[16];
		System.arraycopy(key, 0, kl, 0, 16);
		System.arraycopy(key, 16, kr, 0, key.length - 16);

		byte[][] w = new byte[4][];
		w[0] = kl;
		w[1] = xor(round(w[0], C[k], true), kr);
		w[2] = xor(round(w[1], C[(k + 1) % 3], false), w[0]);
		w[3] = xor(round(w[2], C[(k + 2) % 3], true), w[1]);

		byte[][] ek = new byte[rounds + 1][];
		int[] shifts = { 19, 31, 128 - 61, 128 - 31, 128 - 19 };
		for (int i = 0; i <= rounds; i++)
		{
			ek[i] = xor(w[i % 4], rotr(w[(i + 1) % 4], shifts[i / 4]));
		}

		if (forEncryption)
		{
			roundKeys = ek;
		}
		else
		{
			roundKeys = new byte[rounds + 1][];
			roundKeys[0] = ek[rounds];
			for (int i = 1; i < rounds; i++)
			{
				roundKeys[i] = diffuse(ek[rounds - i]);
			}
			roundKeys[rounds] = ek[0];
		}
	}

	public int processBlock(byte[] in, int inOff, byte[] out, int outOff)
	{
		byte[] p = new byte[16];
		// Unlike Bouncy Castle's engines, nothing is checked: before init this fails with
		// NullPointerException, and a short buffer fails with IndexOutOfBoundsException, not
		// IllegalStateException or DataLengthException.
		System.arraycopy(in, inOff, p, 0, 16);
		int rounds = roundKeys.length - 1;
		for (int i = 0; i < rounds - 1; i++)
		{
			p = round(p, roundKeys[i], i % 2 == 0);
		}
		p = xor(substitute(xor(p, roundKeys[rounds - 1]), false), roundKeys[rounds]);
		System.arraycopy(p, 0, out, outOff, 16);
		return 16;
	}

	public void reset()
	{
	}

	// FO (odd) or FE (even) round function
	private static byte[] round(byte[] d, byte[] rk, boolean odd)
	{
		return diffuse(substitute(xor(d, rk), odd));
	}

	// SL1 (odd) takes SB1, SB2, SB3, SB4 in turn; SL2 takes SB3, SB4, SB1, SB2
	private static byte[] substitute(byte[] x, boolean odd)
	{
		byte[] y = new byte[16];
		for (int i = 0; i < 16; i++)
		{
			y[i] = SB[(i + (odd ? 0 : 2)) % 4][x[i] & 0xff];
		}
		return y;
	}

	// the diffusion layer A; each output byte is the XOR of seven input bytes
	private static final int[] A = {
		0x6358, 0x93a4, 0x9c52, 0x6ca1, 0xc925, 0xc61a, 0x3685, 0x394a,
		0xa493, 0x5863, 0xa16c, 0x529c, 0x1ac6, 0x25c9, 0x4a39, 0x8536 };

	private static byte[] diffuse(byte[] x)
	{
		byte[] y = new byte[16];
		for (int i = 0; i < 16; i++)
		{
			for (int j = 0; j < 16; j++)
			{
				if ((A[i] >>> j & 1) != 0)
				{
					y[i] ^= x[j];
				}
			}
		}
		return y;
	}

	private static byte[] xor(byte[] a, byte[] b)
	{
		byte[] y = new byte[16];
		for (int i = 0; i < 16; i++)
		{
			y[i] = (byte)(a[i] ^ b[i]);
		}
		return y;
	}

	// 128-bit rotation to the right by n bits
	private static byte[] rotr(byte[] x, int n)
	{
		int q = n / 8;
		int r = n % 8;
		byte[] y = new byte[16];
		for (int i = 0; i < 16; i++)
		{
			y[i] = (byte)((x[(i - q + 16) % 16] & 0xff) >>> r | x[(i - q + 15) % 16] << (8 - r));
		}
		return y;
	}

	private static int rotl8(int x, int n)
	{
		return (x << n | x >>> (8 - n)) & 0xff;
	}

	// x^e in GF(2^8) modulo x^8 + x^4 + x^3 + x + 1
	private static int power(int x, int e)
	{
		int result = 1;
		for (; e > 0; e >>= 1)
		{
			if ((e & 1) != 0)
			{
				result = multiply(result, x);
			}
			x = multiply(x, x);
		}
		return result;
	}

	private static int multiply(int a, int b)
	{
		int p = 0;
		for (; b != 0; b >>= 1)
		{
			if ((b & 1) != 0)
			{
				p ^= a;
			}
			a <<= 1;
			if ((a & 0x100) != 0)
			{
				a ^= 0x11b;
			}
		}
		return p;
	}

	private static byte[] hex(String s)
	{
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
		{
			b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
