package com.solrilor.provider;

/** HmacRIPEMD160, computed on the device. */
public class nCHmacRIPEMD160 extends nCHmac
{
    public nCHmacRIPEMD160()
    {
        super("HMACRIPEMD160", 20);
    }
}
