package com.solrilor.provider;

/** SHA224, hashed on the device. */
public class nCHashSHA224 extends nCHash
{
    public nCHashSHA224()
    {
        super("SHA224Hash", 28);
    }
}
