/*
 * Encrypts content under a symmetric key and packages the ciphertext, the IV and the recipient
 * infos as CMS EnvelopedData inside a ContentInfo, returned as a DER object. There are two
 * families of overloads. Those given a Key encrypt through a JCE Cipher obtained from util. Those
 * without a Key hand encryption to EncryptedContentInfoGenerator, which draws its own key and IV.
 * Shorter overloads pass null for the originator info and attributes and forward to a
 * seven-argument form.
 */
package com.renmeno.smime;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.OriginatorInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.renmeno.smime.util.EncryptedContentInfoGenerator;
import com.renmeno.smime.util.SMIMEUtil;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * SMIMEv3 
 * Builds CMS EnvelopedData wrapped in a ContentInfo.
 * @see SMIME
 */
public class SMIMEv3 extends SMIME {

	/**
	 * RID setup issuerAndSerabialNumber 사용 
	 */
	public static final int RECIPIENTINFO_ISSUERSERIAL = 0; 

	/**
	 * RID setup with SKI
	 */	
	public static final int RECIPIENTINFO_SUBJECTKEYID = 2;

	/**
	 * OriginatorID setup for IssuerAndserialNumber
	 */	
	public static final int ORIGINATORID_ISSUERANDSERIAL = -1;

	/**
	 * OriginatorID setup for Subject key Identifier
	 */
	public static final int ORIGINATORID_SUBJECTKEYID = 0;
	
	/**
	 * OriginatorID setup for Originator Public key   use case 
	 */
	public static final int ORIGINATORID_ORIGINATORPUBKEY = 1;

	public SMIMEv3() {
		super(new SMIMEUtil());
	}

	public SMIMEv3(SMIMEUtil u) {
		super(u);
	}

	public DEREncodable doEnveloped(DEREncodable origData, DERObjectIdentifier contentType, Key symmKey, DERObjectIdentifier symmAlgOid,
		    ASN1Set recipientInfos) throws Exception {
    	// Same as the six-argument overload, with null as the originator info.
    	return doEnveloped(origData, contentType, symmKey, symmAlgOid, recipientInfos, null);
	}

	public DEREncodable doEnveloped(DEREncodable origData, DERObjectIdentifier contentType, Key symmKey, DERObjectIdentifier symmAlgOid,
		    ASN1Set recipientInfos,	final OriginatorInfo orgInfo) throws Exception 
	{
		  // The argument order changes here: orgInfo moves ahead of recipientInfos, and null is
		  // passed as the attributes.
		  return doEnveloped(origData, contentType, symmKey, symmAlgOid, orgInfo, recipientInfos, null);
	}

	public DEREncodable doEnveloped(DEREncodable origData, DERObjectIdentifier contentType, Key symmKey, DERObjectIdentifier symmAlgOid,
		    final OriginatorInfo orgInfo, ASN1Set recipientInfos, ASN1Set attributes) throws Exception 
	{
		 // IV length follows the cipher's block size and is filled with random bytes
		 Cipher cipher = util.getCipherInstance(symmAlgOid.getId());
		 byte[] iv = new byte[cipher.getBlockSize()];
		 util.random.nextBytes(iv);
		 // The key must suit the cipher returned for symmAlgOid; otherwise init throws, and the
		 // exception propagates to the caller.
		 cipher.init(Cipher.ENCRYPT_MODE, symmKey, new IvParameterSpec(iv));
		 
		 // Encrypts the whole byte form of origData, as produced by util.toBytes, in a single
		 // doFinal call.
		 byte[] encryptedData = cipher.doFinal(util.toBytes(origData));
		 
		 // The IV travels as the OCTET STRING parameters of the content-encryption algorithm
		 // identifier, so a recipient can rebuild the cipher from the message alone.
		 AlgorithmIdentifier encryptionAlgorithm = new AlgorithmIdentifier(symmAlgOid, new DEROctetString(iv));
		 EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(contentType, encryptionAlgorithm, new DEROctetString(
			    encryptedData));
		 
		 // attributes fills the unprotected-attributes slot of EnvelopedData; orgInfo and
		 // attributes may each be null when reached through the shorter overloads.
		 EnvelopedData envelopedData = new EnvelopedData(orgInfo, recipientInfos, encryptedContentInfo, attributes);
		 // Labels the EnvelopedData with the envelopedData content type before its DER form is
		 // returned.
		 ContentInfo contentInfo = new ContentInfo(ContentInfo.envelopedData, envelopedData.getDERObject());
		 
		 return contentInfo.getDERObject();
	}

	public DEREncodable doEnveloped(DEREncodable origData, DERObjectIdentifier contentType, DERObjectIdentifier symmAlgOid,
		    ASN1Set recipientInfos) throws Exception {
		return doEnveloped(origData, contentType, symmAlgOid, recipientInfos, null);
	}

	public DEREncodable doEnveloped(DEREncodable origData, DERObjectIdentifier contentType, DERObjectIdentifier symmAlgOid,
		    ASN1Set recipientInfos, final OriginatorInfo orgInfo) throws Exception 
	{
		  // Same reordering as in the keyed family: orgInfo goes before recipientInfos, and
		  // attributes is null.
		  return doEnveloped(origData, contentType, symmAlgOid, orgInfo, recipientInfos, null);
	}

	public DEREncodable doEnveloped(DEREncodable origData, DERObjectIdentifier contentType, DERObjectIdentifier symmAlgOid,
		    final OriginatorInfo orgInfo, ASN1Set recipientInfos, ASN1Set attributes) throws Exception 
	{
 		 // A new generator is made on each call, so its IV and key state never carries over
 		 // between calls.
 		 EncryptedContentInfoGenerator eciGen = new EncryptedContentInfoGenerator(util);		
 		 // generate_ draws a fresh random key and a 16-byte IV, encrypts origData, and records the
 		 // IV in the algorithm parameters; recipientInfos is used exactly as passed.
 		 EncryptedContentInfo encryptedData = 
 		 	 	eciGen.generate_(origData, contentType, symmAlgOid);
 				
 		 EnvelopedData envelopedData = new EnvelopedData(orgInfo, recipientInfos, encryptedData, attributes);
		 ContentInfo contentInfo = new ContentInfo(ContentInfo.envelopedData, envelopedData.getDERObject());
		 
		 return contentInfo.getDERObject();
	}
	
	/**
	 * Returns the S/MIME version.
	 */
	public int getVersion() {	return 3; }
	
}
