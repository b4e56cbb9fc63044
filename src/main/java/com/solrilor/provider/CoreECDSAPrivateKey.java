package com.solrilor.provider;

public class CoreECDSAPrivateKey extends CoreKey
{
}
