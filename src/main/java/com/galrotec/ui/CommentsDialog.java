package com.galrotec.ui;

import org.eclipse.swt.widgets.Shell;

// TEMPORARY: the comments job (issue 5) replaces this with the real dialog.
public class CommentsDialog {
	public CommentsDialog(Shell parent) {
	}

	public Object open() {
		return null;
	}
}
