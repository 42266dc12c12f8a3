/*
 * Presents a DSA public key through the standard DSAPublicKey interface; Y is either a built-in
 * hexadecimal constant or a hex string given to the constructor, and each instance creates its own
 * DsaParameters for getParams.
 */
package com.dallator.eop.editor.crypto;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

public class DsaPublicKeyValue implements DSAPublicKey 
{

    DsaParameters params = new DsaParameters();
    BigInteger publicValue;
    
    public DsaPublicKeyValue()
    {
        publicValue = new BigInteger("57255ad5ed25d11e67596261ea318250bfabc3c2ae962da0e76510c33a492153c695eeb133c68026f85676d606471c6dea3af632bac22acea321c44c1949e172", 16);
    }
    
    public DsaPublicKeyValue(String key)
    {
        // The key text is read in base 16, so a string that is not hexadecimal throws
        // NumberFormatException here.
        publicValue = new BigInteger(key, 16);
    }
    
    public String getAlgorithm()
    {
        return "DSA";
    }
    
    public String getFormat()
    {
        return "X.509";
    }
    
    public BigInteger getY()
    {
        return publicValue;
    }
    
    public byte[] getEncoded()
    {
        // No encoded form is produced; callers receive null.
        return null;
    }
    
    public DSAParams getParams()
    {
        return params;
    }
    
}
