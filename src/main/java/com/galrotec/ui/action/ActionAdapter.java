/*
 * Base for IAction implementations: every action is enabled by default and keeps the context table
 * given to setContext.
 */
package com.galrotec.ui.action;

import com.galrotec.ui.IAction;

import java.util.Hashtable;

public abstract class ActionAdapter implements IAction{

	public ActionAdapter() {
		super();
	}

	
	public boolean isEnabled() {
		return true;
	}

	
	public void setContext(Hashtable context) {
		this.context=context;
	}

	protected Hashtable context=null;
}
