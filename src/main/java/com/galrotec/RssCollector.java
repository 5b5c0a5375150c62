package com.galrotec;

import java.util.Collection;
import java.util.Vector;

/**
 * Fetches the seeds with a pool of worker threads, on a schedule or when a seed is added or
 * updated, and reports what it fetched to its listeners.
 */
public interface RssCollector extends SeedListener {
	public void setRssSeeds(RssSeed[] seeds);

	public void setRssSeeds(Collection seeds);

	public void setWorkerNum(int num);

	public void start();

	public void stop();

	public void startScheduler();

	public void stopScheduler();

	public void addRssCollectorListener(RssCollectorListener l);

	public void addRssCollectorRuntimeListener(RssCollectorRuntimeListener l);

	public void removeRssCollectorRuntimeListener(RssCollectorRuntimeListener l);

	public Vector getWorkers();
}
