/*
 * Runs the demo programs MIMEv2Test2, Test1 and Test2_Decode in-process, then checks what they
 * print or what they write to the working directory, opening the written files with SMIMEv3 and
 * SMIMEv2 and Fixture's recipient key. It also round-trips a RecipientInfo through its encoding.
 */
package test;

import static com.renmeno.smime.Fixture.*;
import static org.junit.Assert.*;

import com.renmeno.asn1.pkcs.SignedAndEnvelopedData;
import com.renmeno.smime.SMIMEv2;
import com.renmeno.smime.SMIMEv3;
import com.renmeno.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.junit.Test;

public class ProgramsTest {
	@Test
	public void mimeV2Test2PrintsTheOpenedMessage() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures the program's output in UTF-8 and decodes it in UTF-8, so the non-ASCII label
		// matches; restoring the stream in finally keeps a failure from leaving System.out
		// redirected.
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			MIMEv2Test2.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(StandardCharsets.UTF_8).contains("복호화 결과 : " + TEXT));
	}

	@Test
	public void test1WritesASignedFileThatDecodesAndVerifies() throws Exception {
		File file = new File("test_new2_pkcs7_signed.der");
		File enveloped = new File("test_new_pkcs7_signed_enveloped_seedcbc.der");
		// Deleting the files first ensures that decode reads files the programs have just written.
		file.delete();
		enveloped.delete();
		Test1.main(new String[0]);
		// This call writes the signed-and-enveloped file.
		Test1.testV2_SignedAndEnveloped();
		try {
			SignedData signedData = (SignedData) Test2_Decode.decode(file.getPath());
			assertEquals(TEXT, text(new SMIMEv3().unSigned(signedData, null)));
			SignedAndEnvelopedData message = (SignedAndEnvelopedData) Test2_Decode.decode(enveloped.getPath());
			// The file is opened with encryptDoubly false.
			assertEquals(TEXT, text(new SMIMEv2().unEnvelopedAndVerify(message, recipientKey, recipientCert, false)));
		} finally {
			file.delete();
			enveloped.delete();
		}
	}

	@Test
	public void recipientInfoEncodesAndReadsBack() throws Exception {
		AlgorithmIdentifier rsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption);
		IssuerAndSerialNumber issuerSerial = new IssuerAndSerialNumber(recipientCert.getX509CertificateStructure().getIssuer(), recipientCert.getSerialNumber());
		// RecipientInfo is not imported, so this is the class in package test.
		RecipientInfo info = new RecipientInfo(issuerSerial, rsa, new byte[] { 1, 2, 3 });
		RecipientInfo back = RecipientInfo.getInstance(Util.toDEREncodable(Util.toBytes(info)));
		// The version reads back as 0.
		assertEquals(0, back.getVersion());
		assertEquals(issuerSerial, back.getIssuerAndSerialNumber());
		assertEquals(rsa, back.getKeyEncryptionAlgorithm());
		assertArrayEquals(new byte[] { 1, 2, 3 }, back.getEncryptedKey());
	}
}
