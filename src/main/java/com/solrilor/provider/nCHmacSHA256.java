package com.solrilor.provider;

/** HmacSHA256, computed on the device. */
public class nCHmacSHA256 extends nCHmac
{
    public nCHmacSHA256()
    {
        super("HMACSHA256", 32);
    }
}
