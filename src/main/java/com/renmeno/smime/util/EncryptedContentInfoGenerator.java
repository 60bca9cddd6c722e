/*
 * Encrypts content with an ARIA or SEED variant chosen by OID through the module's symmetric
 * cipher, and wraps the result as a CMS EncryptedContentInfo with the IV stored as the algorithm
 * parameters. generate takes the caller's key and uses the IV in _iv, drawing and keeping a random
 * one if none was set. generate_ draws its own key and IV on every call and keeps only the key,
 * for getKey. generateEncryptedContentInfo_ encrypts nothing and only wraps the ciphertext and IV
 * it is given.
 */
package com.renmeno.smime.util;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import com.renmeno.smime.SMIME;
import com.renmeno.tmaxssl.tcrypto.ModuleStarter;
import com.renmeno.tmaxssl.tcrypto.SymmCipherImpl;

import java.security.Key;
import java.security.SecureRandom;

public class EncryptedContentInfoGenerator {
	
	/**
	 * Provides toBytes, which turns the ASN.1 content into bytes, and the random generator used
	 * for generate's IV.
	 */
	private SMIMEUtil util;
	/**
	 * IV used only by generate; it is set by setIV or by generate itself and left in place
	 * afterwards, while generate_ never reads or writes it.
	 */
	private byte _iv[];
	/**
	 * The key that generate_ drew last; null until it runs.
	 */
	private byte _key[];
	
	public EncryptedContentInfoGenerator(SMIMEUtil util){
		this.util = util;
	}
	
	public void setIV(byte iv[]){
		// Stores the array reference itself, so later changes made by the caller show up in the
		// next generate call.
		_iv = iv;
	}
	
	public byte [] getIV(){
		return _iv;
	}
	
	public byte [] getKey(){
		return _key;
	}
	
	/**
	 * The key bytes come from symmKey.getEncoded(); their length is not checked in this method.
	 */
	public EncryptedContentInfo generate(DEREncodable origData, DERObjectIdentifier contentType, Key symmKey, DERObjectIdentifier symmAlgOid)
		throws Exception {
	
		ModuleStarter module = ModuleStarter.getInstance();

		SymmCipherImpl cipher = null;
		String symmOid = symmAlgOid.getId();
		// An OID matches only on exact string equality (compareTo returning 0); each of the seven
		// supported OIDs maps to its own cipher id.
		if (symmOid.compareTo(SMIME.ARIA128.getId()) == 0) {
			cipher = SymmCipherImpl.getInstance(module, 51, false);			
		} else if (symmOid.compareTo(SMIME.ARIA128CBC.getId()) == 0) {
			cipher = SymmCipherImpl.getInstance(module, 54, false);
		} else if (symmOid.compareTo(SMIME.ARIA192.getId()) == 0) {
			cipher = SymmCipherImpl.getInstance(module, 52, false);
		} else if (symmOid.compareTo(SMIME.ARIA192CBC.getId()) == 0) {
			cipher = SymmCipherImpl.getInstance(module, 55, false);
		} else if (symmOid.compareTo(SMIME.ARIA256.getId()) == 0) {
			cipher = SymmCipherImpl.getInstance(module, 53, false);
		} else if (symmOid.compareTo(SMIME.ARIA256CBC.getId()) == 0) {
			cipher = SymmCipherImpl.getInstance(module, 56, false);
		} else if (symmOid.compareTo(SMIME.SEEDCBC.getId()) == 0) {
			cipher = SymmCipherImpl.getInstance(module, 24, false);
		} else {
			// Any other OID fails here, before an IV is drawn or _iv changes.
			throw new Exception("Unsupported Algorithm Used");
		}
		
		// a random IV of the block size, 16 bytes for ARIA and SEED, is created unless one was set
		if(_iv == null){
			_iv = new byte[16];
			util.random.nextBytes( _iv );
		}
	
		// Encryption uses _iv as it stands, so a second call on the same instance uses the same IV
		// unless setIV is called between the two calls.
		byte[] encryptedContent = cipher.encrypt(symmKey.getEncoded(), _iv, util.toBytes(origData));		
		AlgorithmIdentifier encryptionAlgorithm = new AlgorithmIdentifier(symmAlgOid, new DEROctetString(_iv));
		
		return new EncryptedContentInfo(contentType, encryptionAlgorithm, new DEROctetString(
			    encryptedContent));
	}
	
	/**
	 * Draws a random key whose size depends on the OID, and a 16-byte IV; the key is kept in _key
	 * for getKey.
	 */
	public EncryptedContentInfo generate_(DEREncodable origData, DERObjectIdentifier contentType, DERObjectIdentifier symmAlgOid)
		throws Exception {
	
 		ModuleStarter module = ModuleStarter.getInstance();
 		
		SymmCipherImpl cipher = null;
		String symmOid = symmAlgOid.getId();
		
		byte[] key = null;
		byte[] iv = null;
		// The first test is case-sensitive and the rest use compareToIgnoreCase; dotted OID
		// strings hold only digits and dots, so both behave as equality.
		if (symmOid.compareTo(SMIME.ARIA128.getId()) == 0) {
			cipher = SymmCipherImpl.getInstance(module, 51);
			// Key length follows the bit size in the OID name: ARIA128 and SEED get 16 bytes,
			// ARIA192 gets 24 and ARIA256 gets 32, while every branch gives a 16-byte IV.
			key = new byte[16];
			iv = new byte[16];
		} else if (symmOid.compareToIgnoreCase(SMIME.ARIA128CBC.getId()) == 0) {
			cipher = SymmCipherImpl.getInstance(module, 54);
			key = new byte[16];
			iv = new byte[16];
		} else if (symmOid.compareToIgnoreCase(SMIME.ARIA192.getId()) == 0) {
			cipher = SymmCipherImpl.getInstance(module, 52);
			key = new byte[24];			
			iv = new byte[16];
		} else if (symmOid.compareToIgnoreCase(SMIME.ARIA192CBC.getId()) == 0) {
			cipher = SymmCipherImpl.getInstance(module, 55);
			key = new byte[24];			
			iv = new byte[16];
		} else if (symmOid.compareToIgnoreCase(SMIME.ARIA256.getId()) == 0) {
			cipher = SymmCipherImpl.getInstance(module, 53);
			key = new byte[32];			
			iv = new byte[16];
		} else if (symmOid.compareToIgnoreCase(SMIME.ARIA256CBC.getId()) == 0) {
			cipher = SymmCipherImpl.getInstance(module, 56);
			key = new byte[32];			
			iv = new byte[16];
		} else if (symmOid.compareToIgnoreCase(SMIME.SEEDCBC.getId()) == 0) {
			cipher = SymmCipherImpl.getInstance(module, 24);
			key = new byte[16];			
			iv = new byte[16];
		} else {
			throw new Exception("Unsupported Algorithm");
		}
		
		// A fresh SecureRandom is made on each call instead of using util's random; the key bytes
		// are drawn first, then the IV.
		SecureRandom wrng = new SecureRandom();
		wrng.nextBytes(key);
		wrng.nextBytes(iv);
		// Overwrites any key from a previous call; the IV is not saved on the instance and appears
		// only in the returned algorithm parameters.
		_key = key;
		
		byte[] data = util.toBytes(origData);
		System.out.println("data "+data.length);
		byte[] encryptedContent = cipher.encrypt(key, iv, data);
		AlgorithmIdentifier encryptionAlgorithm = new AlgorithmIdentifier(symmAlgOid, new DEROctetString(iv));
		
		return new EncryptedContentInfo(contentType, encryptionAlgorithm, new DEROctetString(
			    encryptedContent));
	}
	
	/**
	 * Builds the same structure as the generators from ciphertext and an IV made elsewhere;
	 * nothing here checks that they fit symmAlgOid.
	 */
	public EncryptedContentInfo generateEncryptedContentInfo_(DERObjectIdentifier contentType, DERObjectIdentifier symmAlgOid, byte[] encryptedData, byte iv[]) 
			throws Exception {
		AlgorithmIdentifier encryptionAlgorithm = new AlgorithmIdentifier(symmAlgOid, new DEROctetString(iv));
		return new EncryptedContentInfo(contentType, encryptionAlgorithm, new DEROctetString(encryptedData));
	}
}
