package com.solrilor.provider;

/** SHA384, hashed on the device. */
public class nCHashSHA384 extends nCHash
{
    public nCHashSHA384()
    {
        super("SHA384Hash", 48);
    }
}
