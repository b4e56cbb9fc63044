package com.solrilor.provider;

/** MD5, hashed on the device. */
public class nCHashMD5 extends nCHash
{
    public nCHashMD5()
    {
        super("MD5Hash", 16);
    }
}
