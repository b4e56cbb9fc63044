package com.solrilor.provider;

/** SHA256, hashed on the device. */
public class nCHashSHA256 extends nCHash
{
    public nCHashSHA256()
    {
        super("SHA256Hash", 32);
    }
}
