package com.galrotec;

public interface IWorker {
	/** indexed by getStatus(): 0 stopped, 1 sleeping, 2 running */
	public static final String[] STATUS_NAMES = { "stopped", "sleeping", "running" };

	public String getName();

	public int getStatus();

	public Object getData();
}
