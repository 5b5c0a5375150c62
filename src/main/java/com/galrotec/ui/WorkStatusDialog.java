/*
 * Shows a modal SWT dialog listing the workers of an RssCollector in a table, one row per worker,
 * with its name, status text and the XML URL of its seed. open builds the shell through
 * createControl, centers it over the parent and runs the event loop until the shell is disposed.
 * Begin fills the table from the collector and registers the runtime listener, and Stop
 * unregisters it. Listener events are matched to rows by the worker's position in the workers
 * list, and the row update is queued to the display with asyncExec. setRssCollector must be called
 * before Begin is pressed, because Begin uses the collector directly.
 */
package com.galrotec.ui;

import com.galrotec.IWorker;
import com.galrotec.RssCollector;
import com.galrotec.RssCollectorRuntimeEvent;
import com.galrotec.RssCollectorRuntimeListener;
import com.galrotec.RssSeed;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class WorkStatusDialog extends Dialog {

	/**
	 * Column headers loaded from resource strings in the static block; entry i pairs with
	 * tableWidths[i] in the header loop.
	 */
	private static String[] tableTitles;
	
	/**
	 * Pixel widths of the three columns, in the same order as tableTitles; the header loop indexes
	 * both arrays with the same i, so they must stay the same length.
	 */
	private static final int[] tableWidths = new int[]{
		100
		,100
		,500
	};
	
	
	static{
		tableTitles = new String[]{
			RssReader.getResourceString("table.workername.title")
			,RssReader.getResourceString("table.workerstatus.title")
			,RssReader.getResourceString("table.workerdata.title")
			};
	}
	Object result=null;
	/**
	 * Created in open and disposed by OK or Cancel; performOK depends on it having been set by
	 * open.
	 */
	Shell shell=null;

	private Table statusTable = null;
	
	private Button beginButton=null;
	
	private Button stopButton=null;
	
	private Button okButton=null;
	
	private Button cancelButton=null;
	
	/**
	 * Supplies the worker list and the runtime events; Begin dereferences it, so it must be set
	 * first.
	 */
	private RssCollector collector=null;
	
	/**
	 * One instance built in createControl; Begin adds it, and both Stop and the end of open remove
	 * that same object.
	 */
	private RssCollectorRuntimeListener listener=null;
	
	/**
	 * List taken from collector.getWorkers() on Begin; its order matches the table rows, so a
	 * worker's index is also its row number.
	 */
	private Vector workers=null;
	
	public WorkStatusDialog(Shell parent, int style) {
		super(parent, style);
	}
	/**
	 * Create a dialog room used for dialog objects
	 * @param parent
	 */
	public WorkStatusDialog(Shell parent) {
        this(parent, 0); // your default style bits go here (not the Shell's style bits)
	}
	
	public void setRssCollector(RssCollector col){
		this.collector = col;
	}
	/**
	 * Init a holder container
	 * @param shell
	 */
	public void createControl (Shell shell)
	{
	    // Finds the worker whose name equals the event id and uses that worker's index as the
	    // table row to update.
	    this.listener = new RssCollectorRuntimeListener(){
            public void handleEvent(RssCollectorRuntimeEvent event) {
                int i=0;
                String id = event.getId();
                final Object data = event.getData();
                IWorker w = null;
                if (workers != null){
                    // On a match the loop breaks with i at that index, so an event for the second
                    // worker updates row 1.
                    for (i=0; i< workers.size(); i++){
                        w = (IWorker)workers.get(i);
                        if (id.equals(w.getName())){
                            break;
                        }
                    }
                }
                // Final copies of i and the status, so the Runnable below can capture them.
                final int k = i;
                final int status = event.getStatus();
                // asyncExec queues the widget update on the display and returns at once, without
                // waiting for the UI to apply it.
                Display.getDefault().asyncExec(new Runnable() {
                    public void run() {
                        // The dialog may have closed since the event was posted.
                        if (statusTable.isDisposed())
                            return;
                        TableItem item = statusTable.getItem(k);
                        // Empty URL when the event carries no data; otherwise the data is cast to
                        // RssSeed.
                        String url = "";
                        if (data != null)
                            url = ((RssSeed)data).getXmlUrl();
                        // The status code is an index into IWorker.STATUS_NAMES.
                        item.setText(new String[]{id, IWorker.STATUS_NAMES[status], url});
                        
                    }
                 });
                
            }
		};
		
	    
		// Stacks the shell's children vertically in creation order: the Begin/Stop bar, the table,
		// then the OK/Cancel bar.
		RowLayout rowLayout = new RowLayout();
		rowLayout.type=SWT.VERTICAL;
		rowLayout.fill=true;
		shell.setLayout(rowLayout);
        
		Composite actionsGroup = new Composite(shell, SWT.NONE);
	    RowLayout btnRowLayout = new RowLayout();
	    btnRowLayout.fill=true;
	    btnRowLayout.justify=true;
	    btnRowLayout.pack=false;
	    actionsGroup.setLayout(btnRowLayout);
		
		beginButton = new Button(actionsGroup,SWT.PUSH);
		beginButton.setText(RssReader.getResourceString("Dialog.button.begin"));
		stopButton = new Button(actionsGroup,SWT.PUSH);
		stopButton.setText(RssReader.getResourceString("Dialog.button.stop"));
		
		beginButton.addSelectionListener(new SelectionListener(){
            public void widgetDefaultSelected(SelectionEvent arg0) {
                perform();
            }
	        public void widgetSelected(SelectionEvent arg0) {
	            perform();
	        }
	        // Clears the table and rebuilds every row from a fresh worker list, so pressing Begin
	        // again does not duplicate rows.
	        protected void perform(){
	            statusTable.removeAll();
	            workers = collector.getWorkers();
	            TableItem tableItem = null;
	            IWorker worker = null;
	            RssSeed seed = null;
	            for (int i=0; i<workers.size(); i++){
	                worker = (IWorker)(workers.get(i));
	                tableItem = new TableItem(statusTable, SWT.NONE);     
	                seed = ((RssSeed)worker.getData());
	                String url = "";
	                if (seed != null)
	                    url = seed.getXmlUrl();
	                tableItem.setText(new String[]{worker.getName(), IWorker.STATUS_NAMES[worker.getStatus()], url});
	            }
	            // The listener is added only after the rows exist, so an incoming event has a row
	            // to update; disabling Begin then prevents a second registration.
	            collector.addRssCollectorRuntimeListener(listener);
	            beginButton.setEnabled(false);
	            stopButton.setEnabled(true);
	        }
		});
		stopButton.addSelectionListener(new SelectionListener(){

            public void widgetDefaultSelected(SelectionEvent arg0) {
                perform();
            }
            public void widgetSelected(SelectionEvent arg0) {
                perform();
            }
            // Detaches the listener; the rows keep their last values and Begin becomes available
            // again.
            protected void perform(){
                collector.removeRssCollectorRuntimeListener(listener);
                beginButton.setEnabled(true);
                stopButton.setEnabled(false);
            }
		    
		});
		
		// Created after the Begin/Stop bar, so the vertical layout places it below that bar.
		statusTable = new Table(shell,SWT.BORDER);
		
		RowData rowdata = new RowData();
		rowdata.width = 400;
		rowdata.height = 300;
		statusTable.setLayoutData(rowdata);
		
		statusTable.setLinesVisible (true);
		
		//construct header of table
		TableColumn column = null;
		for( int i=0;i<tableTitles.length;i++ ) {
			column = new TableColumn (statusTable, SWT.NONE);
			column.setText(tableTitles[i]);
			column.setWidth(tableWidths[i]);
		}
		
		statusTable.setHeaderVisible (true);       
        
        
        Composite composite = new Composite(shell,SWT.NONE);
	    // This is the same RowLayout object that the top button bar uses, so both bars share these
	    // settings.
	    btnRowLayout.fill=true;
	    btnRowLayout.justify=true;
	    btnRowLayout.pack=false;
	    composite.setLayout(btnRowLayout);
        
        okButton = new Button(composite, SWT.PUSH);
        okButton.setText(RssReader.getResourceString("Dialog.button.ok"));
        
        cancelButton = new Button(composite, SWT.PUSH);
        cancelButton.setText(RssReader.getResourceString("Dialog.button.cancel"));
        
        okButton.addSelectionListener(new SelectionListener(){

            public void widgetDefaultSelected(SelectionEvent arg0) {
                performOK();
            }

            public void widgetSelected(SelectionEvent arg0) {
                performOK();
            }
            
        });
        // Disposing the shell that owns the button ends the event loop in open, just as OK does.
        cancelButton.addSelectionListener(new SelectionListener(){

            public void widgetDefaultSelected(SelectionEvent event) {
                Button button = (Button)event.getSource();
                button.getShell().dispose();
            }

            public void widgetSelected(SelectionEvent event) {
                Button button = (Button)event.getSource();
                button.getShell().dispose();
            }
        	    
        });
	}
	
	public Object open () {
		Shell parent = getParent();
		shell = new Shell(parent,SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM  | SWT.BORDER );
		shell.setText(getText());
	    
		createControl(shell);
		shell.layout(true);
		shell.pack();
		Point parentLocation = parent.getLocation();
		// Centers the dialog on the parent; for example, a parent at x=100 that is 800 wide and a
		// dialog 400 wide give x = 100 + (800-400)/2 = 300.
		shell.setLocation(parentLocation.x + (parent.getSize().x - shell.getSize().x) / 2,
						  parentLocation.y + (parent.getSize().y - shell.getSize().y) / 2);
		shell.open();
		Display display = parent.getDisplay();
		// Blocks open until the shell is disposed, dispatching events and sleeping when the queue
		// is empty.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		// After the dialog closes, removes the listener from the collector; this step is skipped
		// when no collector was set.
		if (collector != null)
		    collector.removeRssCollectorRuntimeListener(listener);
		return result;
	}
	
	
	/**
	 * The title comes from the resource bundle, and open copies it onto the shell.
	 */
	public String getText() {
		return RssReader.getResourceString("WorkStatusDialog.title");
	}
	
	protected void performOK() {
		shell.dispose();
	}
}
