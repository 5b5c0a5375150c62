package com.galrotec.ui.typeahead;

/**
 * Listener for TypeAheadController.
 * @see TypeAheadController;
 */
public interface TypeAheadSelectionListener {
	/**
	 * Receives the item chosen with Enter, an object returned by getData.
	 */
	public void itemSelected(Object obj);
}
