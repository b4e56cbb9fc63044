package com.solrilor.provider;

public class CoreECDHPublicKey extends CoreKey
{
}
