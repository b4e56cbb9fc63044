package com.solrilor.provider;

/** HmacMD5, computed on the device. */
public class nCHmacMD5 extends nCHmac
{
    public nCHmacMD5()
    {
        super("HMACMD5", 16);
    }
}
