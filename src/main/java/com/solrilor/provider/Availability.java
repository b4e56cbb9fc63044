package com.solrilor.provider;

/**
 * One step in an algorithm's firmware history: from firmware fFrom on, the algorithm is available
 * or not.
 */
public class Availability
{
	private final boolean fAvailable;
	private final VersionNumber fFrom;

	public Availability(boolean available, VersionNumber from)
	{
		fAvailable = available;
		fFrom = from;
	}

	VersionNumber fromVersion()
	{
		return fFrom;
	}

	boolean isAvailable()
	{
		return fAvailable;
	}
}
