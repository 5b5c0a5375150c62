/*
 * Ties an SWT Text field to the type-ahead logic. It wraps the field in a
 * TextTypeAheadInputProvider, hands that and the data provider to a TypeAheadController, and
 * passes each item the controller reports as selected on to its own listeners.
 */
package com.galrotec.ui.typeahead;

import java.util.Vector;

import org.eclipse.swt.widgets.Text;

public class TextTypeAheadController{
	
	TextTypeAheadInputProvider inputProvider = null;

	TypeAheadController controller = null;
	
	private Vector listeners = new Vector();
	
	Text text = null;
	
	TypeAheadDataProvider dataprovider = null;
	
	/**
	 * The Constructor
	 * @param text Text, which  used to show input string.
	 * @param dataprovider TypeAheadDataProvider, which used to get data by input string.
	 */
	public TextTypeAheadController(Text text,TypeAheadDataProvider dataprovider){
		this.text = text;
		this.dataprovider = dataprovider;
		inputProvider = new TextTypeAheadInputProvider(text);
		controller = new TypeAheadController(inputProvider,dataprovider);
		// Passes each selection to every registered listener; the list is copied to an array first
		// so a listener may add or remove listeners during the call.
		controller.addSelectionListener(new TypeAheadSelectionListener(){
			public void itemSelected(Object obj) {
				Object[] objs = listeners.toArray();
				TypeAheadSelectionListener listener = null;
				for(int i=0;i<objs.length;i++){
					listener = (TypeAheadSelectionListener)objs[i];
					listener.itemSelected(obj);
				}
			}
			
		});
	}
	public void addSelectionListener(TypeAheadSelectionListener listener){
		listeners.add(listener);
	}
	public void removeSelectionListener(TypeAheadSelectionListener listener){
		listeners.remove(listener);
	}
}
