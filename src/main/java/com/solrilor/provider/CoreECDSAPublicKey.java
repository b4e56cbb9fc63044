package com.solrilor.provider;

public class CoreECDSAPublicKey extends CoreKey
{
}
