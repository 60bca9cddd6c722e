package com.renmeno.smime;

import com.renmeno.jce.provider.X509CertificateObject;
import com.renmeno.smime.util.SMIMEUtil;
import com.renmeno.util.Util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * The certificates and keys of data/, loaded as the demo programs load them.
 */
public class Fixture {
	public static final String TEXT = "This is a test message";
	public static final DEROctetString DATA = new DEROctetString(TEXT.getBytes());
	// SMIMEUtil registers the Tmax provider
	public static final SMIMEUtil util = new SMIMEUtil();
	public static X509CertificateObject caCert, signerCert, recipientCert;
	public static PrivateKey signerKey, recipientKey;

	static {
		// Static initializers run in textual order, so this block runs after util is set, and the
		// Tmax provider that cert() asks for is already registered.
		try {
			caCert = cert("data/tmax.der");
			signerCert = cert("data/user/signCert.der");
			recipientCert = cert("data/user/kmCert.der");
			signerKey = util.loadKey("data/user/signPri.key");
			recipientKey = util.loadKey("data/user/kmPri.key");
		} catch (Exception ex) {
			// If any file fails to load, the class fails to initialize, and every later use of
			// Fixture fails with NoClassDefFoundError rather than this cause.
			throw new ExceptionInInitializerError(ex);
		}
	}

	public static X509CertificateObject cert(String path) throws Exception {
		return (X509CertificateObject) CertificateFactory.getInstance("X.509", "Tmax").generateCertificate(new FileInputStream(path));
	}

	/** The message text inside the DER OCTET STRING that a job returns. */
	public static String text(byte[] der) throws Exception {
		// Both sides use the platform charset, and TEXT is plain ASCII, so the bytes round-trip.
		// Input that is not an OCTET STRING throws ClassCastException.
		return new String(((ASN1OctetString) Util.toDEREncodable(der)).getOctets());
	}

	/** Encodes a message and parses it back as a reader would. */
	public static DEREncodable reparse(DEREncodable message) throws Exception {
		// The round trip through bytes makes each test check what a reader decodes, not the
		// objects the writer built.
		return SMIME.getInstance(new ByteArrayInputStream(Util.toBytes(message)));
	}

	/** The certificate's key identifier as openssl made it: the SHA-1 of its public key bits. */
	public static ASN1OctetString keyId(X509CertificateObject cert) throws Exception {
		// Only the BIT STRING contents are hashed, without the algorithm identifier. For RSA that
		// is the RSAPublicKey SEQUENCE.
		SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(cert.getPublicKey().getEncoded()));
		return new DEROctetString(MessageDigest.getInstance("SHA-1").digest(info.getPublicKeyData().getBytes()));
	}

	public static SignerIdentifier signerId(X509CertificateObject cert) {
		// This names the signer by issuer and serial, the untagged choice of SignerIdentifier.
		return new SignerIdentifier(new IssuerAndSerialNumber(cert.getX509CertificateStructure().getIssuer(), cert.getSerialNumber()));
	}
}
