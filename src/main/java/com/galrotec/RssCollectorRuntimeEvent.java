package com.galrotec;

/**
 * A worker's change of status (see IWorker.STATUS_NAMES); data is the seed it works on, or null.
 */
public class RssCollectorRuntimeEvent {
	private String id = null;
	private int status = 0;
	private Object data = null;

	public RssCollectorRuntimeEvent(String id, int status, Object data) {
		this.id = id;
		this.status = status;
		this.data = data;
	}

	public String getId() {
		return id;
	}

	public int getStatus() {
		return status;
	}

	public Object getData() {
		return data;
	}
}
