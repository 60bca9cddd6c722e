/*
 * Holds a PKCS#7 RecipientInfo (version, issuer-and-serial, key-encryption algorithm, encrypted
 * key) and converts it to and from an ASN.1 SEQUENCE. One constructor parses a sequence by
 * position, the other takes the parts directly, and getDERObject rebuilds the sequence in the same
 * four-element order.
 */
package test;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DEREncodableVector;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class RecipientInfo implements DEREncodable
{
    private IssuerAndSerialNumber   _issuerAndSerial;
    private AlgorithmIdentifier     _keyEncryptionAlgorithm;
    private byte[]                  _encryptedKey;
    private int                     _version;
    
	/**
	 * Returns an existing instance as is and parses an ASN1Sequence. Anything else throws,
	 * including null, since null fails both instanceof tests.
	 */
	public static final RecipientInfo getInstance(Object obj) throws Exception
	{
		if (obj instanceof RecipientInfo)
		{
			return (RecipientInfo) obj;
		}
		else if (obj instanceof ASN1Sequence)
		{
			return new RecipientInfo((ASN1Sequence) obj);
		}

		throw new Exception("Invalid Type:" + obj);
	}
    
	public IssuerAndSerialNumber getIssuerAndSerialNumber()
	{
		return _issuerAndSerial;
	}
	
	public int getVersion()
	{
	    return _version;
	}
	
	public AlgorithmIdentifier getKeyEncryptionAlgorithm()
	{
		return _keyEncryptionAlgorithm;
	}
	
	public byte[] getEncryptedKey()
	{
	    return _encryptedKey;
	}
	
	/**
	 * Reads elements 0 to 3 in fixed order. A shorter sequence, or a wrong type at any position,
	 * throws from getObjectAt or from a cast.
	 */
	public RecipientInfo(ASN1Sequence seq)
	{
		_version = ((DERInteger) seq.getObjectAt(0)).getValue().intValue();
		_issuerAndSerial = IssuerAndSerialNumber.getInstance(seq.getObjectAt(1));
		_keyEncryptionAlgorithm = AlgorithmIdentifier.getInstance(seq.getObjectAt(2));
		_encryptedKey = ((ASN1OctetString)seq.getObjectAt(3)).getOctets();
	}
	
	/**
	 * _version is not assigned here, so it keeps the int default 0.
	 */
	public RecipientInfo(IssuerAndSerialNumber issuerAndSerial, AlgorithmIdentifier keyEncryptionAlgorithm, byte[] encryptedKey)
	{
		_issuerAndSerial = issuerAndSerial;
		_keyEncryptionAlgorithm = keyEncryptionAlgorithm;
		_encryptedKey = encryptedKey;
	}
	
    public DERObject getDERObject()
    {
        DEREncodableVector vector = new DEREncodableVector();
        
        // The version element is the constant 0 whatever _version holds. The remaining three
        // elements follow the order the parsing constructor expects.
        vector.add(new DERInteger(0));
        vector.add(_issuerAndSerial.getDERObject());
        vector.add(_keyEncryptionAlgorithm.getDERObject());
        vector.add(new DEROctetString(_encryptedKey));
        
        return new DERSequence(vector);
    }
}
