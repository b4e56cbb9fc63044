package com.solrilor.provider;

/** HmacSHA384, computed on the device. */
public class nCHmacSHA384 extends nCHmac
{
    public nCHmacSHA384()
    {
        super("HMACSHA384", 48);
    }
}
