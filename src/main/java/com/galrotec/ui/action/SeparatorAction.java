package com.galrotec.ui.action;

/**
 * A separator line in a pop-up menu: an action without text.
 */
public class SeparatorAction extends ActionAdapter {
	public String getText() {
		return null;
	}

	public void actionFired() {
	}
}
