package com.solrilor.provider;

/** RIPEMD160, hashed on the device. */
public class nCHashRIPEMD160 extends nCHash
{
    public nCHashRIPEMD160()
    {
        super("RIPEMD160Hash", 20);
    }
}
