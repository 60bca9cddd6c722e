/*
 * Tests the SMIMEUtil helpers used to build and read CMS structures: recipient and originator
 * identifiers, key-agree and KEK recipient infos, certificate lookup, chain sorting, name
 * comparison, PEM output, password-protected key loading, and the IV and key handling of
 * EncryptedContentInfoGenerator. All tests share Fixture's SMIMEUtil and certificates. The
 * key-agree checks read the encoded SEQUENCE field by field through keyAgree and originator.
 */
package com.renmeno.smime.util;

import static com.renmeno.smime.Fixture.*;
import static org.junit.Assert.*;

import com.renmeno.jce.provider.X509CertificateObject;
import com.renmeno.smime.SMIME;
import com.renmeno.tmaxssl.tcrypto.ModuleStarter;
import com.renmeno.tmaxssl.tcrypto.SymmCipherImpl;

import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KEKRecipientInfo;
import org.bouncycastle.asn1.cms.OriginatorPublicKey;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.RSAPublicKeyStructure;
import org.junit.Test;

public class SMIMEUtilTest {
	/**
	 * A certificate with no SubjectKeyIdentifier, used to check the key-identifier paths.
	 */
	static final String NO_KEY_ID = "src/test/resources/noKeyIdCert.der";

	/**
	 * Keeps the given order, which sortCertifcates depends on.
	 */
	static DEREncodableVector certificates(X509CertificateObject... certs) {
		DEREncodableVector v = new DEREncodableVector();
		for (X509CertificateObject cert : certs) {
			v.add(cert.getX509CertificateStructure());
		}
		return v;
	}

	static IssuerAndSerialNumber issuerSerial(X509CertificateObject cert) {
		return new IssuerAndSerialNumber(cert.getX509CertificateStructure().getIssuer(), cert.getSerialNumber());
	}

	/** The KeyAgreeRecipientInfo SEQUENCE as read from the encoding (Bouncy Castle 1.45 does not parse its originator). */
	static ASN1Sequence keyAgree(RecipientInfo info) throws Exception {
		// The encoded RecipientInfo is the [1] tagged choice, so it is read as an implicitly
		// tagged SEQUENCE.
		return ASN1Sequence.getInstance((ASN1TaggedObject) ASN1Object.fromByteArray(info.getEncoded()), false);
	}

	/**
	 * Field 1 is the explicit [0] originator; inside it, [0] is a key identifier and [1] an
	 * originator public key, while issuer and serial is an untagged SEQUENCE that this helper
	 * cannot cast.
	 */
	static ASN1TaggedObject originator(ASN1Sequence keyAgree) {
		return (ASN1TaggedObject) ((ASN1TaggedObject) keyAgree.getObjectAt(1)).getObject();
	}

	@Test
	public void recipientIdentifierByIssuerSerialOrKeyId() throws Exception {
		// Type 0 gives an untagged IssuerAndSerialNumber and type 2 a tagged key identifier equal
		// to the SHA-1 of the public key bits; type 1 is refused.
		RecipientIdentifier byIssuer = util.generateRecipientIdentifier(recipientCert, 0);
		assertFalse(byIssuer.isTagged());
		assertEquals(recipientCert.getSerialNumber(), IssuerAndSerialNumber.getInstance(byIssuer.getId()).getSerialNumber().getValue());

		RecipientIdentifier byKeyId = util.generateRecipientIdentifier(recipientCert, 2);
		assertTrue(byKeyId.isTagged());
		assertEquals(keyId(recipientCert), byKeyId.getId());

		assertEquals("Unsupported RecipientIdentifier Type:1",
			assertThrows(Exception.class, () -> util.generateRecipientIdentifier(recipientCert, 1)).getMessage());
		X509CertificateObject noKeyId = cert(NO_KEY_ID);
		assertEquals("No SubjectKeyIdentifier in certificate",
			assertThrows(Exception.class, () -> util.generateRecipientIdentifier(noKeyId, 2)).getMessage());
	}

	@Test
	public void keyAgreeRecipientInfoForEachOriginatorType() throws Exception {
		ASN1Sequence keys = new DERSequence(util.generateRecipientEncryptedKey(recipientCert, 0, new byte[] { 1, 2, 3 }));

		// Originator type -1 gives issuer and serial; with no ukm the SEQUENCE has four fields:
		// version, originator, algorithm and keys.
		ASN1Sequence byIssuer = keyAgree(util.generateKeyAgreeRecipientInfo(signerCert, keys, PKCSObjectIdentifiers.rsaEncryption, -1, null));
		assertEquals(issuerSerial(signerCert), IssuerAndSerialNumber.getInstance(((ASN1TaggedObject) byIssuer.getObjectAt(1)).getObject()));
		assertEquals(4, byIssuer.size());
		assertEquals(keys, byIssuer.getObjectAt(3));

		// Originator type 0 is the key identifier, although type 0 meant issuer and serial in
		// generateRecipientIdentifier; a ukm adds an explicit [1] field at index 2.
		ASN1Sequence byKeyId = keyAgree(util.generateKeyAgreeRecipientInfo(signerCert, keys, PKCSObjectIdentifiers.rsaEncryption, 0, new byte[] { 9 }));
		assertEquals(0, originator(byKeyId).getTagNo());
		assertEquals(keyId(signerCert), ASN1OctetString.getInstance(originator(byKeyId), false));
		assertArrayEquals(new byte[] { 9 }, ASN1OctetString.getInstance((ASN1TaggedObject) byKeyId.getObjectAt(2), true).getOctets());

		// Type 1 embeds the signer's public key: the BIT STRING holds an RSAPublicKey with the
		// certificate's modulus.
		ASN1TaggedObject byKey = originator(keyAgree(util.generateKeyAgreeRecipientInfo(signerCert, keys, PKCSObjectIdentifiers.rsaEncryption, 1, null)));
		assertEquals(1, byKey.getTagNo());
		OriginatorPublicKey key = OriginatorPublicKey.getInstance(byKey, false);
		assertEquals(PKCSObjectIdentifiers.rsaEncryption, key.getAlgorithm().getObjectId());
		assertEquals(((RSAPublicKey) signerCert.getPublicKey()).getModulus(),
			RSAPublicKeyStructure.getInstance(ASN1Object.fromByteArray(key.getPublicKey().getBytes())).getModulus());

		// Originator type 2 is refused with this exact message.
		assertEquals("Unsupported originator type:2",
			assertThrows(Exception.class, () -> util.generateKeyAgreeRecipientInfo(signerCert, keys, PKCSObjectIdentifiers.rsaEncryption, 2, null)).getMessage());
	}

	@Test
	public void kekRecipientInfoWithAndWithoutDate() throws Exception {
		KEKRecipientInfo plain = KEKRecipientInfo.getInstance(
			util.generateKEKRecipientInfo(new byte[] { 1 }, PKCSObjectIdentifiers.id_alg_CMS3DESwrap, new byte[] { 2 }).getInfo());
		assertArrayEquals(new byte[] { 1 }, plain.getKekid().getKeyIdentifier().getOctets());
		// With no date given, the KEK identifier carries none.
		assertNull(plain.getKekid().getDate());
		assertArrayEquals(new byte[] { 2 }, plain.getEncryptedKey().getOctets());

		// 1000000000000 ms is exactly 1,000,000,000 seconds, so the round trip through the encoded
		// time involves nothing below a second.
		Date date = new Date(1000000000000L);
		KEKRecipientInfo dated = KEKRecipientInfo.getInstance(
			util.generateKEKRecipientInfo(new byte[] { 1 }, date, null, PKCSObjectIdentifiers.id_alg_CMS3DESwrap, new byte[] { 2 }).getInfo());
		assertEquals(date, dated.getKekid().getDate().getDate());
	}

	@Test
	public void certificatesAreFoundByIssuerSerialOrKeyId() throws Exception {
		// a certificate without a key identifier is passed over
		DERSet certs = new DERSet(certificates(cert(NO_KEY_ID), signerCert, caCert));
		// Lookup by issuer and serial and by either form of SignerIdentifier must find signerCert.
		assertEquals(signerCert, util.getCertificate(certs, issuerSerial(signerCert)));
		assertEquals(signerCert, util.getCert(certs, new SignerIdentifier(issuerSerial(signerCert))));
		assertEquals(signerCert, util.getCert(certs, new SignerIdentifier(keyId(signerCert))));

		// A certificate missing from the set gives null for every lookup form, not an exception.
		assertNull(util.getCertificate(certs, issuerSerial(recipientCert)));
		assertNull(util.getCert(certs, new SignerIdentifier(issuerSerial(recipientCert))));
		assertNull(util.getCert(certs, new SignerIdentifier(keyId(recipientCert))));
	}

	@Test
	public void sortCertificatesSplitsWhereTheChainBreaks() throws Exception {
		// Both null and an empty set give null rather than an empty list.
		assertNull(util.sortCertifcates(null));
		assertNull(util.sortCertifcates(new DERSet()));

		// Each array holds a run in which every next certificate is the issuer of the one before
		// it; a certificate that breaks this starts a new array.
		List chain = util.sortCertifcates(new BERSet(certificates(signerCert, caCert)));
		assertEquals(1, chain.size());
		assertArrayEquals(new X509Certificate[] { signerCert, caCert }, (X509Certificate[]) chain.get(0));

		List broken = util.sortCertifcates(new BERSet(certificates(caCert, signerCert)));
		assertEquals(2, broken.size());
		assertArrayEquals(new X509Certificate[] { caCert }, (X509Certificate[]) broken.get(0));
		assertArrayEquals(new X509Certificate[] { signerCert }, (X509Certificate[]) broken.get(1));

		// after a break the new entry is the one compared: the CA did not issue the DSA certificate
		X509CertificateObject dsaCert = cert("src/test/resources/dsaCert.der");
		List three = util.sortCertifcates(new BERSet(certificates(signerCert, dsaCert, caCert)));
		assertEquals(3, three.size());
		assertArrayEquals(new X509Certificate[] { dsaCert }, (X509Certificate[]) three.get(1));
		assertArrayEquals(new X509Certificate[] { caCert }, (X509Certificate[]) three.get(2));
	}

	@Test
	public void isEqualIgnoresCaseAndWhitespace() {
		// The lambdas supply only the names; case and whitespace differences, including a tab, do
		// not matter.
		assertTrue(util.isEqual(() -> "CN=A, O=B", () -> "cn=a,\to=b"));
		// A different value still makes the names unequal.
		assertFalse(util.isEqual(() -> "CN=A, O=B", () -> "CN=A, O=C"));
	}

	@Test
	public void formatPEMBreaksLinesAt64() {
		String body = "A".repeat(130);
		String[] lines = util.formatPEM(body, "PKCS7").split("\n");
		// 130 characters give lines of 64, 64 and 2 between the armor lines, joined by "\n" with
		// no trailing newline.
		assertArrayEquals(new String[] { "-----BEGIN PKCS7-----", "A".repeat(64), "A".repeat(64), "AA", "-----END PKCS7-----" }, lines);
		assertEquals("-----BEGIN X-----\n-----END X-----", util.formatPEM("", "X"));
		// An empty body still gets the armor lines, but null gives an empty string.
		assertEquals("", util.formatPEM(null, "X"));
	}

	@Test
	public void loadCertAndKeyPairUpAndWrongPasswordGivesNull() throws Exception {
		X509Certificate cert = util.loadCert("data/user/kmCert.der");
		PrivateKey key = util.loadKey("data/user/kmPri.key");
		// The private key pairs with the certificate because their RSA moduli are equal.
		assertEquals(((RSAPublicKey) cert.getPublicKey()).getModulus(), ((RSAPrivateKey) key).getModulus());

		// A wrong password gives null, not an exception.
		assertNull(util.loadKey("src/test/resources/otherPassword.key"));

		// the password is a setting
		System.setProperty("smime.keyPassword", "13");
		try {
			// The smime.keyPassword property overrides the password used for loading keys;
			// clearing it in finally keeps the change from reaching other tests.
			assertNull(util.loadKey("data/user/kmPri.key"));
		} finally {
			System.clearProperty("smime.keyPassword");
		}
	}

	@Test
	public void generatorKeepsTheSetIVOrDrawsOneOfBlockSize() throws Exception {
		Key key = new SecretKeySpec(new byte[32], "ARIA");
		byte[] iv = new byte[16];
		util.random.nextBytes(iv);
		EncryptedContentInfoGenerator withIV = new EncryptedContentInfoGenerator(util);
		// An IV set through setIV is written unchanged into the algorithm parameters.
		withIV.setIV(iv);
		EncryptedContentInfo info = withIV.generate(DATA, ContentInfo.data, key, SMIME.ARIA256CBC);
		assertArrayEquals(iv, ((ASN1OctetString) info.getContentEncryptionAlgorithm().getParameters()).getOctets());

		// Without setIV a 16-byte IV is drawn, here for ARIA256.
		info = new EncryptedContentInfoGenerator(util).generate(DATA, ContentInfo.data, key, SMIME.ARIA256);
		assertEquals(16, ((ASN1OctetString) info.getContentEncryptionAlgorithm().getParameters()).getOctets().length);

		// generate_ draws an ARIA-128 key of 16 bytes and keeps it, so the content opens with it
		EncryptedContentInfoGenerator drawing = new EncryptedContentInfoGenerator(util);
		info = drawing.generate_(DATA, ContentInfo.data, SMIME.ARIA128);
		iv = ((ASN1OctetString) info.getContentEncryptionAlgorithm().getParameters()).getOctets();
		assertEquals(16, iv.length);
		assertEquals(16, drawing.getKey().length);
		// The plaintext is DATA's DER, which text unwraps.
		assertEquals(TEXT, text(SymmCipherImpl.getInstance(ModuleStarter.getInstance(), 51).decrypt(drawing.getKey(), iv, info.getEncryptedContent().getOctets())));
	}
}
