/*
 * Builds an SWT pop-up menu from actions, keeping each menu item paired with its action and one
 * shared context table. Adding an action creates its item, and showing the menu first refreshes
 * each item's enabled state. Choosing an item hides the menu and fires the action stored as that
 * item's data.
 */
package com.galrotec.ui;

import com.galrotec.util.Logger;

import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class MenuManager implements SelectionListener
{

	Hashtable context = null;;
	Menu menu = null;
	/**
	 * The items and actions lists grow together in addAction, so the same index names a matching
	 * item and action.
	 */
	Vector menuItems = new Vector();
	Vector actions = new Vector();

	public MenuManager(Shell parent)
	{
		menu = new Menu(parent);

	}
	public MenuManager(Menu parent)
	{
		menu = new Menu(parent);
	}

	public void addAction(IAction action)
	{
		actions.add(action);

		MenuItem item = null;
		if(action.getText() != null)
		{
			item = new MenuItem(menu, SWT.NONE);
			item.setText(action.getText());
			item.setData(action);
		}
		else
		{
			item = new MenuItem(menu, SWT.SEPARATOR);
		}
		menuItems.add(item);
		item.addSelectionListener(this);
		// Each new action gets the context set so far, which stays null until setContext is
		// called.
		action.setContext(context);

	}

	public void setVisible(boolean bVisible)
	{
		if(bVisible)
		{
			// Each item is enabled from its action just before showing, so the state is current
			// each time the menu opens.
			for(int i = 0; i < actions.size(); i++)
			{
				((MenuItem)menuItems.get(i)).setEnabled(((IAction)actions.get(i)).isEnabled());
			}
		}
		menu.setVisible(bVisible);
	}

	public void setContext(Hashtable context)
	{
		this.context = context;
		for(int i = 0; i < actions.size(); i++)
		{
			((IAction)actions.get(i)).setContext(context);
		}
	}
	public void widgetDefaultSelected(SelectionEvent event) {

	}

	public void widgetSelected(SelectionEvent event) {

		menu.setVisible(false);
		Logger.log("menu widget selected:" + event.widget);
		// Each action is stored as its item's data, so the chosen item leads straight to its
		// action.
		IAction action = (IAction)((MenuItem)event.widget).getData();
		action.actionFired();
	}


}
