package com.solrilor.provider;

/** HmacSHA1, computed on the device. */
public class nCHmacSHA1 extends nCHmac
{
    public nCHmacSHA1()
    {
        super("HMACSHA1", 20);
    }
}
