package com.galrotec.ui;

import java.util.Hashtable;

/**
 * A command of a pop-up menu (see MenuManager). Its context names what it acts on, such as
 * "source" (the view) and "selectedItem".
 */
public interface IAction {
	/** the menu text; null makes a separator */
	public String getText();

	public boolean isEnabled();

	public void setContext(Hashtable context);

	public void actionFired();
}
