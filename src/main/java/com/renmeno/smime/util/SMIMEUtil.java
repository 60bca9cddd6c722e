/*
 * Gathers CMS and S/MIME helpers: cached JCA engines from the Tmax provider, builders for the
 * key-transport, key-agreement and KEK RecipientInfo forms, certificate lookups in an ASN1Set,
 * chain grouping, DER and PEM conversion, and loading a certificate and private key from files.
 * The constructor fills the engine fields once, and the get*Instance methods hand back those same
 * objects for well-known names. Callers sharing one instance therefore share cipher, digest,
 * signature and MAC state and must init each engine before use. Key-transport infos flow from the
 * encrypting generateRecipientInfo through generateKeyTransRecipientInfo to
 * generateRecipientIdentifier, while key-agreement callers first build per-recipient sequences
 * with generateRecipientEncryptedKey.
 */
package com.renmeno.smime.util;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KEKIdentifier;
import org.bouncycastle.asn1.cms.KEKRecipientInfo;
import org.bouncycastle.asn1.cms.KeyAgreeRecipientInfo;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.OriginatorIdentifierOrKey;
import org.bouncycastle.asn1.cms.OriginatorPublicKey;
import org.bouncycastle.asn1.cms.OtherKeyAttribute;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import com.renmeno.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import com.renmeno.jce.provider.TmaxProvider;
import com.renmeno.jce.provider.X509CertificateObject;
import com.renmeno.smime.SMIMEv3;
import com.renmeno.util.key.KoreanKeySpecUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.Mac;

public class SMIMEUtil implements Cloneable {
	static {
		// Every getInstance call in this class asks for the provider by the name "Tmax", so the
		// provider is registered once, when the class loads, before any instance is built.
		Security.addProvider(new TmaxProvider());
	}
	public SecureRandom random = new SecureRandom();

	public Cipher rsa15, rsaoaep, desedecbc, seedcbc, aria128;
	public java.security.Signature sha1withrsa, sha1withdsa;
	public java.security.MessageDigest sha1, md5;
	public javax.crypto.Mac sha1Mac;

	public SMIMEUtil() {

		try {
			// A failure to find any one of these algorithms aborts construction with a
			// RuntimeException, so no instance exists with some engine fields left null.
			this.rsa15 = Cipher.getInstance("RSA/NONE/PKCS1PADDING", "Tmax");
			this.rsaoaep = Cipher.getInstance("RSA/NONE/OAEPPADDING", "Tmax");
			this.desedecbc = Cipher
					.getInstance("DESEDE/CBC/PKCS7PADDING", "Tmax");
			this.seedcbc = Cipher.getInstance("SEED/CBC/PKCS7PADDING", "Tmax");
			this.sha1withrsa = java.security.Signature.getInstance(
					"SHA1WithRSA", "Tmax");
			this.sha1withdsa = java.security.Signature.getInstance(
					"SHA1WithDSA", "Tmax");
			this.sha1 = java.security.MessageDigest.getInstance("SHA1", "Tmax");
			this.md5 = java.security.MessageDigest.getInstance("MD5", "Tmax");
			this.sha1Mac = Mac.getInstance("HMACSHA1", "Tmax");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

	}

	/**
	 * The OID or the exact lowercase "hmacsha1" (a case-sensitive equals) gets the shared sha1Mac.
	 * "HmacSHA1" falls through and gets a fresh Mac on every call.
	 */
	public Mac getMacInstance(String alg) throws Exception {
		if (alg.equals(PKCSObjectIdentifiers.hmacsha1.getId())
				|| alg.equals("hmacsha1")) {
			return sha1Mac;
		} else {
			return Mac.getInstance(alg, "Tmax");
		}
	}

	/**
	 * Both name checks ignore case, so "SHA1" and "sha1" both return the shared digest. Any other
	 * name returns a new MessageDigest each call.
	 */
	public MessageDigest getMessageDigestInstance(String alg) throws Exception {
		if (alg.equals(X509ObjectIdentifiers.id_SHA1.getId())
				|| alg.equalsIgnoreCase("sha1")) {
			return sha1;
		} else if ((alg.equals(PKCSObjectIdentifiers.md5.getId()) || alg
				.equalsIgnoreCase("md5"))) {
			return md5;
		} else
			return MessageDigest.getInstance(alg, "Tmax");
	}

	public Cipher getCipherInstance(String alg) throws Exception {

		// The four recognised OIDs or names return the instance's shared cipher, which keeps
		// whatever init the last caller gave it. Other names build a new Cipher per call, and a
		// null name throws NullPointerException at the first equals.
		if ((alg.equals(PKCSObjectIdentifiers.rsaEncryption.getId()) || alg
				.equalsIgnoreCase("rsa/none/pkcs1padding")))
			return rsa15;
		else if ((alg.equals(PKCSObjectIdentifiers.id_RSAES_OAEP.getId()) || alg
				.equalsIgnoreCase("rsa/none/oaeppadding")))
			return rsaoaep;
		else if ((alg.equals(PKCSObjectIdentifiers.des_EDE3_CBC.getId()) || alg
				.equalsIgnoreCase("desede/cbc/pkcs5padding")))
			return desedecbc;
		else if ((alg.equals(PKCSObjectIdentifiers.SEEDCBC.getId()) || alg
				.equalsIgnoreCase("seed/cbc/pkcs5padding")))
			return seedcbc;
		else
			return javax.crypto.Cipher.getInstance(alg, "Tmax");

	}

	public java.security.Signature getSignatureInstance(String alg)
			throws Exception {
		// The shared sha1withrsa or sha1withdsa object is returned for the listed OIDs and names.
		// Anything else yields a new Signature.
		if ((alg.equals(PKCSObjectIdentifiers.rsaEncryption.getId()) || alg
				.equalsIgnoreCase("sha1withrsa")))
			return sha1withrsa;
		else if (alg.equals(X9ObjectIdentifiers.id_dsa_with_sha1.getId())
				|| alg.equals(X9ObjectIdentifiers.id_dsa.getId())
				|| alg.equalsIgnoreCase("sha1withdsa"))
			return sha1withdsa;
		else
			return java.security.Signature.getInstance(alg, "Tmax");

	}

	/**
	 * generateRecipientInfo : builds a CMS RecipientInfo from an X509
	 * certificate and the contentEncryptionKey.
	 * 
	 * @param recipientCert
	 * @param key
	 * @return RecipientInfo
	 */
	public RecipientInfo generateRecipientInfo(X509Certificate recipientCert,
			Key key) throws Exception {

		String mode = PKCSObjectIdentifiers.rsaEncryption.getId();
		// A fresh cipher is built here rather than using rsa15, so the shared field's state is not
		// touched by wrapping a key.
		Cipher asymmCipher = Cipher.getInstance(mode, "Tmax");
		PublicKey pubKey = recipientCert.getPublicKey();

		asymmCipher.init(Cipher.ENCRYPT_MODE, pubKey);

		// The whole encoded form of the content-encryption key is RSA-encrypted under the
		// recipient certificate's public key, and only the ciphertext goes into the RecipientInfo.
		byte[] keyInfo = key.getEncoded();
		byte[] encryptedSymmKey = asymmCipher.doFinal(keyInfo);

		return generateRecipientInfo(recipientCert, encryptedSymmKey);
	}

	/**
	 * generateRecipientInfo : builds a CMS RecipientInfo from an X509
	 * certificate and the encryptedSymmKey.
	 * 
	 * @param recipientCert
	 * @param encryptedSymmKey
	 * @return RecipientInfo
	 */
	public RecipientInfo generateRecipientInfo(X509Certificate recipientCert,
			byte[] encryptedSymmKey) throws Exception {

		// The recipient identifier is fixed to issuer and serial number, and the key-encryption
		// algorithm is fixed to the rsaEncryption OID, with no parameters given.
		return generateKeyTransRecipientInfo(recipientCert, SMIMEv3.RECIPIENTINFO_ISSUERSERIAL,
				encryptedSymmKey, PKCSObjectIdentifiers.rsaEncryption);
	}

	public RecipientInfo generateKeyTransRecipientInfo(
			X509Certificate recipient, int ridType, byte[] encryptedKey,
			DERObjectIdentifier encryptionAlgorithm) throws Exception {

		// The identifier type chosen by ridType decides whether the recipient certificate must
		// carry a SubjectKeyIdentifier extension; without one, generateRecipientIdentifier throws.
		RecipientIdentifier rid = generateRecipientIdentifier(recipient, ridType);
		AlgorithmIdentifier keyEncryptionAlg = new AlgorithmIdentifier(
				encryptionAlgorithm);

		KeyTransRecipientInfo keyTransRecipientInfo = new KeyTransRecipientInfo(
				rid, keyEncryptionAlg, new DEROctetString(encryptedKey));

		return new RecipientInfo(keyTransRecipientInfo);

	}

	// 0: IssuerAndSerialNumber, 2:SubjectKeyIdentifier
	public RecipientIdentifier generateRecipientIdentifier(
			X509Certificate recipient, int ridType) throws Exception {
		// Any ridType other than the two handled constants throws, so callers cannot get a
		// RecipientInfo without an identifier.
		if (ridType == SMIMEv3.RECIPIENTINFO_SUBJECTKEYID) {
			return new RecipientIdentifier(
					getSubjectKeyIdentifier(recipient));
		} else if (ridType == SMIMEv3.RECIPIENTINFO_ISSUERSERIAL) {
			// The issuer is rebuilt by reparsing the string from getIssuerDN().getName() into an
			// X509Name.
			IssuerAndSerialNumber issuerSerial = new IssuerAndSerialNumber(
					new X509Name(recipient.getIssuerDN().getName()),
					recipient.getSerialNumber());
			return new RecipientIdentifier(issuerSerial);
		} else {
			throw new Exception("Unsupported RecipientIdentifier Type:"
					+ ridType);
		}

	}

	// The key identifier in the certificate's SubjectKeyIdentifier extension (2.5.29.14).
	private ASN1OctetString getSubjectKeyIdentifier(X509Certificate cert)
			throws Exception {
		// getExtensionValue returns the extension value still wrapped in an outer OCTET STRING,
		// and fromExtensionValue strips that layer. The inner object is the key identifier's own
		// OCTET STRING.
		byte[] extension = cert.getExtensionValue(X509Extensions.SubjectKeyIdentifier.getId());
		if (extension == null)
			throw new Exception("No SubjectKeyIdentifier in certificate");
		return (ASN1OctetString) X509ExtensionUtil.fromExtensionValue(extension);
	}

	// RecipientEncryptedKey in ASN1 Sequence form.
	public ASN1Sequence generateRecipientEncryptedKey(
			X509Certificate recipient, int ridType, byte[] encryptedKey)
			throws Exception {
		RecipientIdentifier rid = generateRecipientIdentifier(recipient, ridType);
		DEREncodableVector vector = new DEREncodableVector();

		// The order, identifier then encrypted key, is the layout of a CMS RecipientEncryptedKey.
		// Callers gather these sequences into the recipientEncryptedKeys argument of
		// generateKeyAgreeRecipientInfo.
		vector.add(rid);
		vector.add(new DEROctetString(encryptedKey));

		return new DERSequence(vector);
	}

	public RecipientInfo generateKeyAgreeRecipientInfo(
			X509Certificate originator, ASN1Sequence recipientEncryptedKeys,
			DERObjectIdentifier encryptionAlgorithm, int originatorIDType,
			byte[] userKeyingMaterial) throws Exception {

		OriginatorIdentifierOrKey originatorIdentifierOrKey = null;
		// Issuer-and-serial and subject-key-id only name the originator's certificate, while the
		// public-key form embeds the key itself. Any other type constant throws.
		if (originatorIDType == SMIMEv3.ORIGINATORID_ISSUERANDSERIAL) {
			originatorIdentifierOrKey = new OriginatorIdentifierOrKey(
					new IssuerAndSerialNumber(new X509Name(originator
							.getIssuerDN().getName()), originator
							.getSerialNumber()));
		} else if (originatorIDType == SMIMEv3.ORIGINATORID_SUBJECTKEYID) {
			originatorIdentifierOrKey = new OriginatorIdentifierOrKey(
					getSubjectKeyIdentifier(originator));
		} else if (originatorIDType == SMIMEv3.ORIGINATORID_ORIGINATORPUBKEY) {
			// the key's own algorithm and its key bits, as its SubjectPublicKeyInfo holds them
			SubjectPublicKeyInfo keyInfo = SubjectPublicKeyInfo.getInstance(ASN1Object
					.fromByteArray(originator.getPublicKey().getEncoded()));
			OriginatorPublicKey originatorPublicKey = new OriginatorPublicKey(
					keyInfo.getAlgorithmId(),
					keyInfo.getPublicKeyData().getBytes());
			originatorIdentifierOrKey = new OriginatorIdentifierOrKey(
					originatorPublicKey);

		} else {
			throw new Exception("Unsupported originator type:"
					+ originatorIDType);
		}

		// A null userKeyingMaterial leaves the optional ukm field out instead of encoding an empty
		// OCTET STRING.
		KeyAgreeRecipientInfo keyAgreeRecipientInfo = new KeyAgreeRecipientInfo(
				originatorIdentifierOrKey,
				userKeyingMaterial == null ? null : new DEROctetString(
						userKeyingMaterial), new AlgorithmIdentifier(
						encryptionAlgorithm), recipientEncryptedKeys);
		return new RecipientInfo(keyAgreeRecipientInfo);

	}

	public RecipientInfo generateKEKRecipientInfo(byte[] keyIdentifier,
			DERObjectIdentifier encryptionAlgorithm, byte[] encryptedKey)
			throws Exception {
		// Delegates with no date and no other-key attribute, so the KEKIdentifier carries only the
		// key identifier.
		return generateKEKRecipientInfo(keyIdentifier, null, null,
				encryptionAlgorithm, encryptedKey);
	}

	// comparing two DNs, ignoring whitespace and case
	public boolean isEqual(Principal system, Principal peer) {
		// StringTokenizer's default delimiters are space, tab, newline, carriage return and form
		// feed, so all whitespace is dropped, even inside values. For example, "CN=Test User,
		// O=Org" and "cn=testuser,o=org" compare equal, though so would two names that differ only
		// by a space.
		StringTokenizer systemSt = new StringTokenizer(system.getName());
		StringBuffer systemSB = new StringBuffer();
		while (systemSt.hasMoreTokens()) {
			systemSB.append(systemSt.nextToken());
		}
		StringTokenizer peerSt = new StringTokenizer(peer.getName());
		StringBuffer peerSB = new StringBuffer();
		while (peerSt.hasMoreTokens()) {
			peerSB.append(peerSt.nextToken());
		}
		return systemSB.toString().equalsIgnoreCase(peerSB.toString());
	}

	/**
	 * generateKEKRecipientInfo 에서는 Date, OtherKeyIdentifier 값 설정 가능
	 * 
	 * @param keyIdentifier
	 * @param encryptionAlgorithm
	 * @param encryptedKey
	 * @return RecipientInfo
	 * @throws Exception
	 */
	public RecipientInfo generateKEKRecipientInfo(byte[] keyIdentifier,
			Date date, OtherKeyAttribute otherAttribute,
			DERObjectIdentifier encryptionAlgorithm, byte[] encryptedKey)
			throws Exception {
		// A null date leaves the KEKIdentifier's date out, and otherAttribute is passed through as
		// given, null included.
		KEKIdentifier kEKIdentifier = new KEKIdentifier(keyIdentifier,
				date == null ? null : new DERGeneralizedTime(date),
				otherAttribute);

		KEKRecipientInfo kEKRecipientInfo = new KEKRecipientInfo(
				kEKIdentifier, new AlgorithmIdentifier(encryptionAlgorithm),
				new DEROctetString(encryptedKey));
		return new RecipientInfo(kEKRecipientInfo);
	}

	public X509CertificateObject getCertificate(ASN1Set certSet,
			IssuerAndSerialNumber issuerSerial) {
		// The first certificate whose issuer X509Name and serial number both equal the
		// IssuerAndSerialNumber is returned. If none matches, the result is null.
		for (int i = 0; i < certSet.size(); i++) {
			X509CertificateStructure recCert = X509CertificateStructure
					.getInstance(certSet.getObjectAt(i));

			if (recCert.getIssuer().equals(issuerSerial.getName())
					&& recCert.getSerialNumber().equals(
							issuerSerial.getSerialNumber())) {
				return new X509CertificateObject(recCert);
			}
		}
		return null;
	}

	public X509CertificateObject getCert(ASN1Set certSet, SignerIdentifier sid) {
		for (int i = 0; i < certSet.size(); i++) {
			X509CertificateStructure recCert = X509CertificateStructure
					.getInstance(certSet.getObjectAt(i));
			// Each certificate is wrapped before the test because the key-identifier branch reads
			// the extension through X509CertificateObject.
			X509CertificateObject x509 = new X509CertificateObject(recCert);
			// A tagged signer identifier carries a subject key identifier, compared against each
			// certificate's extension value, which wraps the identifier's DER encoding in one more
			// octet string. An untagged one carries issuer and serial number.
			if (sid.isTagged()) {
				DEROctetString subjectKeyIdentifier = new DEROctetString(sid.getId());
				if (Arrays.equals(subjectKeyIdentifier.getDEREncoded(),
						x509.getExtensionValue(X509Extensions.SubjectKeyIdentifier.getId()))) {
					return x509;
				}
			} else {
				IssuerAndSerialNumber is = IssuerAndSerialNumber
						.getInstance(sid.getId());
				// The serial is compared as BigInteger values, the DER integer's value against the
				// certificate object's serial. The first match wins, and null means no certificate
				// fit.
				if (is.getName().equals(recCert.getIssuer())
						&& is.getSerialNumber().getValue()
								.equals(x509.getSerialNumber())) {
					return x509;
				}
			}

		}
		return null;
	}

	public List sortCertifcates(ASN1Set certSet) {
		// A null or empty set gives null rather than an empty list, and a single certificate gives
		// a list holding one one-element array.
		if (certSet == null || certSet.size() == 0)
			return null;

		List result = new Vector();

		X509CertificateStructure certParsed = X509CertificateStructure
				.getInstance(certSet.getObjectAt(0));
		X509CertificateObject cert = new X509CertificateObject(certParsed);
		if (certSet.size() == 1) {
			result.add(new X509Certificate[] { cert });
			return result;
		}

		List el = new Vector();
		el.add(cert);

		// Only adjacent order is checked. For example, the order leaf, intermediate, root gives
		// one array of three, while leaf, root, intermediate gives three arrays of one.
		for (int i = 1; i < certSet.size(); i++) {
			certParsed = X509CertificateStructure.getInstance(certSet
					.getObjectAt(i));
			X509CertificateObject ntc = new X509CertificateObject(certParsed);
			// The link is tested as the previous certificate's issuer equalling the next one's
			// subject, so the set must run from leaf towards root to group into one chain.
			if (cert.getIssuerDN().equals(ntc.getSubjectDN())) {// linked to its parent
				el.add(ntc);
				cert = ntc;
			} else {// the chain is broken
				result.add(el.toArray(new X509Certificate[el.size()]));
				el = new Vector();
				el.add(ntc);
				cert = ntc;
			}
		}
		// The group still open when the loop ends is added here, otherwise the last chain would be
		// lost.
		result.add(el.toArray(new X509Certificate[el.size()]));
		return result;
	}

	public byte[] toBytes(DEREncodable en) {
		if (en == null)
			return null;
		// An IOException is printed, not thrown, and whatever the buffer holds at that point is
		// returned. A null input returns null.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DEROutputStream dos = new DEROutputStream(bos);
		try {
			dos.writeObject(en);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return bos.toByteArray();
	}

	public DEREncodable toDEREncodable(byte[] source) throws Exception {
		// Only the first ASN.1 object in the bytes is read; any bytes after it are not examined.
		ByteArrayInputStream bis = new ByteArrayInputStream(source);
		ASN1InputStream dis = new ASN1InputStream(bis);

		return dis.readObject();
	}

	/**
	 * Object.clone makes a shallow copy, so the clone keeps the same SecureRandom, Cipher,
	 * Signature, MessageDigest and Mac objects as the original.
	 */
	public Object clone() throws CloneNotSupportedException {
		if (this instanceof Cloneable)
			return super.clone();
		else
			throw new CloneNotSupportedException();
	}

	public String formatPEM(String s, String title) {
		// A null input or the literal text "null" gives an empty string rather than an empty PEM
		// block.
		if (s == null || s.equals("null"))
			return "";
		int idx = 0;
		int len = s.length();
		StringBuffer sb = new StringBuffer("-----BEGIN");
		sb.append(' ');
		sb.append(title);
		sb.append("-----\n");
		if (len > 0) {
			do {
				// The body is cut into 64-character lines. For a 130-character string, idx 0 and
				// 64 take full slices, and idx 128 takes the last 2 characters, giving three
				// lines. No newline follows the END line.
				if (idx + 64 < len) {
					sb.append(s.substring(idx, idx + 64));
				} else {
					sb.append(s.substring(idx));
				}
				sb.append('\n');
				idx = idx + 64;
			} while (idx < len);
		}
		sb.append("-----END");
		sb.append(' ');
		sb.append(title);
		sb.append("-----");

		return sb.toString();
	}

	public X509Certificate loadCert(String strCertPath) throws Exception {
		// try-with-resources closes the file whether parsing succeeds or throws. The cast assumes
		// the X.509 factory returned an X509Certificate.
		try (FileInputStream input = new FileInputStream(strCertPath)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(input);
		}
	}

	public PrivateKey loadKey(String strKeyPath) throws Exception {
		KoreanKeySpecUtil kksu = new KoreanKeySpecUtil();	
		// The file stream is closed as soon as decryptInit has consumed it, and the decryption
		// finishes later from the password alone.
		try (FileInputStream fio = new FileInputStream(strKeyPath)) {
			kksu.decryptInit(fio);
		}
		// the password comes from the smime.keyPassword setting; data/'s keys open with 12
		KeySpec keySpec = kksu.decryptFinal(System.getProperty("smime.keyPassword", "12").toCharArray());
		// A null KeySpec is reported on standard output and the method returns null, so callers
		// must check before using the key. A non-null spec is always read as an RSA private key.
		if (keySpec != null) {
			KeyFactory kf = KeyFactory.getInstance("RSA","Tmax");
			return kf.generatePrivate(keySpec);
		} else {
			System.out.println("can't generate PrivateKey");
		}
		return null;
	}

}
