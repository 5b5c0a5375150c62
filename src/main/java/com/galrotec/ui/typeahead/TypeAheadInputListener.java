/*
 * Events an input source sends to the type-ahead controller: edits, navigation keys, hide
 * requests, disposal and moved bounds.
 */
package com.galrotec.ui.typeahead;

import org.eclipse.swt.graphics.Rectangle;

public interface TypeAheadInputListener {
	public void textChanged(String newStr);
	public void upArrowPressed();
	public void downArrowPressed();
	public void enterPressed();
	public void hideTypeAhead();
	public void inputDisposed();
	public void inputBoundsChanged(Rectangle newBounds);
}
