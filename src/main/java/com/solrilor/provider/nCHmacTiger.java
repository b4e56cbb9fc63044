package com.solrilor.provider;

/** HmacTiger, computed on the device. */
public class nCHmacTiger extends nCHmac
{
    public nCHmacTiger()
    {
        super("HMACTiger", 24);
    }
}
