/*
 * Supplies one fixed set of DSA domain values through the standard DSAParams interface: the
 * constructor parses three hexadecimal constants, and the getters hand back the stored BigInteger
 * objects, so every instance holds equal values.
 */
package com.dallator.eop.editor.crypto;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;

public class DsaParameters implements DSAParams
{
    
    BigInteger p;
    BigInteger q;
    BigInteger g;
  
    public DsaParameters()
    {
        // Each string is parsed in radix 16 when the object is constructed.
        p = new BigInteger("fca682ce8e12caba26efccf7110e526db078b05edecbcd1eb4a208f3ae1617ae01f35b91a47e6df63413c5e12ed0899bcd132acd50d99151bdc43ee737592e17", 16);
        q = new BigInteger("962eddcc369cba8ebb260ee6b6a126d9346e38c5", 16);
        g = new BigInteger("678471b27a9cf44ee91a49c5147db1a9aaf244f05a434d6486931d2d14271b9e35030b71fd73da179069b32e2935630e1c2062354d0da20a6c416e50be794ca4", 16);
    }
    
    public BigInteger getP()
    {
        return p;
    }
    
    public BigInteger getQ()
    {
        return q;
    }
    
    public BigInteger getG()
    {
        return g;
    }
}
