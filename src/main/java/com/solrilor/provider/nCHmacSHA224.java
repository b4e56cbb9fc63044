package com.solrilor.provider;

/** HmacSHA224, computed on the device. */
public class nCHmacSHA224 extends nCHmac
{
    public nCHmacSHA224()
    {
        super("HMACSHA224", 28);
    }
}
