package com.galrotec.ui.action;

// TEMPORARY: the forum job (issue 6) replaces this with the real action.
public class ReplyBaiDuTieAction extends ActionAdapter {
	public String getText() {
		return null;
	}

	public void actionFired() {
	}
}
