/*
 * Declares one callback that returns help text for a given SWT widget.
 */
package com.galrotec.ui;

import org.eclipse.swt.widgets.Widget;

public interface ToolTipHelpTextHandler {

	public abstract String getHelpText(Widget widget);

}
