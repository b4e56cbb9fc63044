package com.solrilor.provider;

/** SHA1, hashed on the device. */
public class nCHashSHA1 extends nCHash
{
    public nCHashSHA1()
    {
        super("SHA1Hash", 20);
    }
}
