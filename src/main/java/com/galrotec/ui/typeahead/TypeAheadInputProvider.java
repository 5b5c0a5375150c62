/*
 * An input source that reports its bounds on the display and accepts listeners for type-ahead
 * events.
 */
package com.galrotec.ui.typeahead;

import org.eclipse.swt.graphics.Rectangle;

public interface TypeAheadInputProvider {
	public Rectangle getInputBounds();
	public void addTypeAheadInputListener(TypeAheadInputListener listener);
	public void removeTypeAheadInputListener(TypeAheadInputListener listener);
}
