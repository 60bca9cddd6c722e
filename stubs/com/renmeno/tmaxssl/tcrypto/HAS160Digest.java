// HAS-160 (TTAS.KO-12.0011/R2), written here for AsymmCipherImpl: no served package has it.
package com.renmeno.tmaxssl.tcrypto;

final class HAS160Digest
{
	private static final int[] S1 = { 5, 11, 7, 15, 6, 13, 8, 14, 7, 12, 9, 11, 8, 15, 6, 12, 9, 14, 5, 13 };
	private static final int[] S2 = { 10, 17, 25, 30 };
	private static final int[] K = { 0, 0x5A827999, 0x6ED9EBA1, 0x8F1BBCDC };

	// message word order of each round; 16 to 19 are the words each round derives
	private static final int[][] ORDER = {
		{ 18, 0, 1, 2, 3, 19, 4, 5, 6, 7, 16, 8, 9, 10, 11, 17, 12, 13, 14, 15 },
		{ 18, 3, 6, 9, 12, 19, 15, 2, 5, 8, 16, 11, 14, 1, 4, 17, 7, 10, 13, 0 },
		{ 18, 12, 5, 14, 7, 19, 0, 9, 2, 11, 16, 4, 13, 6, 15, 17, 8, 1, 10, 3 },
		{ 18, 7, 2, 13, 8, 19, 3, 14, 9, 4, 16, 15, 10, 5, 0, 17, 11, 6, 1, 12 } };

	// the four message words XORed into each of X[16] to X[19], per round
	private static final int[][] EXTRA = {
		{ 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 },
		{ 3, 6, 9, 12, 15, 2, 5, 8, 11, 14, 1, 4, 7, 10, 13, 0 },
		{ 12, 5, 14, 7, 0, 9, 2, 11, 4, 13, 6, 15, 8, 1, 10, 3 },
		{ 7, 2, 13, 8, 3, 14, 9, 4, 15, 10, 5, 0, 11, 6, 1, 12 } };

	private HAS160Digest()
	{
	}

	static byte[] digest(byte[] data)
	{
		// padding as MD5: 0x80, zeros, then the bit length, little-endian
		int blocks = (data.length + 8) / 64 + 1;
		byte[] msg = new byte[blocks * 64];
		System.arraycopy(data, 0, msg, 0, data.length);
		msg[data.length] = (byte)0x80;
		long bits = (long)data.length * 8;
		for (int i = 0; i < 8; i++)
		{
			msg[msg.length - 8 + i] = (byte)(bits >>> (8 * i));
		}

		int[] h = { 0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0 };
		int[] x = new int[20];
		for (int block = 0; block < blocks; block++)
		{
			for (int i = 0; i < 16; i++)
			{
				int off = block * 64 + i * 4;
				x[i] = (msg[off] & 0xff) | (msg[off + 1] & 0xff) << 8 | (msg[off + 2] & 0xff) << 16 | (msg[off + 3] & 0xff) << 24;
			}
			int a = h[0], b = h[1], c = h[2], d = h[3], e = h[4];
			for (int round = 0; round < 4; round++)
			{
				for (int i = 0; i < 4; i++)
				{
					int[] w = EXTRA[round];
					x[16 + i] = x[w[4 * i]] ^ x[w[4 * i + 1]] ^ x[w[4 * i + 2]] ^ x[w[4 * i + 3]];
				}
				for (int step = 0; step < 20; step++)
				{
					int f;
					if (round == 0)
					{
						f = (b & c) | (~b & d);
					}
					else if (round == 2)
					{
						f = c ^ (b | ~d);
					}
					else
					{
						f = b ^ c ^ d;
					}
					int t = Integer.rotateLeft(a, S1[step]) + f + e + x[ORDER[round][step]] + K[round];
					e = d;
					d = c;
					c = Integer.rotateLeft(b, S2[round]);
					b = a;
					a = t;
				}
			}
			h[0] += a;
			h[1] += b;
			h[2] += c;
			h[3] += d;
			h[4] += e;
		}

		byte[] out = new byte[20];
		for (int i = 0; i < 20; i++)
		{
			out[i] = (byte)(h[i / 4] >>> (8 * (i % 4)));
		}
		return out;
	}
}
