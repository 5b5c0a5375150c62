/*
 * Turns the events of an SWT Text field into type-ahead input events. Edits, disposal, navigation
 * keys, focus loss and moves or resizes of the field or its shell are each sent to every
 * registered TypeAheadInputListener. The field's position is reported in display coordinates so a
 * popup can be placed below it. Each notification first copies the listener list to an array, so a
 * listener may unregister itself while it is being called.
 */
package com.galrotec.ui.typeahead;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Text;

public class TextTypeAheadInputProvider implements TypeAheadInputProvider {
	
	private Text text = null;
	
	Vector listeners = new Vector();
	
	public TextTypeAheadInputProvider(Text text){
		this.text = text ;
		text.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				notifyTextChanged(e);
			}
    		
    	});
		text.addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent e) {
				notifyDisposed();
			}
			
		});
		text.addKeyListener(new KeyListener(){
			public void keyPressed(KeyEvent e) {
				switch (e.keyCode){
					case SWT.ARROW_UP:
					case SWT.ARROW_DOWN:
					case SWT.KEYPAD_CR:
					case SWT.CR:
					case SWT.ESC:
						// Setting doit to false cancels the field's own handling of these keys, so
						// they steer the popup instead of acting on the text; other keys pass
						// through untouched.
						e.doit = false;
						notifyKeyPressed(e.keyCode);
						break;
				}
			}
			public void keyReleased(KeyEvent e) {
			}
		});
		text.addFocusListener(new FocusListener(){
			public void focusGained(FocusEvent e) {
				// Selecting all on focus means the first keystroke replaces the old text and
				// starts a fresh search.
				TextTypeAheadInputProvider.this.text.selectAll();
			}
			public void focusLost(FocusEvent e) {
				// Losing focus hides the popup but keeps the text.
				Object[] objs = listeners.toArray();
	    		for(int i=0;i<objs.length;i++){
	    			((TypeAheadInputListener)objs[i]).hideTypeAhead();
	    		}
			}
			
		});
		// One listener serves both the field and its shell, so moving the window, not only the
		// field, also reports new bounds.
		ControlListener controlListener = new ControlListener(){
			public void controlMoved(ControlEvent e) {
				perform(e);
			}

			public void controlResized(ControlEvent e) {
				perform(e);
			}
			private void perform(ControlEvent e){
				
				Text temp = TextTypeAheadInputProvider.this.text;
				Rectangle b = temp.getBounds();
				// getBounds is relative to the parent, so it is converted to display coordinates;
				// for example, a field at (10, 40) in a parent whose origin is at (200, 100) on
				// screen is reported at (210, 140).
				Point location = temp.getParent().toDisplay(b.x,b.y);
				notifyInputBoundsChanged(new Rectangle(location.x,location.y,b.width,b.height));
			}
			
		};
		text.addControlListener(controlListener);
		text.getShell().addControlListener(controlListener);
	}
	
	public void addTypeAheadInputListener(TypeAheadInputListener listener) {
		listeners.add(listener);
	}
	public void removeTypeAheadInputListener(TypeAheadInputListener listener) {
		listeners.remove(listener);
	}
	
	protected void notifyTextChanged(ModifyEvent e){
		Object[] objs = listeners.toArray();
		String str = text.getText();
		for(int i=0;i<objs.length;i++){
			((TypeAheadInputListener)objs[i]).textChanged(str);
		}
	}
	protected void notifyDisposed(){
		Object[] objs = listeners.toArray();
		for(int i=0;i<objs.length;i++){
			((TypeAheadInputListener)objs[i]).inputDisposed();
		}
	}
	public Rectangle getInputBounds() {
		Rectangle b = text.getBounds();
		Point location = text.getParent().toDisplay(b.x,b.y);
		return new Rectangle(location.x,location.y,b.width,b.height);
	}
	/**
	 * Both Enter keys map to enterPressed and Esc maps to hideTypeAhead; any other code notifies
	 * no one.
	 */
	public void notifyKeyPressed(int keycode) {
		Object[] objs = listeners.toArray();
		for(int i=0;i<objs.length;i++){
			switch(keycode){
				case SWT.KEYPAD_CR:
				case SWT.CR:
					((TypeAheadInputListener)objs[i]).enterPressed();
					break;				
				case SWT.ARROW_UP:
					((TypeAheadInputListener)objs[i]).upArrowPressed();
					break;
				case SWT.ARROW_DOWN:
					((TypeAheadInputListener)objs[i]).downArrowPressed();
					break;
				case SWT.ESC:
					((TypeAheadInputListener)objs[i]).hideTypeAhead();
					break;
			}
		}
	}
	public void notifyInputBoundsChanged(Rectangle rectangle) {
		Object[] objs = listeners.toArray();
		for(int i=0;i<objs.length;i++){
			((TypeAheadInputListener)objs[i]).inputBoundsChanged(rectangle);
		}
	}
}
