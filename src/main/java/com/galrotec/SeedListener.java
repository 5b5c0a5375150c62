/*
 * Told when a seed is added, removed or updated; RssCollector extends this interface.
 */
package com.galrotec;

public interface SeedListener {
	public void seedAdded(RssSeed seed);

	public void seedRemoved(RssSeed seed);

	public void seedUpdated(RssSeed seed);
}
