package com.solrilor.provider;

/** HmacSHA512, computed on the device. */
public class nCHmacSHA512 extends nCHmac
{
    public nCHmacSHA512()
    {
        super("HMACSHA512", 64);
    }
}
