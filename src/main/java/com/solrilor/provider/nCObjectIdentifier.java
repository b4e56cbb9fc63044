package com.solrilor.provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

/**
 * Holds an OID both as bytes and as a dotted string. equals uses the bytes and compareTo uses the
 * string.
 */
public class nCObjectIdentifier extends Asn1 implements Comparable<nCObjectIdentifier>
{
    private final byte[] mDerOid;
    private final String mStringOid;

    final int K_FIRST_NODE_MULTIPLIER    = 40;
    final int K_LONG_BITS_LEN            = 64;
    final long K_NOT_LEAST_SIGNIFICANT_BYTE = 0x80L;

    
    public nCObjectIdentifier(String aOID) throws InvalidKeySpecException
    {
        int df = Utils.getDebug().debugFunc(this, "nCObjectIdentifier",aOID);

        mStringOid = aOID.trim();

        String[] parsedStr = aOID.trim().split("\\.");
        
        // At least three dot-separated parts are required. A non-numeric part throws
        // NumberFormatException from parseLong.
        if(parsedStr.length < 3)
        {
            InvalidKeySpecException e = new InvalidKeySpecException("OID string too short or malformed: " + aOID);
            Utils.getDebug().debugFuncException(df, e);
            throw e;
        }
    
        long[] parsedNum = new long[parsedStr.length - 1];
        // Large enough because no arc needs more base-128 bytes than it has decimal digits.
        byte[] temp = new byte[aOID.length()];

        // The first two nodes are combined into a single value
        parsedNum[0] = (K_FIRST_NODE_MULTIPLIER * Long.parseLong(parsedStr[0]) + Long.parseLong(parsedStr[1]));

        for(int i=1;i<parsedNum.length;i++)
        {
            parsedNum[i] = Long.parseLong(parsedStr[i+1]);
        }

        // Now have an array of longs corresponding to the parts of the OID
        int j=0;
        int n;
        
        for(int i=0;i<parsedNum.length;i++)
        {
            // Anything that takes more than one byte has some variable length encoding
            if(parsedNum[i] > 127)
            {
                // Split the value into 7-bit groups, most significant first, with the
                // most significant bit of each byte indicating whether more bytes
                // follow for that number.
                n = (K_LONG_BITS_LEN - Long.numberOfLeadingZeros(parsedNum[i]));

                // decide how many leading bytes we require
                n = (n+6) / 7 - 1; // n=0 for 1-7 bit values, n=1 for 8-14 bits, etc

                while(n > 0)
                {
                    temp[j++] = (byte) ((parsedNum[i] >> (n*7))&0xFF | K_NOT_LEAST_SIGNIFICANT_BYTE );
                    n--;
                }
            }
            // Last byte holds the low 7 bits with the most significant bit clear.
            temp[j++] = (byte) (parsedNum[i] & 0x7F);
        }
                
        // Content is capped at 127 bytes, so under DER the length is a single short-form byte.
        if( j> 127)
        {
            InvalidKeySpecException e = new InvalidKeySpecException("Expecting OID length < 128");
            Utils.getDebug().debugFuncException(df, e);
            throw e;
        }
        
        // Layout is the 0x06 tag, then the length, then the content. For example, 1.2.840.113549
        // becomes 06 06 2A 86 48 86 F7 0D.
        mDerOid = new byte[j + lenLen(j) + 1];
        mDerOid[0] = (byte) 0x06;
        
        int off = writeLen(j, mDerOid, 1);
        System.arraycopy(temp, 0, mDerOid, off, j);

        Utils.getDebug().debugFuncEnd(df, this);
    }

    public nCObjectIdentifier(ByteArrayInputStream aIn) throws InvalidKeySpecException
    {
        int df = Utils.getDebug().debugFunc(this, "nCObjectIdentifier");
        
        int len = readLen(aIn);

        // Content shorter than two bytes is rejected.
        if( len < 2)
        {
            InvalidKeySpecException e = new InvalidKeySpecException("Too short or malformed OID length: " + len);
            Utils.getDebug().debugFuncException(df, e);
            throw e;
        }

        checkAvailable(len, aIn);

        long val = 0;
        int firstNode;

        byte[] content = new byte[len];

        try
       {            
            aIn.read(content);
        } catch (IOException e){
            InvalidKeySpecException ex = new InvalidKeySpecException("ASSERT: IOException in nCObjectIdentifier(): " + e.getMessage(), e);
            Utils.getDebug().debugFuncException(df, ex);
            throw ex;
        }

        // Kept whole, tag and length too, as the string constructor keeps it.
        mDerOid = der(0x06, content);
        String temp = "";

        // Each byte with its top bit set adds 7 bits and continues the arc. For example 86 48
        // gives 6 << 7 = 768, plus 72, which is 840. The first value is 40 * first arc + second
        // arc, the first arc at most 2.
        for(int i=0;i<content.length;i++)
        {
            byte b = content[i];

            // Check to see if most significant bit is set
            if( (b & (~0x7FL)) != 0)
            {
                // Yes, so a bit more work to do on this number.
                val += b & 0x7FL;
                val <<= 7;
            }else
            {
                // No so final part of this number's encoding
                val += b & 0xFFL;
                if( temp.length() > 0)
                    temp += "." + val;
                else
                {
                    firstNode = (int) Math.min(val / K_FIRST_NODE_MULTIPLIER, 2);
                    temp += firstNode + "." + (val - firstNode * K_FIRST_NODE_MULTIPLIER);
                }
                val = 0;
            }
        }

        mStringOid = temp.trim();

        Utils.getDebug().debugFuncEnd(df, this, mStringOid);
    }


    /**
     * A null argument throws NullPointerException from getClass().
     */
    public boolean equals(nCObjectIdentifier aObj)
    {
        if(this == aObj)
            return true;

        if (getClass() != aObj.getClass())
            return false;

        return Arrays.equals(mDerOid,aObj.mDerOid );
    }

    public int compareTo(nCObjectIdentifier aObj)
    {
        int df = Utils.getDebug().debugFunc(this, "compareTo", aObj);
        // The comparison is by string, not by number, so "1.2.10" sorts before "1.2.9".
        int ret = mStringOid.compareToIgnoreCase(aObj.mStringOid);
        Utils.getDebug().debugFuncEnd(df, this, new Integer(ret));
        return ret;
    }

    public int compareTo(String aString)
    {
        int df = Utils.getDebug().debugFunc(this, "compareTo", aString);
        int ret = mStringOid.compareToIgnoreCase(aString);
        Utils.getDebug().debugFuncEnd(df, this, new Integer(ret));
        return ret;
    }
    
    public String toString()
    {
        int df = Utils.getDebug().debugFunc(this, "toString");
        String ret = mStringOid;
        Utils.getDebug().debugFuncEnd(df, this, ret);
        return ret;
    }

    public byte[] getEncoded()
    {
        // Returns a copy, so callers cannot change the stored encoding.
        return mDerOid.clone();
    }
}
