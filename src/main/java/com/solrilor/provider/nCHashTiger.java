package com.solrilor.provider;

/** Tiger, hashed on the device. */
public class nCHashTiger extends nCHash
{
    public nCHashTiger()
    {
        super("TigerHash", 24);
    }
}
