/*
 * Converts a binary file to a Base64 text file, and decodes a DER PKCS#7 file into the content
 * object it wraps. main registers the provider, decodes one file and prints the result.
 */
package test;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERInputStream;
import org.bouncycastle.asn1.cms.ContentInfo;
import com.renmeno.jce.provider.TmaxProvider;
import com.renmeno.smime.SMIME;
import com.renmeno.util.SunBase64;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;

public class Test2_Decode
{
    public static void binToBase64(String from, String to)
    {
        try {
            FileInputStream fis = new FileInputStream(from);
            byte[] buf = new byte[fis.available()];
            fis.read(buf);
            fis.close();
            
            // Writes plain Base64 with no PEM header or footer lines.
            String base64 = SunBase64.byteArrayToBase64(buf);
            
            FileWriter fos = new FileWriter(to);
            fos.write(base64);
            fos.close();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public static DEREncodable decode(String file)
    {
        try {            
            // Reads one top-level DER object, which ContentInfo.getInstance expects to be a
            // ContentInfo. SMIME.getInstance then returns the content inside it.
            DERInputStream dis = new DERInputStream(new ByteArrayInputStream(Files.readAllBytes(Paths.get(file))));
            
            ContentInfo contentInfo = ContentInfo.getInstance(dis.readObject());
            return SMIME.getInstance(contentInfo);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        // Reached only after a failure has been printed, so callers get null whenever reading or
        // decoding fails.
        return null;
    }
    
	public static void main(String[] args) {
	    // The provider has to be registered before decoding uses it.
	    Security.addProvider(new TmaxProvider());
	    
		try {
			DEREncodable der = Test2_Decode.decode("E:\\Downloads\\test1\\test1.txt");
			System.out.println("der="+der);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
	}
}
