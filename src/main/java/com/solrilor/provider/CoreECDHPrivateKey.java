package com.solrilor.provider;

public class CoreECDHPrivateKey extends CoreKey
{
}
