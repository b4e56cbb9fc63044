package com.solrilor.provider.km;

/** ArcFour keys made in the security world. */
public class KMArcFourKeyGenerator extends KMKeyGenerator
{
	public KMArcFourKeyGenerator()
	{
		super(15L, 128);
	}
}
