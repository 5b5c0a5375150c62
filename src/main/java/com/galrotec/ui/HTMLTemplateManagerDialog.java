/*
 * Shows every template from HTMLTemplateManager.getAllTemplates in a two-column, multi-select
 * table, with each row keeping its HTMLTemplate as its data. Delete removes each selected template
 * by id through HTMLTemplateManager, then rebuilds the table from the manager, so the rows show
 * what the manager holds after the removal. OK only closes the window, and open() always returns
 * null.
 */
package com.galrotec.ui;

import com.galrotec.util.HTMLTemplate;
import com.galrotec.util.HTMLTemplateManager;

import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Lists the templates of config/templates.xml (name and the page each was made from) and deletes
 * the selected ones.
 */
public class HTMLTemplateManagerDialog extends Dialog {
	/**
	 * Created in createControl; fillTable empties and refills it.
	 */
	private Table table = null;

	public HTMLTemplateManagerDialog(Shell parent, int style) {
		super(parent, style);
	}

	protected void createControl(Shell shell) {
		shell.setLayout(new GridLayout());
		// MULTI lets one Delete remove several rows; FULL_SELECTION highlights the whole row.
		table = new Table(shell, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
		GridData data = new GridData(GridData.FILL_BOTH);
		// Caps the preferred height, so a long list scrolls instead of stretching the window.
		data.heightHint = 200;
		table.setLayoutData(data);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		String[] titles = { RssReader.getResourceString("GrapNewsDialog.label.templateName"),
				RssReader.getResourceString("GrapNewsDialog.label.url") };
		// Widths pair with titles by index: 150 pixels for the name, 350 for the address.
		int[] widths = { 150, 350 };
		for (int i = 0; i < titles.length; i++) {
			TableColumn column = new TableColumn(table, SWT.NONE);
			column.setText(titles[i]);
			column.setWidth(widths[i]);
		}
		// The first fill happens here, before the buttons exist.
		fillTable();

		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		Button removeButton = new Button(buttons, SWT.PUSH);
		removeButton.setText(RssReader.getResourceString("treeview.popup.delete"));
		removeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		removeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// With no selection the loop does nothing, but the table is still rebuilt.
				TableItem[] selected = table.getSelection();
				for (int i = 0; i < selected.length; i++) {
					// Relies on each row's data being an HTMLTemplate, which fillTable sets.
					HTMLTemplateManager.removeTemplate(((HTMLTemplate) selected[i].getData()).getId());
				}
				// Rebuilding from the manager, rather than removing rows, keeps the table in step
				// with what the manager now holds.
				fillTable();
			}
		});
		Button closeButton = new Button(buttons, SWT.PUSH);
		closeButton.setText(RssReader.getResourceString("Dialog.button.ok"));
		closeButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		closeButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				((Button) event.getSource()).getShell().dispose();
			}
		});
	}

	private void fillTable() {
		// Clears old rows first, so repeated calls don't duplicate them.
		table.removeAll();
		// Rows follow the iteration order of the manager's map values.
		Iterator it = HTMLTemplateManager.getAllTemplates().values().iterator();
		while (it.hasNext()) {
			HTMLTemplate template = (HTMLTemplate) it.next();
			TableItem item = new TableItem(table, SWT.NONE);
			// A null source address shows as an empty cell.
			item.setText(new String[] { template.getName(), template.getSourceUrl() == null ? "" : template.getSourceUrl() });
			// Storing the template lets Delete look up its id.
			item.setData(template);
		}
	}

	public Object open() {
		Shell parent = getParent();
		// getStyle() adds the constructor's style bits to the trim and modality.
		Shell shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | getStyle());
		shell.setText(RssReader.getResourceString("menu.Config.ManageTemplate.text"));
		createControl(shell);
		shell.pack();
		Point pt = parent.getLocation();
		shell.setLocation(pt.x + (parent.getSize().x - shell.getSize().x) / 2,
				pt.y + (parent.getSize().y - shell.getSize().y) / 2);
		shell.open();
		Display display = parent.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		// Always null: the dialog only edits the manager and reports no choice.
		return null;
	}
}
