package com.solrilor.provider;

/**
 * Triple DES whose mode is CBC unless another is set (OID 1.2.840.113549.3.7, des-ede3-cbc).
 */
public class DESedeCBCCipher extends DESedeCipher
{
	public DESedeCBCCipher()
	{
		cipherMode = CBCCipherMode.class;
	}
}
