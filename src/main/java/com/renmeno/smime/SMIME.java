/*
 * Builds and reads CMS/PKCS#7 messages: it wraps content in signed, encrypted and digested
 * ContentInfo structures, dispatches a parsed ContentInfo to the structure for its content type,
 * and checks the signatures on SignedData. Byte encoding, algorithm instances, certificate lookup
 * and randomness all come from the SMIMEUtil held in util. unSigned stores the message's
 * certificate set in _signerCerts, and getSignerCertificates reads it, so that getter reflects
 * only the most recent unSigned call. Enveloping and the version number are left to subclasses.
 */
package com.renmeno.smime;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import com.renmeno.asn1.cms.DigestedData;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EncryptedData;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import com.renmeno.asn1.pkcs.PKCSObjectIdentifiers;
import com.renmeno.asn1.pkcs.SignedAndEnvelopedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import com.renmeno.jce.provider.X509CRLObject;
import com.renmeno.jce.provider.X509CertificateObject;
import com.renmeno.smime.util.SMIMEUtil;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

public abstract class SMIME{
	public final static DERObjectIdentifier SEEDCBC = PKCSObjectIdentifiers.SEEDCBC;
	public final static DERObjectIdentifier DESEDECBC = PKCSObjectIdentifiers.des_EDE3_CBC;
	/**
	 * Public algorithm identifiers; the first two alias PKCSObjectIdentifiers constants and the
	 * rest are built here from dotted strings.
	 */
	public final static DERObjectIdentifier ARIA128 = new DERObjectIdentifier("1.2.410.200004.1.80");
	public final static DERObjectIdentifier ARIA128CBC = new DERObjectIdentifier("1.2.410.200004.1.81");
	public final static DERObjectIdentifier ARIA192 = new DERObjectIdentifier("1.2.410.200004.1.82");
	public final static DERObjectIdentifier ARIA192CBC = new DERObjectIdentifier("1.2.410.200004.1.83");
	public final static DERObjectIdentifier ARIA256 = new DERObjectIdentifier("1.2.410.200004.1.84");
	public final static DERObjectIdentifier ARIA256CBC = new DERObjectIdentifier("1.2.410.200004.1.85");
	
	/**
	 * Certificate set of the last SignedData given to unSigned; it is not set before unSigned
	 * runs.
	 */
	protected ASN1Set _signerCerts;
	public SMIMEUtil util; 
	
	/**
	 * Creates its own SMIMEUtil; the other constructor lets several instances share one.
	 */
	public SMIME(){
		util = new SMIMEUtil();
	}

	public SMIME(SMIMEUtil util){
		this.util = util;
	}
	
	/**
	 * Sorted by util from _signerCerts, so call unSigned first.
	 */
	public List getSignerCertificates(){
		return util.sortCertifcates(_signerCerts);
	}

	/**
	 * Reads exactly one ASN.1 object, reusing the stream if it already is an ASN1InputStream
	 * rather than wrapping it a second time; that object must be a ContentInfo.
	 */
	public static DEREncodable getInstance(InputStream input) throws Exception{
		ASN1InputStream dis = null;

		if(input instanceof ASN1InputStream){
			dis = (ASN1InputStream)input;
		}
		else{
			dis = new ASN1InputStream(input);
		}
		
		ContentInfo contentInfo = ContentInfo.getInstance(dis.readObject());

		return getInstance(contentInfo);
	}
	
	/**
	 * Returns the parsed inner structure, not the ContentInfo, so callers must test its class; any
	 * other content type, plain data included, throws.
	 */
	public static DEREncodable getInstance(ContentInfo contentInfo) throws Exception{
		if(contentInfo.getContentType().equals(ContentInfo.signedAndEnvelopedData)){
			return SignedAndEnvelopedData.getInstance(contentInfo.getContent());
		}
		else if(contentInfo.getContentType().equals(ContentInfo.signedData)){
			return SignedData.getInstance(contentInfo.getContent());
		}
		else if(contentInfo.getContentType().equals(ContentInfo.encryptedData)){
			return EncryptedData.getInstance(contentInfo.getContent());
		}
		else if(contentInfo.getContentType().equals(ContentInfo.envelopedData)){
			return EnvelopedData.getInstance(contentInfo.getContent());
		}
		else if(contentInfo.getContentType().equals(ContentInfo.digestedData)){
			return DigestedData.getInstance(contentInfo.getContent());
		}
		
		throw new Exception("Unsupported content type:"+contentInfo);
		
	}
	
	/**
	 * Signs without signed or unsigned attributes.
	 */
	public DEREncodable doSigned(DEREncodable data, DERObjectIdentifier dataType, PrivateKey signerKey, X509CertificateObject[] certChain,SignerIdentifier si, X509CRLObject[] crls) throws Exception{
		return doSigned(data, dataType, signerKey, certChain,si, crls,null,null);
	}

	/**
	 * Always uses SHA-1, naming the signature "SHA1With" plus the key algorithm, so an RSA key
	 * gives "SHA1WithRSA". With a null signerKey no signer info is made, which yields a SignedData
	 * carrying only content, certificates and CRLs. The result is the DER encoding of a signedData
	 * ContentInfo.
	 */
	public DEREncodable doSigned(DEREncodable data, DERObjectIdentifier dataType, PrivateKey signerKey, X509CertificateObject[] certChain,SignerIdentifier signerIdentifier, X509CRLObject[] crls,ASN1Set authenticatedAttrs, ASN1Set unAuthenticatedAttrs) throws Exception{
		DEREncodableVector signerInfos = new DEREncodableVector();
		byte[] bytes = util.toBytes(data);
		
		//CreateSignerInfo
		if(signerKey!=null){
			// Content is required only when signing; without a key bytes may be null and the
			// encapsulated content is then left out.
			if(bytes==null){
				throw new Exception("Content not specified");
			}
			Signature signature = util.getSignatureInstance("SHA1With"+signerKey.getAlgorithm());
			signature.initSign(signerKey);
			// with signed attributes the signature covers their DER encoding, not the content
			byte[] covered = authenticatedAttrs==null?bytes:util.toBytes(authenticatedAttrs);
			// For unSigned to accept this, authenticatedAttrs must hold a messageDigest attribute
			// with the SHA-1 of bytes, since getSignedBytes checks it against the content.
			signature.update(covered, 0 ,covered.length);
			byte[] signedContent = signature.sign();

			DERObjectIdentifier enc = null;
			// Maps the key algorithm to the signature-encryption identifier; any other algorithm,
			// such as EC, throws here even though signing already succeeded.
			if(signerKey.getAlgorithm().equalsIgnoreCase("RSA")){
				enc = PKCSObjectIdentifiers.rsaEncryption;
			}
			else if(signerKey.getAlgorithm().equalsIgnoreCase("DSA")){
				enc = X9ObjectIdentifiers.id_dsa;
			}
			else{
				throw new Exception("Unsupported Algorithm:"+signerKey.getAlgorithm());
			}
			SignerInfo signerInfo = new SignerInfo(signerIdentifier, new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1), authenticatedAttrs, new AlgorithmIdentifier(enc), new DEROctetString(signedContent), unAuthenticatedAttrs);
			signerInfos.add(signerInfo.getDERObject());
		}

		//create digestAlgorithm
		DEREncodableVector digestAlgorithms = new DEREncodableVector();
		// SHA-1 is listed once as the only digest algorithm, even when there is no signer.
		digestAlgorithms.add(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1));

		//createSignedData
		ContentInfo dataContentInfo = new ContentInfo(dataType, bytes==null?null:new DEROctetString(bytes));
		DEREncodableVector signerCertsVector = new DEREncodableVector();
		if(certChain!=null){
			for(int j=0; j<certChain.length; j++){
				signerCertsVector.add(certChain[j].getX509CertificateStructure());
			}
		}
		DEREncodableVector crlsVector = new DEREncodableVector();
		if(crls!=null){
			for(int i=0; i<crls.length; i++){
				crlsVector.add(crls[i].getCertificateList());
			}
		}

		// Empty certificate or CRL vectors become null so those optional fields are omitted
		// instead of encoded as empty sets.
		SignedData signedData = new SignedData(new DERSet(digestAlgorithms), dataContentInfo, (signerCertsVector.size()==0?null:new DERSet(signerCertsVector)), (crlsVector.size()==0?null:new DERSet(crlsVector)), new DERSet(signerInfos));

		//ContentInfo
		ContentInfo signedContentInfo = new ContentInfo(ContentInfo.signedData, signedData.getDERObject());

		return signedContentInfo.getDERObject();
	}

	
	/**
	 * Verifies every signer info against the encapsulated content and returns that content; the
	 * first failing signer throws. The content is expected to be embedded as an octet string.
	 */
	public byte[] unSigned(SignedData signedData, X509CertificateObject signer) throws Exception{
		ContentInfo content = signedData.getEncapContentInfo();
		ASN1Set signerInfos = signedData.getSignerInfos();
		if(signerInfos.size() == 0){
			throw new Exception("Invalid Message:No signer info found");
		}
		ASN1OctetString cont = (ASN1OctetString)content.getContent();
		byte[] signed = cont.getOctets();

		// Kept for getSignerCertificates and for looking up signers below.
		_signerCerts = signedData.getCertificates();
		X509CertificateObject given = signer;

		for(int i=0; i<signerInfos.size(); i++){
			SignerInfo signerInfo = SignerInfo.getInstance(signerInfos.getObjectAt(i));
			// Reset on each pass so a certificate found for one signer info is not carried over to
			// the next.
			signer = given;
			
			SignerIdentifier sid = signerInfo.getSID();
			// An untagged identifier is an issuer and serial number: a caller-given certificate
			// must match both, otherwise the certificate is looked up in the message's set. For a
			// tagged identifier the given certificate is used as is, or looked up when none was
			// given.
			if(!sid.isTagged()){
        IssuerAndSerialNumber is = IssuerAndSerialNumber.getInstance(sid.getId());
        if(signer != null){
          if(!is.getName().equals( signer.getX509CertificateStructure().getIssuer()) || 
    	       !is.getSerialNumber().getValue().equals(signer.getSerialNumber())){
    	       System.err.println(is.getName());
    	       System.err.println(signer.getX509CertificateStructure().getSubject());
    	       System.err.println(is.getSerialNumber().getValue());
    	       System.err.println(signer.getSerialNumber());
            throw new Exception("Certificate for verifing signature not found");
          }
        }
        else{
          signer = util.getCert(_signerCerts, sid);
        }
      }
      else if(signer == null){
        signer = util.getCert(_signerCerts, sid);
      }
      
			if(signer == null){
				throw new InvalidKeyException("Certificate for verifing signature not found");
			}
			// The verifier is chosen by util from the dotted form of the signer info's
			// digest-encryption algorithm.
			Signature signature = util.getSignatureInstance(signerInfo.getDigestEncryptionAlgorithm().getObjectId().getId());
			signature.initVerify(signer.getPublicKey());
			// Either the content itself or the encoded signed attributes, as chosen by
			// getSignedBytes.
			signature.update(getSignedBytes(signerInfo, signed));
			if(!signature.verify(signerInfo.getEncryptedDigest().getOctets())){
				throw new Exception("Invalid Signature:"+signer.getIssuerDN().getName()+":"+signer.getSerialNumber());
			}
		}
		
		return signed;
	}
	
	/**
	 * What a signer info's signature covers: the content, or the DER encoding of its signed
	 * attributes, whose message digest must then match the content.
	 */
	protected byte[] getSignedBytes(SignerInfo signerInfo, byte[] content) throws Exception{
		ASN1Set signedAttrs = signerInfo.getAuthenticatedAttributes();
		if(signedAttrs == null){
			return content;
		}
		// Digests the content with the signer info's own digest algorithm and compares, in
		// constant time, against the first value of the messageDigest attribute; a missing
		// attribute counts as a mismatch.
		Attribute messageDigest = new AttributeTable(signedAttrs).get(CMSAttributes.messageDigest);
		byte[] digest = util.getMessageDigestInstance(signerInfo.getDigestAlgorithm().getObjectId().getId()).digest(content);
		if(messageDigest == null || !MessageDigest.isEqual(digest, ((ASN1OctetString)messageDigest.getAttrValues().getObjectAt(0)).getOctets())){
			throw new Exception("Invalid Signature:message digest does not match the content");
		}
		// Encoded through util.toBytes, the same way doSigned encodes authenticatedAttrs before
		// signing, so both sides sign and verify the same bytes.
		return util.toBytes(signedAttrs);
	}

	/**
	 * Supplied by subclasses.
	 */
	public abstract int getVersion();

	/**
	 * Subclasses build the enveloped form, including recipient handling.
	 */
	public abstract DEREncodable doEnveloped(DEREncodable data,DERObjectIdentifier dataType, DERObjectIdentifier symmAlgo, ASN1Set unprotectedAttrs) throws Exception;

	/**
	 * Without unprotected attributes the EncryptedData gets version 0.
	 */
	public DEREncodable doEncrypted(DEREncodable data, DERObjectIdentifier dataType, Key key, DERObjectIdentifier keyAlgo) throws Exception{
		return doEncrypted(data, dataType, key, keyAlgo,null);
	}
	
	/**
	 * The IV is one cipher block of random bytes from util.random, e.g. 8 bytes for a 64-bit block
	 * cipher, and is stored as the algorithm parameters so the receiver can decrypt; the key
	 * itself is never included and must reach the receiver by other means.
	 */
	public DEREncodable doEncrypted(DEREncodable data, DERObjectIdentifier dataType, Key key, DERObjectIdentifier keyAlgo, ASN1Set unprotectedAttrs) throws Exception{
		Cipher symmCipher = util.getCipherInstance(keyAlgo.getId());
		byte[] iv = new byte[symmCipher.getBlockSize()];
		util.random.nextBytes(iv);
		symmCipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] encryptedContent = symmCipher.doFinal(util.toBytes(data));

		AlgorithmIdentifier encryptionAlgorithm = new AlgorithmIdentifier(keyAlgo, new DEROctetString(iv));
		EncryptedContentInfo encryptedContentInfo = new EncryptedContentInfo(dataType, encryptionAlgorithm, new DEROctetString(encryptedContent));

		// version 2 when unprotected attributes are present, otherwise version 0
		DEREncodableVector encryptedData = new DEREncodableVector();
		if(unprotectedAttrs!=null){
			encryptedData.add(new DERInteger(2));
			encryptedData.add(encryptedContentInfo);
			encryptedData.add(unprotectedAttrs);
		}
		else{
			encryptedData.add(new DERInteger(0));
			encryptedData.add(encryptedContentInfo);
		}
		ContentInfo contentInfo = new ContentInfo(ContentInfo.encryptedData, new DERSequence(encryptedData));

		return contentInfo.getDERObject();
	}
	
	/**
	 * Hashes util.toBytes(data) with SHA-1 and embeds data itself as the inner content next to the
	 * digest.
	 */
	public DEREncodable doDigested(DEREncodable data, DERObjectIdentifier dataType) throws Exception{
		MessageDigest digest = util.getMessageDigestInstance("SHA1");
		byte[] digested = digest.digest(util.toBytes(data));
		
		DigestedData digestedData = new DigestedData(new AlgorithmIdentifier(X509ObjectIdentifiers.id_SHA1), new ContentInfo(dataType, data), new DEROctetString(digested));
		
		// Unlike the other builders this returns the ContentInfo object rather than its DER
		// object.
		return new ContentInfo(ContentInfo.digestedData, digestedData.getDERObject());
	}
}
