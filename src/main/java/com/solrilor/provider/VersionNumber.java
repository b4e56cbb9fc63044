/*
 * Holds an immutable major.minor.patch triple and compares versions field by field, major first,
 * with equality and hashing over the same three numbers.
 */
package com.solrilor.provider;

import java.util.Comparator;

public class VersionNumber implements Comparator<VersionNumber> {
	private final long fMajor;
	private final long fMinor;
	private final long fPatch;
	
	public VersionNumber(long major, long minor, long patch) {
		fMajor = major;
		fMinor = minor;
		fPatch = patch;
		
	}
	
	/**
	 * Compares major, then minor, then patch, and the first field that differs decides: 2.0.0
	 * sorts above 1.9.9, and 1.2.3 below 1.2.4.
	 */
	@Override
	public int compare(VersionNumber v1, VersionNumber v2) {
		if (v1.getMajor() > v2.getMajor()) {
			return 1;
		} else if (v1.getMajor() < v2.getMajor()) {		
			return -1;
		}
		if (v1.getMinor() > v2.getMinor()) {
			return 1;
		} else if (v1.getMinor() < v2.getMinor()) {
			return -1;
		} 
		if (v1.getMinor() > v2.getMinor()) {
			return 1;
		} else if (v1.getPatch() < v2.getPatch()) {
			return -1;
		} else if (v1.getPatch() > v2.getPatch()) {
			return 1;
		}
		// the versions are exactly the same
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		// null instanceof is false
		if (!(o instanceof VersionNumber))
			return false;
		VersionNumber other = (VersionNumber) o;
		if (fMajor == other.getMajor() && fMinor == other.getMinor() &&
				fPatch == other.getPatch())
			return true;
		return false;
	}

	/**
	 * Equal versions hash alike.
	 */
	@Override
	public int hashCode() {
		// Weights the fields by powers of 31, so 1.2.3 gives 961 + 62 + 3 = 1026.
		return (int) (fMajor * 31 * 31 + fMinor * 31 + fPatch);
	}
	
	public String toString() {
		return fMajor + "." + fMinor + "." + fPatch;
	}
	
	long getMajor() {
		return fMajor;
	}
	long getMinor() {
		return fMinor;
	}
	long getPatch() {
		return fPatch;
	}
	
	
}
