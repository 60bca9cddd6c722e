/*
 * Round-trips the PKCS#7 content types through SMIMEv2 using one fixed test message. Each scenario
 * builds a structure (digested, encrypted, enveloped, signed, or signed-and-enveloped), turns it
 * into DER bytes, parses those bytes back, and then verifies or decrypts them to recover the
 * message. init must run first. It registers the security provider and fills the shared static
 * certificates, signer key and SMIMEUtil that the scenarios read. main runs init and then only the
 * signed-and-enveloped round trip. Every method prints and swallows its exceptions, so a failed
 * init leaves the static fields null for later calls.
 */
package test;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import com.renmeno.asn1.cms.DigestedData;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EncryptedData;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import com.renmeno.asn1.pkcs.PKCSObjectIdentifiers;
import com.renmeno.asn1.pkcs.SignedAndEnvelopedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import com.renmeno.jce.provider.TmaxProvider;
import com.renmeno.jce.provider.X509CertificateObject;
import com.renmeno.smime.SMIME;
import com.renmeno.smime.SMIMEv2;
import com.renmeno.smime.util.SMIMEUtil;
import com.renmeno.util.SunBase64;
import com.renmeno.util.Util;
import com.renmeno.util.key.KoreanKeySpecUtil;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MIMEv2Test2
{
    public static final String caCertPath 	= "data/tmax.der";
	public static final String recipientCertPath = "data/user/kmCert.der";
	public static final String recipientKeyPath 	= "data/user/kmPri.key";
	public static final String signerCertPath	= "data/user/signCert.der";
	public static final String signerKeyPath	= "data/user/signPri.key";
	/**
	 * These certificates are parsed once in init and shared by the scenarios. They stay null if
	 * any step of init throws.
	 */
	static X509CertificateObject recipientCert;
	static X509CertificateObject signerCert;
	static X509CertificateObject caCert;
	
	/**
	 * Decrypted in init from the password-protected key file. It is used by both signing
	 * scenarios.
	 */
	static PrivateKey signerKey;
	
	/**
	 * Encoded with the platform default charset. Every scenario wraps it in a DER OCTET STRING
	 * before processing, so decrypted or verified output has to be unwrapped the same way to get
	 * these bytes back.
	 */
	static byte[] data = "This is a test message".getBytes();
	static SMIMEUtil util;
	
    public static void init()
    {
		// The provider has to be registered before the getInstance calls below request it by name.
		// If a provider with the same name is already installed, addProvider leaves the list
		// unchanged.
		Security.addProvider(new TmaxProvider());
		
		try {
		    util = new SMIMEUtil();
		    
		    // The casts to X509CertificateObject rely on the factory coming from the registered
		    // provider rather than the default one.
		    CertificateFactory cf = CertificateFactory.getInstance("X.509", "Tmax");
		    recipientCert = (X509CertificateObject)cf.generateCertificate(new ByteArrayInputStream(Files.readAllBytes(Paths.get(recipientCertPath))));
	        caCert = (X509CertificateObject)cf.generateCertificate(new ByteArrayInputStream(Files.readAllBytes(Paths.get(caCertPath))));
	        signerCert = (X509CertificateObject)cf.generateCertificate(new ByteArrayInputStream(Files.readAllBytes(Paths.get(signerCertPath))));
	        
	        
	        KoreanKeySpecUtil kksu = new KoreanKeySpecUtil();
	        // The key file is encrypted. decryptInit reads it, decryptFinal takes the password and
	        // returns a KeySpec, and the RSA KeyFactory turns that spec into the PrivateKey.
	        kksu.decryptInit(new ByteArrayInputStream(Files.readAllBytes(Paths.get(signerKeyPath))));
	        
			KeySpec keyspec = kksu.decryptFinal("12".toCharArray());
	        KeyFactory kf = KeyFactory.getInstance("RSA", "Tmax");
	        
	        signerKey = kf.generatePrivate(keyspec);
		} catch (Exception ex) {
		    ex.printStackTrace();
		}
    }
    
    public static void digested()
    {
		try {
		    SMIMEv2 sMIMEv2 = new SMIMEv2(new SMIMEUtil());
		    
		    DEREncodable pkcs7Data = sMIMEv2.doDigested(new DEROctetString(data), ContentInfo.data);
		    // These DER bytes are used twice: printed as PEM text and parsed back below, so both
		    // reflect exactly what doDigested produced.
		    byte[] result = Util.toBytes(pkcs7Data.getDERObject());
		    
            String strRet = sMIMEv2.util.formatPEM(SunBase64.byteArrayToBase64(result), "PKCS7");
		    System.out.println("Message Digest 결과 \n" + strRet);
		    
		    ByteArrayInputStream bais = new ByteArrayInputStream(result);
		    // getInstance returns the inner content object, so the cast holds only because the
		    // input is digested data.
		    DigestedData digestedData = (DigestedData) SMIMEv2.getInstance(bais);
		    
		    byte[] digestPrev, digested;
		    digestPrev = digestedData.getDigest().getOctets();
		    System.out.println("추출한 digest : " + SunBase64.byteArrayToBase64(digestPrev));
		    
            // The digest is recomputed with the algorithm named inside the parsed structure. It is
            // taken over the full DER encoding of the OCTET STRING (tag and length included), not
            // over the raw message. The comparison below only matches if doDigested hashed that
            // same encoding.
            String strDigestAlgorithm = digestedData.getDigestAlgorithm().getObjectId().getId();
            MessageDigest digest = util.getMessageDigestInstance(strDigestAlgorithm);
            digested = digest.digest(Util.toBytes(new DEROctetString(data)));
		    
		    System.out.println("새로만든 digest : " + SunBase64.byteArrayToBase64(digested));
		    // isEqual compares whole arrays, and arrays of different lengths count as unequal.
		    if (MessageDigest.isEqual(digestPrev, digested))
		    	System.out.println("▷ Digest 검증됨");
		    else
		    	System.out.println("▷ Digest 검증 실패");
		} catch(Exception ex) {
		    ex.printStackTrace();
		}
    }
    
    public static void encrypted()
    {
		try { 
			// A fresh random 16-byte key is made on each run, so only this in-memory key can
			// decrypt the result. It is named by the SEED-CBC OID string, the same algorithm
			// passed to doEncrypted.
			byte[] keyBytes = new byte[16];
		    SecureRandom random = new SecureRandom();
		    random.nextBytes(keyBytes);
		    
		    Key key = new SecretKeySpec(keyBytes, PKCSObjectIdentifiers.SEEDCBC.getId());
		    SMIMEv2 sMIMEv2 = new SMIMEv2(new SMIMEUtil());
		    
		    DEREncodable pkcs7Data = sMIMEv2.doEncrypted(new DEROctetString(data), ContentInfo.data, 
		    												key, PKCSObjectIdentifiers.SEEDCBC);
		    
		    byte[] result = Util.toBytes(pkcs7Data.getDERObject());
		    ByteArrayInputStream bais = new ByteArrayInputStream(result);
		    EncryptedData encryptedData = (EncryptedData)SMIMEv2.getInstance(bais);
		    
            EncryptedContentInfo encryptedContentInfo = encryptedData.getEncryptedContentInfo();
            AlgorithmIdentifier algorithmIdentifier = encryptedContentInfo.getContentEncryptionAlgorithm();
            DEREncodable param = algorithmIdentifier.getParameters();
            
            // The IV is taken from the algorithm parameters only when they are an OCTET STRING.
            byte[] iv = null;
            if (param != null && param instanceof ASN1OctetString)
                iv = ((ASN1OctetString)param).getOctets();
            
            // The cipher is chosen from the OID recorded in the parsed data, so decryption follows
            // whatever algorithm the encoding declares.
            Cipher symmCipher = util.getCipherInstance(algorithmIdentifier.getObjectId().getId());
            symmCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            
            // doFinal yields the DER bytes of the original OCTET STRING. toDEREncodable parses
            // them back, and getOctets then returns the message.
            byte[] plainText = symmCipher.doFinal(encryptedContentInfo.getEncryptedContent().getOctets());
            DEROctetString octetString = (DEROctetString)util.toDEREncodable(plainText);
            byte[] octet = octetString.getOctets();
            
		    System.out.println("Decrypt 결과 : " + new String(octet));
		} catch(Exception ex) {
		    ex.printStackTrace();
		}
    }
    
    public static void enveloped()
    {
		try {
		    // The recipient key and certificate are loaded here through SMIMEUtil rather than in
		    // init. The envelope is addressed to recipientCerts[0], while unEnveloped is given the
		    // static recipientCert. Both are read from recipientCertPath.
		    PrivateKey recipientKey = util.loadKey(recipientKeyPath);
		    
		    X509Certificate[] recipientCerts = new X509Certificate[1];
            recipientCerts[0] = util.loadCert(recipientCertPath);
            
            SMIMEv2 sMIMEv2 = new SMIMEv2(new SMIMEUtil());
    
            // ARIA128비트 대칭키로 메시지 암호화
		    DERObjectIdentifier alg = SMIME.ARIA128;
		    DEREncodable pkcs7Data = sMIMEv2.doEnveloped(new DEROctetString(data), ContentInfo.data, 
		    											alg, recipientCerts);
		    byte[] result = Util.toBytes(pkcs7Data.getDERObject());
		    ByteArrayInputStream baio = new ByteArrayInputStream(result);
		    // The cast requires the parsed content to be EnvelopedData.
		    EnvelopedData envelopedData = (EnvelopedData) SMIME.getInstance(baio);
		    
		    // 복호화
		    byte[] buf = sMIMEv2.unEnveloped(envelopedData, recipientKey, recipientCert);
		    // The returned buffer is still a DER OCTET STRING, so it is parsed before the message
		    // bytes are taken out.
		    DEROctetString octetString = (DEROctetString)Util.toDEREncodable(buf);
            byte[] octet = octetString.getOctets();
            
		    System.out.println("복호화 결과 : " + new String(octet));
		} catch(Exception ex) {
		    ex.printStackTrace();
		}
    }
    
    public static void signed()
    {
		try {
		    SMIMEv2 sMIMEv2 = new SMIMEv2(new SMIMEUtil());
		    
		    X509Certificate cert = sMIMEv2.util.loadCert(signerCertPath);
		    // The issuer DN string comes from the freshly loaded certificate and the serial from
		    // signerCert. Both are read from signerCertPath.
		    IssuerAndSerialNumber is = new IssuerAndSerialNumber(new X509Name(cert.getIssuerDN().getName()), signerCert.getSerialNumber());
		    
		    // The certificate array lists the signer certificate first, followed by the CA
		    // certificate.
		    DEREncodable pkcs7Data = sMIMEv2.doSigned(new DEROctetString(data), ContentInfo.data, 
		    										signerKey, new X509CertificateObject[]{ signerCert, caCert }, 
		    										new SignerIdentifier(is), null); 
	    
		    byte[] result = Util.toBytes(pkcs7Data.getDERObject());
		    ByteArrayInputStream bais = new ByteArrayInputStream(result);
		    SignedData signedData = (SignedData)SMIMEv2.getInstance(bais);
		    
		    // 전자 서명 검증
		    byte[] plainText = sMIMEv2.unSigned(signedData, signerCert);
		    // unSigned returns the encapsulated content still DER-wrapped, so it is unwrapped as
		    // in the other scenarios.
		    DEROctetString octetString = (DEROctetString)util.toDEREncodable(plainText);
            byte[] octet = octetString.getOctets();
            
		    System.out.println("서명 검증 완료 : " + new String(octet));
		} catch(Exception ex) {
		    ex.printStackTrace();
		}
    }
    
    public static void testV2_SignedAndEnveloped()
    {
		try {
		    // A fresh random 16-byte symmetric key is made on each run.
		    byte[] keyBytes = new byte[16];
		    SecureRandom random = new SecureRandom();
		   	random.nextBytes(keyBytes);
		   	
		   	Key key = new SecretKeySpec(keyBytes, "SEED");
		   	
		   	KoreanKeySpecUtil kksu = new KoreanKeySpecUtil();
	        // The recipient private key is decrypted the same way init decrypts the signer key,
	        // because this scenario needs both private keys.
	        kksu.decryptInit(new ByteArrayInputStream(Files.readAllBytes(Paths.get(recipientKeyPath))));
	        
			KeySpec keyspec = kksu.decryptFinal("12".toCharArray());
	        KeyFactory kf = KeyFactory.getInstance("RSA", "Tmax");
	        
	        PrivateKey recipientKey = kf.generatePrivate(keyspec);
		    
		    SMIMEv2 sMIMEv2 = new SMIMEv2(new SMIMEUtil());
		    
		    // The issuer DN is turned into a string and re-parsed as an X509Name, then paired with
		    // signerCert's serial number.
		    IssuerAndSerialNumber is = new IssuerAndSerialNumber(new X509Name(signerCert.getIssuerDN().getName()), signerCert.getSerialNumber());
		    
		    // 서명 후 ARIA128 알고리즘으로 암호화
		    DEREncodable pkcs7Data = sMIMEv2.doSignedAndEnveloped(new DEROctetString(data), ContentInfo.data, 
		    										signerKey, new X509CertificateObject[]{ signerCert, caCert }, 
		    										new SignerIdentifier(is), key, SMIME.ARIA128,
		    										new X509CertificateObject[] { recipientCert }, 
		    										null, null, false);
		    
		    byte[] result = Util.toBytes(pkcs7Data.getDERObject());
		    ByteArrayInputStream baio = new ByteArrayInputStream(result);
		    SignedAndEnvelopedData signedAndEnvelopedData = (SignedAndEnvelopedData) SMIME.getInstance(baio);
		    
		    // 복호화
		    byte[] buf = sMIMEv2.unEnvelopedAndVerify(signedAndEnvelopedData, recipientKey, recipientCert, false);
		    DEROctetString octetString = (DEROctetString)Util.toDEREncodable(buf);
            byte[] octet = octetString.getOctets();
            
		    System.out.println("복호화 결과 : " + new String(octet));
		} catch(Exception ex) {
		    ex.printStackTrace();
		}
    }
    
	public static void main(String[] args) {
	    System.out.println("load key infos.......");
	    // init must come first, because the scenario reads signerKey, signerCert, caCert and
	    // recipientCert.
	    init();
	    System.out.println("done.......\n\n");
	    
	    System.out.println("generate signedAndEnveloped data.......");
	    testV2_SignedAndEnveloped();
	    System.out.println("done.......\n\n");
	}
}
