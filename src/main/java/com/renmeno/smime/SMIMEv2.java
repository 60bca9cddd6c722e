package com.renmeno.smime;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.EnvelopedData;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import com.renmeno.asn1.pkcs.PKCSObjectIdentifiers;
import com.renmeno.asn1.pkcs.SignedAndEnvelopedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import com.renmeno.jce.provider.X509CertificateObject;
import com.renmeno.smime.util.EncryptedContentInfoGenerator;
import com.renmeno.smime.util.SMIMEUtil;
import com.renmeno.tmaxssl.tcrypto.AsymmCipherImpl;
import com.renmeno.tmaxssl.tcrypto.ModuleStarter;
import com.renmeno.tmaxssl.tcrypto.SymmCipherImpl;
import com.renmeno.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

public class SMIMEv2 extends SMIME
{
	/**
	 * Leaves util to the SMIME no-argument constructor; doSignedAndEnveloped and
	 * unEnvelopedAndVerify call methods on util directly, so they need it set.
	 */
	public SMIMEv2()
	{
		super();
	}

	public SMIMEv2( SMIMEUtil util )
	{
		super( util );
	}

	/**
	 * pkcs7-envelopedData 생성
	 * @param data
	 * @param dataType
	 * @param symmetricAlgorithm
	 * @param recipientInfos - ASN.1 RecipientInfo 형식으로 encode된 cekValue 의 collection
	 * @return pkcs7-envelopedData 의 ContentInfo
	 * @exception Exception
	 */
	public DEREncodable doEnveloped( DEREncodable data, DERObjectIdentifier dataType, DERObjectIdentifier symmetricAlgorithm, ASN1Set recipientInfos ) throws Exception
	{
		//전자봉투에 사용될 대칭키(cek) 생성
		EncryptedContentInfoGenerator encryptedContentInfoGenerator = new EncryptedContentInfoGenerator( util );
		// No key is passed here, so the content key comes from the generator; the caller's
		// recipientInfos are inserted unchanged and are not checked against that key.
		EncryptedContentInfo encryptedData = encryptedContentInfoGenerator.generate_( data, dataType, symmetricAlgorithm );

		//구조 : version(0), recipientInfos, EncryptedContentInfo
		DEREncodableVector vector = new DEREncodableVector();
		// EnvelopedData fields go in this order: version 0, recipientInfos, encryptedContentInfo;
		// a reader parsing the sequence as EnvelopedData expects exactly that layout.
		vector.add( new DERInteger( 0 ) );
		vector.add( recipientInfos );
		vector.add( encryptedData );

		//pkc7-envelopedData 생성
		ContentInfo contentInfo = new ContentInfo( ContentInfo.envelopedData, new DERSequence( vector ) );

		return contentInfo;
	}

	/**
	 * pkcs7-envelopedData 생성
	 * @param data
	 * @param dataType
	 * @param key
	 * @param symmetricAlgorithm
	 * @param recipientInfos - ASN.1 RecipientInfo 형식으로 encode된 cekValue 의 collection
	 * @return pkcs7-envelopedData 의 ContentInfo
	 * @exception Exception
	 */
	public DEREncodable doEnveloped( DEREncodable data, DERObjectIdentifier dataType, Key key, DERObjectIdentifier symmetricAlgorithm, ASN1Set recipientInfos ) throws Exception
	{
		EncryptedContentInfoGenerator encryptedContentInfoGenerator = new EncryptedContentInfoGenerator( util );
		// The caller supplies the content key, so the RecipientInfos passed in are expected to
		// wrap this same key for each recipient.
		EncryptedContentInfo encryptedData = encryptedContentInfoGenerator.generate( data, dataType, key, symmetricAlgorithm );

		//구조 : version(0), recipientInfos, EncryptedContentInfo
		DEREncodableVector vector = new DEREncodableVector();
		vector.add( new DERInteger( 0 ) );
		vector.add( recipientInfos );
		vector.add( encryptedData );

		//pkc7-envelopedData 생성
		ContentInfo contentInfo = new ContentInfo( ContentInfo.envelopedData, new DERSequence( vector ) );

		return contentInfo;
	}

	/**
	 * pkcs7-envelopedData 생성
	 */
	public DEREncodable doEnveloped( DEREncodable data, DERObjectIdentifier dataType, DERObjectIdentifier symmetricAlgorithm, X509Certificate[] recipientCerts ) throws Exception
	{
		ModuleStarter ms = ModuleStarter.getInstance();
		// This RSA engine only wraps the content key; unEnveloped unwraps with the same selector
		// 20.
		AsymmCipherImpl asymmCipher = AsymmCipherImpl.getInstance( ms, 20 );

		//전자봉투에 사용될 대칭키(cek) 생성
		SymmCipherImpl symmCipher;
		byte[] symmKey = null;
		byte[] iv = null;

		String alg = symmetricAlgorithm.getId();

		// Each supported OID picks a cipher factory code and a key length, while the IV is always
		// 16 bytes; for ARIA192CBC, for example, symmKey is 24 bytes and iv 16. The first test is
		// case-sensitive and the rest ignore case, and an unlisted OID throws before any key is
		// drawn.
		if ( alg.compareTo( SMIME.ARIA128.getId() ) == 0 )
		{
			symmCipher = SymmCipherImpl.getInstance( ms, 51, false );
			symmKey = new byte[ 16 ];
			iv = new byte[ 16 ];
		}
		else if ( alg.compareToIgnoreCase( SMIME.ARIA128CBC.getId() ) == 0 )
		{
			symmCipher = SymmCipherImpl.getInstance( ms, 54, false );
			symmKey = new byte[ 16 ];
			iv = new byte[ 16 ];
		}
		else if ( alg.compareToIgnoreCase( SMIME.ARIA192.getId() ) == 0 )
		{
			symmCipher = SymmCipherImpl.getInstance( ms, 52, false );
			symmKey = new byte[ 24 ];
			iv = new byte[ 16 ];
		}
		else if ( alg.compareToIgnoreCase( SMIME.ARIA192CBC.getId() ) == 0 )
		{
			symmCipher = SymmCipherImpl.getInstance( ms, 55, false );
			symmKey = new byte[ 24 ];
			iv = new byte[ 16 ];
		}
		else if ( alg.compareToIgnoreCase( SMIME.ARIA256.getId() ) == 0 )
		{
			symmCipher = SymmCipherImpl.getInstance( ms, 53, false );
			symmKey = new byte[ 32 ];
			iv = new byte[ 16 ];
		}
		else if ( alg.compareToIgnoreCase( SMIME.ARIA256CBC.getId() ) == 0 )
		{
			symmCipher = SymmCipherImpl.getInstance( ms, 56, false );
			symmKey = new byte[ 32 ];
			iv = new byte[ 16 ];
		}
		else if ( alg.compareToIgnoreCase( SMIME.SEEDCBC.getId() ) == 0 )
		{
			symmCipher = SymmCipherImpl.getInstance( ms, 24, false );
			symmKey = new byte[ 16 ];
			iv = new byte[ 16 ];
		}
		else
		{
			throw new Exception( "Unsupported Algorithm" );
		}

		// Key and IV are drawn fresh on each call; the key leaves this method only in RSA-wrapped
		// form.
		SecureRandom random = new SecureRandom();
		random.nextBytes( symmKey );
		random.nextBytes( iv );

		// The content is encrypted once with the shared key, and only the key wrapping below
		// varies per recipient.
		DEREncodableVector recipientInfoVector = new DEREncodableVector();

		//EnvelopedData 생성을 위해서 Key, IV값을 이용해서 암호화...
		byte[] encryptedContent = symmCipher.encrypt( symmKey, iv, Util.toBytes( data ) );

		// One KeyTransRecipientInfo per certificate, in array order; an empty array yields an
		// empty recipient set.
		for ( int i = 0; i < recipientCerts.length; i++ )
		{
			//encryptedKey - 전자봉투에 사용된 대칭키(cek)를 각 사용자의 공개키로 암호화한다.
			PublicKey pubKey = recipientCerts[ i ].getPublicKey();
			// Wrapped with the certificate's public key, so only the holder of the matching
			// private key can recover symmKey in unEnveloped.
			byte[] encryptedSymmKey = asymmCipher.encryptWithRSA( pubKey, symmKey );
			//recipientInfo : pkcs7 - KeyTransRecipientInfo. encryptedKey(cekValue)
			recipientInfoVector.add( generateKeyTransRecipientInfo( recipientCerts[ i ], encryptedSymmKey, PKCSObjectIdentifiers.rsaEncryption ) );
		}

		EncryptedContentInfoGenerator encryptedContentInfoGenerator = new EncryptedContentInfoGenerator( util );

		ASN1Set recipientInfos = new DERSet( recipientInfoVector );
		// Only the finished ciphertext and IV are handed over; unEnveloped later looks for the IV
		// as an OCTET STRING in the content algorithm's parameters.
		EncryptedContentInfo encryptedData = encryptedContentInfoGenerator.generateEncryptedContentInfo_( dataType, symmetricAlgorithm, encryptedContent, iv );

		//구조 : version(0), recipientInfos, EncryptedContentInfo
		DEREncodableVector vector = new DEREncodableVector();
		vector.add( new DERInteger( 0 ) );
		vector.add( recipientInfos );
		vector.add( encryptedData );

		//pkc7-envelopedData 생성
		ContentInfo contentInfo = new ContentInfo( ContentInfo.envelopedData, new DERSequence( vector ) );

		return contentInfo;
	}

	/**
	 * Decrypts an EnvelopedData for one recipient: the key is unwrapped from the first
	 * RecipientInfo whose issuer and serial match recipientCert, then the content is decrypted
	 * with the cipher chosen by the content algorithm OID. A certificate that matches no entry
	 * gives "Specified recipient not found" rather than garbled output.
	 */
	public byte[] unEnveloped( EnvelopedData data, PrivateKey recipientKey, X509Certificate recipientCert ) throws Exception
	{
		ASN1Set recipients = data.getRecipientInfos();

		byte[]	decryptedKey = null;
		ModuleStarter ms = ModuleStarter.getInstance();

		for ( int i = 0; i < recipients.size(); i++ )
		{
			RecipientInfo info = RecipientInfo.getInstance( recipients.getObjectAt( i ) );

			// The version is checked on every entry before matching, so a non-zero version in any
			// entry ahead of the caller's aborts the whole search; the cast below also assumes a
			// key-transport entry.
			if ( info.getVersion().getValue().intValue() != 0 )
				throw new Exception( "Invalid KeyTransRecipientInfo" );

			KeyTransRecipientInfo keyTransInfo = ( KeyTransRecipientInfo ) info.getInfo();

			IssuerAndSerialNumber is = IssuerAndSerialNumber.getInstance( keyTransInfo.getRecipientIdentifier().getId() );

			// The issuer is turned into an X509Name from getIssuerDN().getName(), the same
			// conversion generateKeyTransRecipientInfo uses when writing, and serials are compared
			// as BigInteger values.
			if ( is.getName().equals( new X509Name( recipientCert.getIssuerDN().getName() ) ) && is.getSerialNumber().getValue().equals( recipientCert.getSerialNumber() ) )
			{
				AsymmCipherImpl	asymm = AsymmCipherImpl.getInstance( ms, 20 );
				if ( keyTransInfo.getKeyEncryptionAlgorithm().getObjectId().equals( PKCSObjectIdentifiers.rsaEncryption ) )
				{
					decryptedKey = asymm.decryptWithRSA( recipientKey, keyTransInfo.getEncryptedKey().getOctets() );
				}
				else
				{
					throw new Exception( "Unsupported Key Encryption Algorithm" );
				}

				// Stops at the first match, so later entries for the same certificate are ignored.
				break;
			}
		}

		if ( decryptedKey == null )
			throw new Exception( "Specified recipient not found" );

		EncryptedContentInfo encContentInfo = data.getEncryptedContentInfo();
		AlgorithmIdentifier algorithmIdentifier = encContentInfo.getContentEncryptionAlgorithm();
		String algorithm = algorithmIdentifier.getObjectId().getId();

		SymmCipherImpl symm = null;

		// Same OID-to-cipher mapping as doEnveloped, but every test here is case-sensitive; the
		// key length is not checked and comes only from the unwrapped key.
		if ( algorithm.compareTo( SMIME.ARIA128.getId() ) == 0 )
		{
			symm = SymmCipherImpl.getInstance( ms, 51, false );
		}
		else if ( algorithm.compareTo( SMIME.ARIA128CBC.getId() ) == 0 )
		{
			symm = SymmCipherImpl.getInstance( ms, 54, false );
		}
		else if ( algorithm.compareTo( SMIME.ARIA192.getId() ) == 0 )
		{
			symm = SymmCipherImpl.getInstance( ms, 52, false );
		}
		else if ( algorithm.compareTo( SMIME.ARIA192CBC.getId() ) == 0 )
		{
			symm = SymmCipherImpl.getInstance( ms, 55, false );
		}
		else if ( algorithm.compareTo( SMIME.ARIA256.getId() ) == 0 )
		{
			symm = SymmCipherImpl.getInstance( ms, 53, false );
		}
		else if ( algorithm.compareTo( SMIME.ARIA256CBC.getId() ) == 0 )
		{
			symm = SymmCipherImpl.getInstance( ms, 56, false );
		}
		else if ( algorithm.compareTo( SMIME.SEEDCBC.getId() ) == 0 )
		{
			symm = SymmCipherImpl.getInstance( ms, 24, false );
		}
		else
		{
			throw new Exception( "Unsupported Algorithm Used" );
		}

		DEREncodable param = algorithmIdentifier.getParameters();

		// Without an OCTET STRING parameter the cipher gets a null IV; otherwise the parameter
		// bytes are the IV, such as the 16 bytes doEnveloped drew.
		if ( param == null || !( param instanceof ASN1OctetString ) )
			return symm.decrypt( decryptedKey,	null, encContentInfo.getEncryptedContent().getOctets() );
		else
		{
			byte[]	iv = ( ( ASN1OctetString ) param ).getOctets();

			return symm.decrypt(	decryptedKey,	iv, encContentInfo.getEncryptedContent().getOctets() );
		}
	}

	/**
	 * 주어진 plainText를 sign하고, 그리고 이것을 전자봉투로 만든다. pkcs7 EnvelopedAndSignedData
	 */
	public DEREncodable doSignedAndEnveloped( DEREncodable data, DERObjectIdentifier dataType, PrivateKey signerKey, X509CertificateObject[] certChain, SignerIdentifier signerIdentifier,
		Key key, DERObjectIdentifier symmetricAlgorithm, X509CertificateObject[] recipientCerts ) throws Exception
	{
		// Without attributes the signature covers the raw content bytes.
		return doSignedAndEnveloped( data, dataType, signerKey, certChain, signerIdentifier, key, symmetricAlgorithm, recipientCerts, null, null );
	}

	public DEREncodable doSignedAndEnveloped( DEREncodable data, DERObjectIdentifier dataType, PrivateKey signerKey, X509CertificateObject[] certChain, SignerIdentifier signerIdentifier,
		Key key, DERObjectIdentifier symmetricAlgorithm, X509CertificateObject[] recipientCerts, ASN1Set authenticatedAttrs, ASN1Set unAuthenticatedAttrs ) throws Exception
	{
		// Defaults to encrypting the signature a second time with the content key.
		return doSignedAndEnveloped( data, dataType, signerKey, certChain, signerIdentifier, key, symmetricAlgorithm, recipientCerts, authenticatedAttrs, unAuthenticatedAttrs, true );
	}

	/**
	 * 주어진 plainText를 sign하고, 그리고 이것을 전자봉투로 만든다. pkcs7 EnvelopedAndSignedData
	 */
	public DEREncodable doSignedAndEnveloped( DEREncodable data, DERObjectIdentifier dataType, PrivateKey signerKey, X509CertificateObject[] certChain, SignerIdentifier signerIdentifier,
		Key key, DERObjectIdentifier symmetricAlgorithm, X509CertificateObject[] recipientCerts, ASN1Set authenticatedAttrs, ASN1Set unAuthenticatedAttrs, boolean encryptDoubly ) throws Exception
	{
		DEREncodableVector signerInfos = new DEREncodableVector();
		// One IV serves both the optional signature encryption and the content encryption (through
		// setIV below), which is why unEnvelopedAndVerify can decrypt the signature with the IV it
		// reads from the content algorithm.
		byte[] iv = generateIV( symmetricAlgorithm );

		byte[] bytes = util.toBytes( data );
		ModuleStarter ms = ModuleStarter.getInstance();
		// The selector 15 engine both signs and wraps the content key for recipients below;
		// unEnvelopedAndVerify uses the same selector.
		AsymmCipherImpl	asymmCipher = AsymmCipherImpl.getInstance( ms, 15 );

		// A null signerKey yields an empty signerInfos set, which unEnvelopedAndVerify rejects
		// with "No Signer info found".
		if ( signerKey != null )
		{
			// with authenticated attributes the signature covers their DER encoding, not the content
			byte[] signedData = asymmCipher.signWithRSA_HAS160( signerKey, authenticatedAttrs == null ? bytes : util.toBytes( authenticatedAttrs ) );
			byte[] protectedData = null;

			// When set, the stored signature is ciphertext, and the reader must pass doublyDecrypt
			// with the same value or verification fails.
			if ( encryptDoubly )
			{
				// 서명값을 대칭키로 한 번 더 암호화
				SymmCipherImpl	symm = null;

				String algorithm = symmetricAlgorithm.getId();

				// Unlike generateIV, this chain throws for an unknown OID, so encryptDoubly with
				// an unsupported algorithm fails before any recipient info is built.
				if ( algorithm.compareTo( SMIME.ARIA128.getId() ) == 0 )
				{
					symm = SymmCipherImpl.getInstance( ms, 51, false );
				}
				else if ( algorithm.compareTo( SMIME.ARIA128CBC.getId() ) == 0 )
				{
					symm = SymmCipherImpl.getInstance( ms, 54, false );
				}
				else if ( algorithm.compareTo( SMIME.ARIA192.getId() ) == 0 )
				{
					symm = SymmCipherImpl.getInstance( ms, 52, false );
				}
				else if ( algorithm.compareTo( SMIME.ARIA192CBC.getId() ) == 0 )
				{
					symm = SymmCipherImpl.getInstance( ms, 55, false );
				}
				else if ( algorithm.compareTo( SMIME.ARIA256.getId() ) == 0 )
				{
					symm = SymmCipherImpl.getInstance( ms, 53, false );
				}
				else if ( algorithm.compareTo( SMIME.ARIA256CBC.getId() ) == 0 )
				{
					symm = SymmCipherImpl.getInstance( ms, 56, false );
				}
				else if ( algorithm.compareTo( SMIME.SEEDCBC.getId() ) == 0 )
				{
					symm = SymmCipherImpl.getInstance( ms, 24, false );
				}
				else
				{
					throw new Exception( "Unsupported Algorithm Used" );
				}

				// The encoded key bytes serve directly as the cipher key and are the same bytes
				// wrapped for recipients, so their length must suit the algorithm, for example 24
				// bytes for ARIA192.
				byte[] keyBytes = key.getEncoded();
				protectedData = symm.encrypt( keyBytes, iv, signedData );
			}
			else
			{
				protectedData = signedData;
			}

			// authenticatedAttrs may be null here; the rsaEncryption OID written as the signature
			// algorithm is one of the two values unEnvelopedAndVerify accepts.
			SignerInfo signerInfo = new SignerInfo( signerIdentifier,
				new AlgorithmIdentifier( X509ObjectIdentifiers.id_SHA1 ), authenticatedAttrs,
				new AlgorithmIdentifier( PKCSObjectIdentifiers.rsaEncryption ),
				new DEROctetString( protectedData ),
				unAuthenticatedAttrs );

			signerInfos.add( signerInfo );
		}

		DEREncodableVector recipientInfoVector = new DEREncodableVector();

		// Each recipient gets key.getEncoded() wrapped with its RSA key; unlike doEnveloped, util
		// builds the RecipientInfo.
		for ( int i = 0; i < recipientCerts.length; i++ )
		{
			PublicKey pubKey = recipientCerts[ i ].getPublicKey();
			byte[] encryptedSymmKey = asymmCipher.encryptWithRSA( pubKey, key.getEncoded() );
			recipientInfoVector.add( util.generateRecipientInfo( recipientCerts[ i ], encryptedSymmKey ) );
		}

		DEREncodableVector digestAlgorithms = new DEREncodableVector();
		digestAlgorithms.add( new AlgorithmIdentifier( X509ObjectIdentifiers.id_SHA1 ) );

		EncryptedContentInfoGenerator encryptedContentInfoGenerator = new EncryptedContentInfoGenerator( util );
		// setIV must come before generate so the content is encrypted under the same IV as the
		// signature.
		encryptedContentInfoGenerator.setIV( iv );
		EncryptedContentInfo encryptedContentInfo = encryptedContentInfoGenerator.generate( data, dataType, key, symmetricAlgorithm );

		SignedAndEnvelopedData signedAndEnvelopedData = new SignedAndEnvelopedData( new DERSet( recipientInfoVector ), new DERSet( digestAlgorithms ),
			encryptedContentInfo, new DERSet( signerInfos ) );

		DEREncodableVector signersVector = new DEREncodableVector();

		// A null chain still yields an empty certificates set, and unEnvelopedAndVerify looks for
		// signer certificates only in this set.
		if ( certChain != null )
		{
			for ( int j = 0; j < certChain.length; j++ )
			{
				signersVector.add( certChain[ j ].getX509CertificateStructure() );
			}
		}

		signedAndEnvelopedData.setCertificates( new DERSet( signersVector ) );

		ContentInfo contentInfo = new ContentInfo( ContentInfo.signedAndEnvelopedData, signedAndEnvelopedData );

		// Returns the DER object rather than the ContentInfo wrapper that doEnveloped returns.
		return contentInfo.getDERObject();
	}

	/**
	 * signedAndEnveloped 데이터를 복호화하고, 여기에 사용된 서명을 검증한다.
	 */
	public byte[] unEnvelopedAndVerify( SignedAndEnvelopedData data, PrivateKey recipientKey, X509Certificate recipientCert, boolean doublyDecrypt ) throws Exception
	{
		// Key unwrapping repeats unEnveloped step for step, except that it uses the selector 15
		// RSA engine, matching doSignedAndEnveloped.
		ASN1Set recipients = data.getRecipientInfo();

		byte[] decryptedKey = null;
		ModuleStarter ms = ModuleStarter.getInstance();

		for ( int i = 0; i < recipients.size(); i++ )
		{
			RecipientInfo info = RecipientInfo.getInstance( recipients.getObjectAt( i ) );

			if ( info.getVersion().getValue().intValue() != 0 )
				throw new Exception( "Invalid KeyTransRecipientInfo" );

			KeyTransRecipientInfo keyTransInfo = ( KeyTransRecipientInfo ) info.getInfo();

			IssuerAndSerialNumber is = IssuerAndSerialNumber.getInstance( keyTransInfo.getRecipientIdentifier().getId() );

			if ( is.getName().equals( new X509Name( recipientCert.getIssuerDN().getName() ) ) && is.getSerialNumber().getValue().equals( recipientCert.getSerialNumber() ) )
			{
				AsymmCipherImpl asymm = AsymmCipherImpl.getInstance( ms, 15 );
				if ( keyTransInfo.getKeyEncryptionAlgorithm().getObjectId().equals( PKCSObjectIdentifiers.rsaEncryption ) )
				{
					decryptedKey = asymm.decryptWithRSA( recipientKey, keyTransInfo.getEncryptedKey().getOctets() );
				}
				else
				{
					throw new Exception( "Unsupported Key Encryption Algorithm" );
				}

				break;
			}
		}

		if ( decryptedKey == null )
			throw new Exception( "Specified recipient not found" );

		EncryptedContentInfo encContentInfo = data.getEncryptedContentInfo();
		AlgorithmIdentifier algorithmId = encContentInfo.getContentEncryptionAlgorithm();
		String contentEncAlg = algorithmId.getObjectId().getId();
		byte[] decryptedContent = null;
		SymmCipherImpl symm = null;

		if ( contentEncAlg.compareTo( SMIME.ARIA128.getId() ) == 0 )
		{
			symm = SymmCipherImpl.getInstance( ms, 51, false );
		}
		else if ( contentEncAlg.compareTo( SMIME.ARIA128CBC.getId() ) == 0 )
		{
			symm = SymmCipherImpl.getInstance( ms, 54, false );
		}
		else if ( contentEncAlg.compareTo( SMIME.ARIA192.getId() ) == 0 )
		{
			symm = SymmCipherImpl.getInstance( ms, 52, false );
		}
		else if ( contentEncAlg.compareTo( SMIME.ARIA192CBC.getId() ) == 0 )
		{
			symm = SymmCipherImpl.getInstance( ms, 55, false );
		}
		else if ( contentEncAlg.compareTo( SMIME.ARIA256.getId() ) == 0 )
		{
			symm = SymmCipherImpl.getInstance( ms, 53, false );
		}
		else if ( contentEncAlg.compareTo( SMIME.ARIA256CBC.getId() ) == 0 )
		{
			symm = SymmCipherImpl.getInstance( ms, 56, false );
		}
		else if ( contentEncAlg.compareTo( SMIME.SEEDCBC.getId() ) == 0 )
		{
			symm = SymmCipherImpl.getInstance( ms, 24, false );
		}
		else
		{
			throw new Exception( "Unsupported Algorithm Used" );
		}

		DEREncodable param = algorithmId.getParameters();
		// iv stays null when the parameters carry none, and that same null is reused to decrypt a
		// doubly encrypted signature below.
		byte[] iv = null;

		if ( param == null || !( param instanceof ASN1OctetString ) )
			decryptedContent = symm.decrypt( decryptedKey,	null, encContentInfo.getEncryptedContent().getOctets() );
		else
		{
			iv = ( ( ASN1OctetString ) param ).getOctets();
			decryptedContent = symm.decrypt( decryptedKey,	iv, encContentInfo.getEncryptedContent().getOctets() );
		}

		//Signer Info는 sequence of 형태로 저장
		ASN1Set signerInfos = data.getSignerInfos();

		if ( signerInfos.size() == 0 )
			throw new Exception( "Invalid Message : No Signer info found" );

		// The message's certificates replace whatever a previous call left in the inherited
		// _signerCerts field.
		_signerCerts = data.getCertificates();

		// Every SignerInfo must verify; the first failure throws and no content is returned.
		for ( int signerIndex = 0; signerIndex < signerInfos.size(); signerIndex++ )
		{
			SignerInfo signerInfo = SignerInfo.getInstance( signerInfos.getObjectAt( signerIndex ) );
			IssuerAndSerialNumber is = IssuerAndSerialNumber.getInstance( signerInfo.getSID().getId() );

			X509CertificateObject signer = util.getCertificate( _signerCerts, is );

			if ( signer == null )
			{
				// Issuer and serial go to standard error before the exception, which also carries
				// them.
				System.err.println( is.getName() );
				System.err.println( is.getSerialNumber() );

				throw new Exception( "Signer Certificate not specified"+ ":" + is.getName().toString() + ":" + is.getSerialNumber().getPositiveValue() );
			}

			// Accepts the rsaEncryption OID or the literal "sha1withrsa", compared without case;
			// doSignedAndEnveloped writes the former.
			String digestEncAlg = signerInfo.getDigestEncryptionAlgorithm().getObjectId().getId();

			if (( digestEncAlg.compareToIgnoreCase( PKCSObjectIdentifiers.rsaEncryption.getId() ) != 0) &&
				( digestEncAlg.compareToIgnoreCase( "sha1withrsa" ) != 0 ) )
					throw new Exception( "Unsupported Algorithm Used" );

			AsymmCipherImpl	asymmCipher = AsymmCipherImpl.getInstance( ms, 15 );

			//digest 서명 값 검증
			byte[] sigValue = signerInfo.getEncryptedDigest().getOctets();

			// 이중 암호화된 서명값은 먼저 대칭키로 복호화
			if ( doublyDecrypt )
				sigValue = symm.decrypt( decryptedKey, iv, sigValue );

			// Verification covers the decrypted content bytes, or the authenticated attributes
			// when there are any, as doSignedAndEnveloped signs them.
			if ( !asymmCipher.verifyWithRSA_HAS160( signer.getPublicKey(), getSignedBytes( signerInfo, decryptedContent ), sigValue ) )
				throw new Exception( "Invalid Signature" + ":" + is.getName().toString() + ":" + is.getSerialNumber().getPositiveValue() );
		}

		// Reached only after all signatures have verified.
		return decryptedContent;
	}

	/**
	 * Always reports 2 for this class.
	 */
	public int getVersion()
	{
		return 2;
	}

	/**
	 * Removes PEM armour from s: each line is trimmed, lines starting with -----BEGIN or -----END
	 * are dropped, and the rest are joined without separators. For example "-----BEGIN X-----", "
	 * MIIB ", "AAA=", "-----END X-----" gives "MIIBAAA=". A null s throws NullPointerException.
	 */
	public static String trimString( String s )
	{
		BufferedReader sr = new BufferedReader( new StringReader( s.trim() ) );

		StringBuffer sb = new StringBuffer();
		String line = null;

		try
		{
			// BEGIN, END header 를 strip out 한다.
			while (( line = sr.readLine() ) != null )
			{
				line = line.trim();

				if ( line.startsWith( "-----BEGIN" ) )
					continue;
				else if ( line.startsWith( "-----END" ) )
					continue;
				else
					sb.append( line );
			}
		}
		catch ( IOException ex )
		{
			// On an IOException the lines gathered so far are still returned.
			ex.printStackTrace();
		}

		return sb.toString();
	}

	/**
	 * Like trimString, but drops any line containing "-----" anywhere, not only at its start, and
	 * returns null instead of partial text on an IOException. The input is not trimmed first, so
	 * blank lines become empty strings and add nothing.
	 */
	public static String trimMsg( String strData )
	{
		StringBuffer sb = new StringBuffer();
		BufferedReader br = null;
		String line = null;

		br = new BufferedReader( new StringReader( strData ) );

		try
		{
			while (( line = br.readLine() ) != null )
			{
				if ( line.indexOf( "-----" ) != - 1 ) continue;

				sb.append( line.trim() );
			}
		}
		catch ( IOException ex )
		{
			ex.printStackTrace();
			return null;
		}

		return sb.toString();
	}

	public static void main( String[] args )
	{
		new SMIMEv2( new SMIMEUtil() );
	}

	/**
	 * Returns a fresh random IV of 16 bytes, the block size of ARIA and SEED, for each supported
	 * algorithm. Returns null for a null or unknown OID.
	 */
	private static byte[] generateIV( DERObjectIdentifier symmetricAlgorithm )
	{
		// A null or unlisted OID yields null, which doSignedAndEnveloped still passes to setIV.
		if ( symmetricAlgorithm == null )
			return null;

		String alg = symmetricAlgorithm.getId();

		// Lists the same seven OIDs as the cipher chains, compared exactly with equals.
		if ( !( alg.equals( SMIME.ARIA128.getId() ) || alg.equals( SMIME.ARIA128CBC.getId() ) || alg.equals( SMIME.ARIA256CBC.getId() ) || alg.equals( SMIME.SEEDCBC.getId() )
			|| alg.equals( SMIME.ARIA192.getId() ) || alg.equals( SMIME.ARIA192CBC.getId() ) || alg.equals( SMIME.ARIA256.getId() ) ) )
			return null;

		// ARIA256, with its 32-byte key, still gets a 16-byte IV.
		byte[] iv = new byte[ 16 ];
		new SecureRandom().nextBytes( iv );
		return iv;
	}

	/**
	 * Names the recipient by issuer and serial number, the pair unEnveloped matches, with the
	 * given key-encryption OID and no algorithm parameters.
	 */
	private static RecipientInfo generateKeyTransRecipientInfo( X509Certificate recipient, byte[] encryptedKey, DERObjectIdentifier encryptionAlgorithm )
	{
		IssuerAndSerialNumber issuerSerial = new IssuerAndSerialNumber( new X509Name( recipient.getIssuerDN().getName() ), recipient.getSerialNumber() );
		RecipientIdentifier rid = new RecipientIdentifier( issuerSerial );
		AlgorithmIdentifier	keyEncryptionAlg = new AlgorithmIdentifier( encryptionAlgorithm );
		//recipientInfo : pkcs7 - KeyTransRecipientInfo. encryptedKey(cekValue)
		KeyTransRecipientInfo keyTransRecipientInfo = new KeyTransRecipientInfo( rid, keyEncryptionAlg, new DEROctetString( encryptedKey ) );

		// Wrapped in a RecipientInfo so it can sit in the recipient set; unEnveloped casts
		// getInfo() back to KeyTransRecipientInfo.
		return new RecipientInfo( keyTransRecipientInfo );
	}
}
