package com.solrilor.provider;

/** SHA512, hashed on the device. */
public class nCHashSHA512 extends nCHash
{
    public nCHashSHA512()
    {
        super("SHA512Hash", 64);
    }
}
