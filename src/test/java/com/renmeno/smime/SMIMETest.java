/*
 * Round-trip tests for the S/MIME message builders of SMIMEv2 and SMIMEv3. Most tests build a
 * message with a do* method, encode it and parse it back through Fixture.reparse, open it with the
 * matching un* method, and compare the result with Fixture.TEXT. Other tests check the exact error
 * messages for bad input. All tests share Fixture's static certificates, keys and SMIMEUtil
 * instance, including its random source. A builder's output is always reparsed before it is
 * opened, so the parsing path is covered as well.
 */
package com.renmeno.smime;

import static com.renmeno.smime.Fixture.*;
import static org.junit.Assert.*;

import com.renmeno.asn1.cms.DigestedData;
import com.renmeno.asn1.pkcs.PKCSObjectIdentifiers;
import com.renmeno.asn1.pkcs.SignedAndEnvelopedData;
import com.renmeno.jce.provider.X509CertificateObject;
import com.renmeno.util.Util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EncryptedData;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.junit.Test;

public class SMIMETest {
	/**
	 * Signer first, then its CA; SMIMEUtilTest shows that this order sorts into a single chain of
	 * two, while the reverse order splits into two chains.
	 */
	static X509CertificateObject[] chain() {
		return new X509CertificateObject[] { signerCert, caCert };
	}

	/**
	 * Draws 16 bytes from the shared util.random; SecretKeySpec only stores the algorithm string,
	 * so callers pass either "SEED" or the SEEDCBC OID string as a label, and 16 is the key size
	 * the enveloped test expects for ARIA-128 and SEED.
	 */
	static Key key(String algorithm) {
		byte[] bytes = new byte[16];
		util.random.nextBytes(bytes);
		return new SecretKeySpec(bytes, algorithm);
	}

	/**
	 * The signer is identified by issuer and serial; passing a null key gives a message with no
	 * signer infos, which signedWithoutSignerInfosIsRejected relies on.
	 */
	static DEREncodable signed(SMIME smime, PrivateKey key) throws Exception {
		return smime.doSigned(DATA, ContentInfo.data, key, chain(), signerId(signerCert), null);
	}

	/**
	 * Adds no authenticated attributes.
	 */
	static DEREncodable signedAndEnveloped(boolean encryptDoubly) throws Exception {
		return signedAndEnveloped(encryptDoubly, null);
	}

	/**
	 * Uses a fresh 16-byte random content key, ARIA128CBC and a single recipient; the tests open
	 * each message with the same encryptDoubly value it was built with.
	 */
	static DEREncodable signedAndEnveloped(boolean encryptDoubly, ASN1Set authenticatedAttrs) throws Exception {
		return new SMIMEv2().doSignedAndEnveloped(DATA, ContentInfo.data, signerKey, chain(), signerId(signerCert), key("SEED"),
			SMIME.ARIA128CBC, new X509CertificateObject[] { recipientCert }, authenticatedAttrs, null, encryptDoubly);
	}

	/** Signed attributes: the content type and the given message digest. */
	static ASN1Set attributes(byte[] messageDigest) {
		// Callers pass either the real SHA-1 of DATA's encoding or 20 zero bytes, which has the
		// right length for SHA-1 but cannot match, so the messageDigest check is tested on its
		// own.
		DEREncodableVector v = new DEREncodableVector();
		v.add(new Attribute(CMSAttributes.contentType, new DERSet(ContentInfo.data)));
		v.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(messageDigest))));
		return new DERSet(v);
	}

	/**
	 * Reads the IV from the content algorithm's parameters; the cast fails if those parameters are
	 * not an OCTET STRING.
	 */
	static byte[] iv(EncryptedContentInfo info) {
		return ((ASN1OctetString) info.getContentEncryptionAlgorithm().getParameters()).getOctets();
	}

	/** The message with the last byte of its encoding, the end of the last signature, flipped. */
	static DEREncodable tampered(DEREncodable message) throws Exception {
		byte[] der = Util.toBytes(message);
		// XOR with 1 changes the last signature byte but keeps the length, so the DER still parses
		// and only signature verification can notice the change.
		der[der.length - 1] ^= 1;
		return SMIME.getInstance(new ByteArrayInputStream(der));
	}

	@Test
	public void getInstanceParsesEachContentType() throws Exception {
		// Each builder's output must come back as the matching ASN.1 class from SMIME.getInstance.
		SMIMEv2 smime = new SMIMEv2();
		assertTrue(reparse(signed(smime, signerKey)) instanceof SignedData);
		assertTrue(reparse(smime.doEncrypted(DATA, ContentInfo.data, key("SEED"), PKCSObjectIdentifiers.SEEDCBC)) instanceof EncryptedData);
		assertTrue(reparse(smime.doDigested(DATA, ContentInfo.data)) instanceof DigestedData);
		assertTrue(reparse(smime.doEnveloped(DATA, ContentInfo.data, SMIME.ARIA128, new X509Certificate[] { recipientCert })) instanceof EnvelopedData);
		assertTrue(reparse(signedAndEnveloped(false)) instanceof SignedAndEnvelopedData);

		// getInstance also takes a ContentInfo object directly; plain id-data is not one of the
		// types it dispatches on, so it is refused.
		Exception ex = assertThrows(Exception.class, () -> SMIME.getInstance(new ContentInfo(ContentInfo.data, DATA)));
		assertTrue(ex.getMessage().startsWith("Unsupported content type"));
	}

	@Test
	public void signedVerifiesWithRsaAndDsa() throws Exception {
		SMIMEv3 smime = new SMIMEv3();
		SignedData signedData = (SignedData) reparse(signed(smime, signerKey));
		assertEquals(TEXT, text(smime.unSigned(signedData, signerCert)));
		// With a null certificate, unSigned must find the signer certificate among the
		// certificates the message carries.
		assertEquals(TEXT, text(smime.unSigned(signedData, null)));

		// getSignerCertificates yields X509Certificate arrays; the add check fails if any
		// certificate appears twice, even after two unSigned calls on the same smime object.
		Set<X509Certificate> found = new HashSet<X509Certificate>();
		for (Object certs : smime.getSignerCertificates()) {
			for (X509Certificate cert : (X509Certificate[]) certs) {
				assertTrue(found.add(cert));
			}
		}
		assertEquals(new HashSet<X509Certificate>(List.of(signerCert, caCert)), found);

		// A DSA key read from PKCS#8 DER shows that doSigned and unSigned handle more than RSA.
		X509CertificateObject dsaCert = cert("src/test/resources/dsaCert.der");
		PrivateKey dsaKey = KeyFactory.getInstance("DSA").generatePrivate(
			new PKCS8EncodedKeySpec(new FileInputStream("src/test/resources/dsaPri.der").readAllBytes()));
		DEREncodable dsaSigned = smime.doSigned(DATA, ContentInfo.data, dsaKey, new X509CertificateObject[] { dsaCert }, signerId(dsaCert), null);
		assertEquals(TEXT, text(smime.unSigned((SignedData) reparse(dsaSigned), null)));

		// both signers in one message, the RSA one named by its key identifier beside a certificate that has none
		SignedData byKeyId = (SignedData) reparse(smime.doSigned(DATA, ContentInfo.data, signerKey,
			new X509CertificateObject[] { cert("src/test/resources/noKeyIdCert.der"), signerCert }, new SignerIdentifier(keyId(signerCert)), null));
		// Merges the certificates and the single SignerInfo of both messages into one SignedData;
		// the digest algorithms and content are taken from byKeyId only.
		DEREncodableVector certs = new DEREncodableVector(), signers = new DEREncodableVector();
		for (SignedData one : new SignedData[] { byKeyId, (SignedData) reparse(dsaSigned) }) {
			for (int i = 0; i < one.getCertificates().size(); i++) {
				certs.add(one.getCertificates().getObjectAt(i));
			}
			signers.add(one.getSignerInfos().getObjectAt(0));
		}
		// The null is the CRL field.
		SignedData both = new SignedData(byKeyId.getDigestAlgorithms(), byKeyId.getEncapContentInfo(), new DERSet(certs), null, new DERSet(signers));
		assertEquals(TEXT, text(smime.unSigned(both, null)));
	}

	@Test
	public void signedAttributesAreWhatIsSignedAndMustDigestTheContent() throws Exception {
		SMIMEv3 smime = new SMIMEv3();
		// The digest is taken over DATA's whole DER encoding: 0x04, then length 0x16 (22), then
		// the 22 text bytes, 24 bytes in all.
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(Util.toBytes(DATA));
		SignedData signedData = (SignedData) reparse(smime.doSigned(DATA, ContentInfo.data, signerKey, chain(), signerId(signerCert), null, attributes(digest), null));
		SignerInfo info = SignerInfo.getInstance(signedData.getSignerInfos().getObjectAt(0));
		// Verifying by hand over the DER of the authenticated attribute SET proves that the
		// signature covers the attributes and not the content directly.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initVerify(signerCert.getPublicKey());
		signature.update(info.getAuthenticatedAttributes().getEncoded());
		assertTrue(signature.verify(info.getEncryptedDigest().getOctets()));
		assertEquals(TEXT, text(smime.unSigned(signedData, null)));

		// Here the signature over the attributes is valid, so the "Invalid Signature" failure can
		// only come from comparing messageDigest with the content.
		SignedData otherDigest = (SignedData) reparse(smime.doSigned(DATA, ContentInfo.data, signerKey, chain(), signerId(signerCert), null, attributes(new byte[20]), null));
		assertTrue(assertThrows(Exception.class, () -> smime.unSigned(otherDigest, null)).getMessage().startsWith("Invalid Signature"));

		// The same two cases through SignedAndEnvelopedData with encryptDoubly false.
		SMIMEv2 v2 = new SMIMEv2();
		SignedAndEnvelopedData message = (SignedAndEnvelopedData) reparse(signedAndEnveloped(false, attributes(digest)));
		assertEquals(TEXT, text(v2.unEnvelopedAndVerify(message, recipientKey, recipientCert, false)));
		SignedAndEnvelopedData otherMessage = (SignedAndEnvelopedData) reparse(signedAndEnveloped(false, attributes(new byte[20])));
		assertTrue(assertThrows(Exception.class, () -> v2.unEnvelopedAndVerify(otherMessage, recipientKey, recipientCert, false))
			.getMessage().startsWith("Invalid Signature"));
	}

	@Test
	public void encryptedOpensWithTheSameKey() throws Exception {
		SMIMEv2 smime = new SMIMEv2();
		Key key = key(PKCSObjectIdentifiers.SEEDCBC.getId());
		EncryptedData encrypted = (EncryptedData) reparse(smime.doEncrypted(DATA, ContentInfo.data, key, PKCSObjectIdentifiers.SEEDCBC));
		// Version 0 when there are no unprotected attributes.
		assertEquals(0, encrypted.getVersion().getValue().intValue());

		EncryptedContentInfo info = encrypted.getEncryptedContentInfo();
		// Decrypts by hand with the cipher for the content algorithm's OID, the test's own key and
		// the stored IV; the plaintext is DATA's DER, so text unwraps it.
		Cipher cipher = util.getCipherInstance(info.getContentEncryptionAlgorithm().getObjectId().getId());
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv(info)));
		assertEquals(TEXT, text(cipher.doFinal(info.getEncryptedContent().getOctets())));

		ASN1Set attributes = new DERSet(new Attribute(CMSAttributes.contentType, new DERSet(ContentInfo.data)));
		EncryptedData withAttributes = (EncryptedData) reparse(smime.doEncrypted(DATA, ContentInfo.data, key, PKCSObjectIdentifiers.SEEDCBC, attributes));
		// Adding unprotected attributes raises the version to 2, and the attributes are stored as
		// given.
		assertEquals(2, withAttributes.getVersion().getValue().intValue());
		assertEquals(attributes, withAttributes.getUnprotectedAttrs());
	}

	@Test
	public void digestedHoldsTheDigestOfTheContent() throws Exception {
		DigestedData digested = (DigestedData) reparse(new SMIMEv3().doDigested(DATA, ContentInfo.data));
		assertEquals(X509ObjectIdentifiers.id_SHA1, digested.getDigestAlgorithm().getObjectId());
		// The stored digest is SHA-1 over DATA's DER encoding, the same input that the
		// signed-attributes test hashes.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(Util.toBytes(DATA)), digested.getDigest().getOctets());
	}

	@Test
	public void envelopedOpensForEveryAlgorithm() throws Exception {
		SMIMEv2 smime = new SMIMEv2();
		// keySizes runs parallel to algorithms: 16 bytes for ARIA-128 and SEED, 24 for ARIA-192,
		// 32 for ARIA-256.
		DERObjectIdentifier[] algorithms = { SMIME.ARIA128, SMIME.ARIA128CBC, SMIME.ARIA192, SMIME.ARIA192CBC, SMIME.ARIA256, SMIME.ARIA256CBC, SMIME.SEEDCBC };
		int[] keySizes = { 16, 16, 24, 24, 32, 32, 16 };
		for (int i = 0; i < algorithms.length; i++) {
			EnvelopedData enveloped = (EnvelopedData) reparse(smime.doEnveloped(DATA, ContentInfo.data, algorithms[i], new X509Certificate[] { recipientCert }));
			assertEquals(algorithms[i], enveloped.getEncryptedContentInfo().getContentEncryptionAlgorithm().getObjectId());
			assertEquals(TEXT, text(smime.unEnveloped(enveloped, recipientKey, recipientCert)));

			// the key the recipient gets is the algorithm's size, and the IV is one block
			KeyTransRecipientInfo recipient = (KeyTransRecipientInfo) RecipientInfo.getInstance(enveloped.getRecipientInfos().getObjectAt(0)).getInfo();
			// With one certificate there is one RecipientInfo; decrypting its key with RSA PKCS#1
			// v1.5 gives the raw content key, whose length is checked against keySizes[i].
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, recipientKey);
			assertEquals(keySizes[i], rsa.doFinal(recipient.getEncryptedKey().getOctets()).length);
			// A 16-byte IV is expected even for the entries without CBC in their names.
			assertEquals(16, iv(enveloped.getEncryptedContentInfo()).length);
		}
	}

	@Test
	public void envelopedWithCallersKeyOpens() throws Exception {
		SMIMEv2 smime = new SMIMEv2();
		Key key = key("SEED");
		// The caller supplies both the content key and a recipient set built from that key, so
		// doEnveloped generates neither.
		ASN1Set recipients = new DERSet(util.generateRecipientInfo(recipientCert, key));
		EnvelopedData enveloped = (EnvelopedData) reparse(smime.doEnveloped(DATA, ContentInfo.data, key, SMIME.SEEDCBC, recipients));
		assertEquals(TEXT, text(smime.unEnveloped(enveloped, recipientKey, recipientCert)));
	}

	@Test
	public void v3EnvelopedOpensWithV2() throws Exception {
		SMIMEv3 smime = new SMIMEv3();
		Key key = key(PKCSObjectIdentifiers.SEEDCBC.getId());
		// Uses the SMIMEv3 object's own util rather than Fixture's, so opening with SMIMEv2 shows
		// the two versions interoperate.
		ASN1Set recipients = new DERSet(smime.util.generateRecipientInfo(recipientCert, key));
		EnvelopedData enveloped = (EnvelopedData) reparse(smime.doEnveloped(DATA, ContentInfo.data, key, PKCSObjectIdentifiers.SEEDCBC, recipients));
		assertEquals(TEXT, text(new SMIMEv2().unEnveloped(enveloped, recipientKey, recipientCert)));
	}

	@Test
	public void signedAndEnvelopedOpensAndVerifies() throws Exception {
		for (boolean encryptDoubly : new boolean[] { true, false }) {
			SignedAndEnvelopedData message = (SignedAndEnvelopedData) reparse(signedAndEnveloped(encryptDoubly));
			// The same flag is passed to both build and open for each value.
			assertEquals(TEXT, text(new SMIMEv2().unEnvelopedAndVerify(message, recipientKey, recipientCert, encryptDoubly)));
		}

		// The shorter overload, with a 32-byte key as ARIA-256 needs; it opens with encryptDoubly
		// true and still carries a 16-byte IV.
		SignedAndEnvelopedData aria256 = (SignedAndEnvelopedData) reparse(new SMIMEv2().doSignedAndEnveloped(DATA, ContentInfo.data, signerKey, chain(),
			signerId(signerCert), new SecretKeySpec(new byte[32], "ARIA"), SMIME.ARIA256, new X509CertificateObject[] { recipientCert }));
		assertEquals(16, iv(aria256.getEncryptedContentInfo()).length);
		assertEquals(TEXT, text(new SMIMEv2().unEnvelopedAndVerify(aria256, recipientKey, recipientCert, true)));
	}

	@Test
	public void trimStringDropsArmorLinesAndTrimMsgAnyDashedLine() {
		// trimString drops the BEGIN and END lines, trims each line and joins the lines with no
		// separator, but keeps a line that only contains dashes.
		assertEquals("ABCD", SMIMEv2.trimString("-----BEGIN X-----\nAB\n CD \n-----END X-----"));
		assertEquals("ABx-----yCD", SMIMEv2.trimString("AB\nx-----y\nCD"));
		assertEquals("ABCD", SMIMEv2.trimMsg("-----BEGIN X-----\nAB\n CD \n-----END X-----"));
		// trimMsg also drops the "x-----y" line, so any line holding the dashes is removed.
		assertEquals("ABCD", SMIMEv2.trimMsg("AB\nx-----y\nCD"));
	}

	@Test
	public void tamperedSignatureIsRejected() throws Exception {
		SMIMEv3 smime = new SMIMEv3();
		SignedData signedData = (SignedData) tampered(signed(smime, signerKey));
		// A SignedData and a SignedAndEnvelopedData with a flipped last byte must both fail with
		// "Invalid Signature".
		assertTrue(assertThrows(Exception.class, () -> smime.unSigned(signedData, null)).getMessage().startsWith("Invalid Signature"));

		SignedAndEnvelopedData message = (SignedAndEnvelopedData) tampered(signedAndEnveloped(false));
		assertTrue(assertThrows(Exception.class, () -> new SMIMEv2().unEnvelopedAndVerify(message, recipientKey, recipientCert, false))
			.getMessage().startsWith("Invalid Signature"));
	}

	@Test
	public void recipientNotInMessageIsRejected() throws Exception {
		SMIMEv2 smime = new SMIMEv2();
		EnvelopedData enveloped = (EnvelopedData) reparse(smime.doEnveloped(DATA, ContentInfo.data, SMIME.ARIA128, new X509Certificate[] { recipientCert }));
		// The signer's certificate matches no RecipientInfo, so the recipient lookup fails before
		// any decryption.
		assertEquals("Specified recipient not found", assertThrows(Exception.class, () -> smime.unEnveloped(enveloped, signerKey, signerCert)).getMessage());
	}

	@Test
	public void unsupportedAlgorithmIsRejected() {
		// SMIME defines DESEDECBC, but doEnveloped refuses it with this exact message.
		Exception ex = assertThrows(Exception.class,
			() -> new SMIMEv2().doEnveloped(DATA, ContentInfo.data, SMIME.DESEDECBC, new X509Certificate[] { recipientCert }));
		assertEquals("Unsupported Algorithm", ex.getMessage());
	}

	@Test
	public void signedWithoutSignerInfosIsRejected() throws Exception {
		SMIMEv3 smime = new SMIMEv3();
		// A message signed with a null key still encodes and reparses; unSigned refuses it even
		// when given the certificate.
		SignedData signedData = (SignedData) reparse(signed(smime, null));
		assertEquals("Invalid Message:No signer info found", assertThrows(Exception.class, () -> smime.unSigned(signedData, signerCert)).getMessage());
	}
}
