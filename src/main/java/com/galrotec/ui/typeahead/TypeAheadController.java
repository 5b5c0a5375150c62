/*
 * Runs a borderless, always-on-top popup that lists matches for the text of a
 * TypeAheadInputProvider. A text change queries the data provider and shows the popup under the
 * input. Up and Down move the highlighted row. Enter hides the popup and hands the highlighted
 * item to every selection listener, while Esc, focus loss or blank text only hide it. The items
 * array, currentSel and isShowing are shared by the input listener, the paint code and the sizing
 * code, and the popup shell is created on first use.
 */
package com.galrotec.ui.typeahead;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class TypeAheadController{
	
	private static final int MAX_ITEM_NUM = 20;

	private static final int TOP_MARGIN = 2;

	private static final int LEFT_MARGIN = 2;

	private static final int RIGHT_MARGIN = 1;

	private static final int BOTTOM_MARGIN = 1;

	private TypeAheadInputProvider input;
	
	private TypeAheadDataProvider dataprovider;
	
	private Shell popupShell;
	
	private TypeAheadInputListener inputListener;
	
	private Vector listeners = new Vector();
	
	/**
	 * Index into items of the highlighted row; it is reset to 0 for each new search.
	 */
	int currentSel = 0;

	Object[] items = null;
	
	/**
	 * Changes only when the popup's visibility actually changes; Enter and bound changes read it
	 * to tell whether matches are on screen.
	 */
	boolean isShowing = false;
	/**
	 * Constructor.
	 * @param input TypeAheadInputProvider.
	 * @param dataprovider TypeAheadDataProvider.
	 */
	public TypeAheadController(TypeAheadInputProvider input,TypeAheadDataProvider dataprovider){
		this.input = input;
		this.dataprovider = dataprovider;
		inputListener = new TypeAheadInputListener(){
			public void downArrowPressed() {
				// Stops at the last row, so with 3 items currentSel rises to 2 and no further.
				if(items!=null&&currentSel<items.length-1){
					currentSel++;
					getPopup().redraw();
				}
			}
			public void enterPressed() {
				boolean offered = isShowing;
				showDropDown(false);
				// nothing to select when no popup offers a match: before any text was typed, after
				// the text was cleared or the popup hidden, or when nothing matched
				if(!offered||items==null||currentSel>=items.length)
					return;
				Object[] objs = listeners.toArray();
				TypeAheadSelectionListener listener = null;
				for(int i=0;i<objs.length;i++){
					listener = (TypeAheadSelectionListener)objs[i];
					listener.itemSelected(items[currentSel]);
				}
			}
			public void hideTypeAhead() {
				showDropDown(false);
			}
			public void textChanged(String newStr) {
				// Blank or whitespace-only text hides the popup without a query, and the previous
				// items stay in place.
				if(newStr==null||"".equals(newStr.trim())){
					showDropDown(false);
					return;
				}else{
					if(TypeAheadController.this.dataprovider!=null){
						currentSel = 0;
						items = TypeAheadController.this.dataprovider.getData(newStr);					
						showDropDown(true);
					}
				}
				return;
				
			}
			public void upArrowPressed() {
				if(currentSel>0){
					currentSel--;
					getPopup().redraw();
				}
			}
			public void inputDisposed() {
				TypeAheadController.this.dispose();
			}
			public void inputBoundsChanged(Rectangle newBounds) {
				// Only a visible popup follows the input; a hidden one is placed again when it is
				// next shown.
				if(isShowing&&items!=null)
					showDropDown(true);
			}
		};
		input.addTypeAheadInputListener(inputListener);
	}
	/**
	 * Add TypeAheadSelectionListener to this,which will be called when a item selected.
	 * @param listener TypeAheadSelectionListener. 
	 */
	public void addSelectionListener(TypeAheadSelectionListener listener){
		listeners.add(listener);
	}
	/**
	 * Remove a listener.
	 * @param listener TypeAheadSelectionListener.
	 */
	public void removeSelectionListener(TypeAheadSelectionListener listener){
		listeners.remove(listener);
	}
	
	/**
	 * Hiding acts only on a popup that already exists. Showing moves and resizes the popup to fit
	 * the items on every call, but changes its visibility and isShowing only when it was hidden.
	 */
	private void showDropDown(boolean show){
		if(!show){
			if(popupShell!=null&&!popupShell.isDisposed()){
				popupShell.setVisible(false);
				isShowing = false;
			}
		}
		else{
			Rectangle b = input.getInputBounds();
			// TOP_MARGIN leaves a 2-pixel gap between the bottom of the input and the popup.
			getPopup().setLocation(b.x,b.y+b.height+TOP_MARGIN);
			getPopup().setSize(getSize());
			if(!getPopup().isVisible()){
				getPopup().setVisible(true);
				isShowing = true;
			}
		}
	}
	
	
	private Shell getPopup(){
		if(popupShell==null){
			popupShell = new Shell(Display.getDefault(),SWT.NO_TRIM | SWT.ON_TOP | SWT.NO_BACKGROUND | SWT.DOUBLE_BUFFERED);
			Rectangle b = input.getInputBounds();
			popupShell.setLocation(b.x,b.y+b.height+TOP_MARGIN);
			popupShell.addPaintListener(new PaintListener(){
				public void paintControl(PaintEvent e) {
					if(items.length>0){
						Color bg = Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
						e.gc.setBackground(bg);
						e.gc.fillRectangle(e.x,e.y,e.width,e.height);
						Point size = popupShell.getSize();
						// Rows split the popup height evenly; for example, 3 items with text
						// height 15 get a height of 45+2+1=48 from getSize, so rowHeight is 16 and
						// the text of row i starts at y=16*i+2.
						int rowHeight = size.y/items.length;
						for(int i=0;i<items.length;i++){
							// The highlighted row is skipped here and drawn last, over a bar in
							// the selection color and with the selection text color.
							if(i!=currentSel)
								e.gc.drawText(dataprovider.getText(items[i]),LEFT_MARGIN,rowHeight*i+TOP_MARGIN);
						}
						// The border is drawn one pixel inside the painted area so its right and
						// bottom lines stay visible.
						Rectangle rec = new Rectangle(0,0,e.width-1,e.height-1);
						e.gc.drawRectangle(rec);
						if(currentSel<items.length){
							e.gc.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_LIST_SELECTION));
							e.gc.fillRectangle(RIGHT_MARGIN,TOP_MARGIN+rowHeight*currentSel,e.width-2,rowHeight);
							e.gc.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
							e.gc.drawText(dataprovider.getText(items[currentSel]),LEFT_MARGIN,rowHeight*currentSel+TOP_MARGIN);
						}
					}
				}
				
			});
			popupShell.addMouseListener(new MouseListener(){
				public void mouseDoubleClick(MouseEvent e) {
				}

				public void mouseDown(MouseEvent e) {
					
				}

				public void mouseUp(MouseEvent e) {			
				}
				
			});
			popupShell.addMouseMoveListener(new MouseMoveListener(){

				public void mouseMove(MouseEvent e) {
					
				}
				
			});
		}
		return popupShell;
	}
	
	/**
	 * Width is the widest item text plus the left and right margins; height is the tallest text
	 * times the item count plus the top and bottom margins. If items is null, it returns null.
	 */
	private Point getSize(){
		Point ret = null;
		int maxwidth = 0;
		int maxheight = 0;
		int currentwidth = 0;
		int currentheight = 0;
		GC gc = new GC(Display.getDefault());
		if(items!=null){
			for(int i=0;i<items.length;i++){
				ret = gc.textExtent(dataprovider.getText(items[i]));
				currentwidth = ret.x;
				currentheight = ret.y;
				if(maxwidth<currentwidth){
					maxwidth = currentwidth;
				}
				if(maxheight<currentheight){
					maxheight = currentheight;
				}
			}
			ret = new Point(maxwidth+LEFT_MARGIN+RIGHT_MARGIN,maxheight*items.length+TOP_MARGIN+BOTTOM_MARGIN);
		}
		gc.dispose();
		return ret;
	}
	/**
	 * Dispose this.
	 */
	public void dispose(){
		// Checking isDisposed lets dispose be called repeatedly; the input no longer reaches this.
		input.removeTypeAheadInputListener(inputListener);
		if(popupShell!=null&&!popupShell.isDisposed()){
			popupShell.dispose();
		}
	}
	
}
