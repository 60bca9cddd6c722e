/*
 * Builds each PKCS#7 type for one fixed message and writes the DER bytes to files in the working
 * directory, without parsing or checking them. Most types use SMIMEv3, and signed-and-enveloped
 * uses SMIMEv2. init registers the provider and loads the shared certificates and signer key. It
 * must run before any scenario that reads those fields. main loads keys and then produces only the
 * signed file. Each method prints and swallows its exceptions.
 */
package test;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import com.renmeno.asn1.pkcs.PKCSObjectIdentifiers;
import com.renmeno.jce.provider.TmaxProvider;
import com.renmeno.jce.provider.X509CertificateObject;
import com.renmeno.smime.SMIMEv2;
import com.renmeno.smime.SMIMEv3;
import com.renmeno.smime.util.SMIMEUtil;
import com.renmeno.util.Util;
import com.renmeno.util.key.KoreanKeySpecUtil;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

public class Test1
{
    public static final String caCertPath 	= "data/tmax.der";
	public static final String recipientCertPath = "data/user/kmCert.der";
	public static final String recipientKeyPath 	= "data/user/kmPri.key";
	public static final String signerCertPath	= "data/user/signCert.der";
	public static final String signerKeyPath	= "data/user/signPri.key";
	/**
	 * Set once in init and left null if init throws.
	 */
	static X509CertificateObject recipientCert;
	static X509CertificateObject signerCert;
	static X509CertificateObject caCert;
	
	static PrivateKey signerKey;	
	
	/**
	 * Encoded with the platform default charset and wrapped as an OCTET STRING before each
	 * operation.
	 */
	static byte[] data = "This is a test message".getBytes();
	static SMIMEUtil util;
	
    public static void init()
    {
		// The provider must be registered before the getInstance calls below name it.
		Security.addProvider(new TmaxProvider());
		
		try {
		    util = new SMIMEUtil();
		    
		    // The casts to X509CertificateObject depend on the factory coming from the registered
		    // provider.
		    CertificateFactory cf = CertificateFactory.getInstance("X.509", "Tmax");
		    recipientCert = (X509CertificateObject)cf.generateCertificate(new ByteArrayInputStream(Files.readAllBytes(Paths.get(recipientCertPath))));
	        caCert = (X509CertificateObject)cf.generateCertificate(new ByteArrayInputStream(Files.readAllBytes(Paths.get(caCertPath))));
	        signerCert = (X509CertificateObject)cf.generateCertificate(new ByteArrayInputStream(Files.readAllBytes(Paths.get(signerCertPath))));
	        
	        KoreanKeySpecUtil kksu = new KoreanKeySpecUtil();
	        // decryptInit reads the encrypted key file. decryptFinal takes the password and
	        // returns the KeySpec that the RSA KeyFactory turns into the signer's PrivateKey.
	        kksu.decryptInit(new ByteArrayInputStream(Files.readAllBytes(Paths.get(signerKeyPath))));
	        
			KeySpec keyspec = kksu.decryptFinal("12".toCharArray());
	        KeyFactory kf = KeyFactory.getInstance("RSA", "Tmax");
	        
	        signerKey = kf.generatePrivate(keyspec);
		} catch (Exception ex) {
		    ex.printStackTrace();
		}
    }
    
    public static void signed()
    {
		try {
		    SMIMEv3 sMIMEv3 = new SMIMEv3();
		    // The issuer is taken from the certificate's parsed structure, with no round trip
		    // through a DN string.
		    IssuerAndSerialNumber is = new IssuerAndSerialNumber(signerCert.getX509CertificateStructure().getIssuer(), signerCert.getSerialNumber());
		    
		    DEREncodable pkcs7Data = sMIMEv3.doSigned(new DEROctetString(data), ContentInfo.data, 
            										signerKey, new X509CertificateObject[]{ signerCert, caCert }, 
            										new SignerIdentifier(is), null); 
	    
			// Creates the file in the working directory, replacing any earlier output with the
			// same name.
			FileOutputStream fos = new FileOutputStream("test_new2_pkcs7_signed.der");
			fos.write(Util.toBytes(pkcs7Data));
			fos.close();
		} catch(Exception ex) {
		    ex.printStackTrace();
		}
    }
    
    public static void digested()
    {
		try { 
		    SMIMEv3 sMIMEv3 = new SMIMEv3();
		    // The input is the DER OCTET STRING of the message, the same wrapping the other
		    // scenarios use.
		    DEREncodable pkcs7Data = sMIMEv3.doDigested(new DEROctetString(data), ContentInfo.data);
		    
			FileOutputStream fos = new FileOutputStream("test_new_pkcs7_digested.der");
			fos.write(Util.toBytes(pkcs7Data));
			fos.close();
		} catch(Exception ex) {
		    ex.printStackTrace();
		}
    }
    
    public static void encrypted()
    {
		try { 
			// A fresh random 16-byte key is made on each run and named by the SEED-CBC OID, the
			// algorithm passed to doEncrypted. It is not saved, so the written file cannot be
			// decrypted later.
			byte[] keyBytes = new byte[16];
		    SecureRandom random = new SecureRandom();
		    random.nextBytes(keyBytes);
		    
		    Key key = new SecretKeySpec(keyBytes, PKCSObjectIdentifiers.SEEDCBC.getId());
		    SMIMEv3 sMIMEv3 = new SMIMEv3();
		    
		    DEREncodable pkcs7Data = sMIMEv3.doEncrypted(new DEROctetString(data), ContentInfo.data, 
		    												key, PKCSObjectIdentifiers.SEEDCBC);
		    
		    
			FileOutputStream fos = new FileOutputStream("test_new_pkcs7_encrypted.der");
			fos.write(Util.toBytes(pkcs7Data));
			fos.close();
		} catch(Exception ex) {
		    ex.printStackTrace();
		}
    }
    
    public static void enveloped()
    {
		try { 
	        byte[] keyBytes = new byte[16];
		    SecureRandom random = new SecureRandom();
		    random.nextBytes(keyBytes);
		    
		    Key key = new SecretKeySpec(keyBytes, PKCSObjectIdentifiers.SEEDCBC.getId());
		    SMIMEv3 sMIMEv3 = new SMIMEv3();
		    
		    // 수신자 인증서로 RecipientInfo를 만들어 SEEDCBC로 Enveloped
		    DEREncodableVector recipientVector = new DEREncodableVector();
		    // Each RecipientInfo added to this vector is built from a recipient certificate and
		    // the same content key passed to doEnveloped. The DERSet below holds one entry per
		    // recipient.
		    recipientVector.add(util.generateRecipientInfo(recipientCert, key));
		    DEREncodable pkcs7Data = sMIMEv3.doEnveloped(new DEROctetString(data), ContentInfo.data, 
		    												key, PKCSObjectIdentifiers.SEEDCBC, new DERSet(recipientVector));
	    
			FileOutputStream fos = new FileOutputStream("test_new_pkcs7_enveloped.der");
			fos.write(Util.toBytes(pkcs7Data));
			fos.close();
		} catch(Exception ex) {
		    ex.printStackTrace();
		}
    }
    
    public static void testV2_SignedAndEnveloped()
    {
		try { 
		    byte[] keyBytes = new byte[16];
		    SecureRandom random = new SecureRandom();
		   	random.nextBytes(keyBytes);
		   	
		   	// This key, named "SEED", is paired with SEEDCBC in the call below.
		   	Key key = new SecretKeySpec(keyBytes, "SEED");
		    
		    SMIMEv2 sMIMEv2 = new SMIMEv2(new SMIMEUtil());
		    
		    // The signer identifier pairs the structured issuer with signerCert's serial number.
		    IssuerAndSerialNumber is = new IssuerAndSerialNumber(signerCert.getX509CertificateStructure().getIssuer(), signerCert.getSerialNumber());
		    
		    DEREncodable pkcs7Data = sMIMEv2.doSignedAndEnveloped(new DEROctetString(data), ContentInfo.data, 
		    										signerKey, new X509CertificateObject[]{ signerCert, caCert }, 
		    										new SignerIdentifier(is), key, PKCSObjectIdentifiers.SEEDCBC,
		    										new X509CertificateObject[] { recipientCert }, 
		    										null, null, false);
	    
		    // The file name records the SEED-CBC content algorithm used above.
		    FileOutputStream fos = new FileOutputStream("test_new_pkcs7_signed_enveloped_seedcbc.der");
			fos.write(Util.toBytes(pkcs7Data));
			fos.close();
		} catch(Exception ex) {
		    ex.printStackTrace();
		}
    }
    
    
	public static void main(String[] args) {
	    System.out.println("load key infos.......");
	    // init must run before signed, which reads signerCert, caCert and signerKey.
	    init();
	    System.out.println("done.......");
	    
	    System.out.println("generate signed data.......");
	    signed();
	}

}
