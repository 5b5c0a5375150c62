package com.galrotec.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.HelpEvent;
import org.eclipse.swt.events.HelpListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;

/**
 * One hover tip shell is shared by every control passed to activateHoverHelp; tipWidget tracks
 * which item it currently shows.
 */
public class HTMLToolTipHandler {

	private Shell	parentShell = null;
	private Shell	tipShell = null;
	private Label	tipLabelImage = null;
	private Browser tipLabelText = null;
	private Widget	tipWidget = null;
	private Point	tipPosition = null; // Where the mouse hovered on the parent.

	/**
	 * A fixedW or fixedH of 0 leaves that dimension of the browser to its preferred size; any
	 * other value becomes a fixed size hint.
	 */
	public HTMLToolTipHandler(Shell parent, int fixedW, int fixedH) {
		Display display = parent.getDisplay();
		parentShell = parent;

		tipShell = new Shell(parent, SWT.ON_TOP);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		gridLayout.marginWidth = 2;
		gridLayout.marginHeight = 2;
		tipShell.setLayout(gridLayout);
		tipShell.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));

		tipLabelImage = new Label(tipShell, SWT.NONE);
		tipLabelImage.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		tipLabelImage.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		tipLabelImage.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER | GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL));

		tipLabelText = new Browser(tipShell, SWT.CLOSE);

		tipLabelText.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
		tipLabelText.setBackground(display.getSystemColor(SWT.COLOR_INFO_BACKGROUND));
		GridData data = new GridData();
		data.verticalAlignment = GridData.END;
		if (fixedW != 0) {
			data.widthHint = fixedW;
		}
		if (fixedH != 0) {
			data.heightHint = fixedH;
		}
		tipLabelText.setLayoutData(data);
	}

	public HTMLToolTipHandler(Shell parent) {
		this(parent, 0, 0);
	}

	/**
	 * Enables customized hover help for a particular control
	 *
	 * The customized hover help will be shown in a custom tool tip. If the mouse
	 * hovers over a SWT.Help event is fired and a HelpListener can get more
	 * detailed help text.
	 *
	 * @param control the control on which to enable hoverHelp
	 */
	public void activateHoverHelp(final Control control) {
		/*
		 * Get out of the way of the mouse to prevent mouse down events from
		 * being blocked
		 */
		control.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				if (tipShell.isVisible())
					tipShell.setVisible(false);
				tipWidget = null;
			}
		});
		/*
		 * Trap hover events to pop-up tool tip
		 */
		control.addMouseTrackListener(new MouseTrackAdapter() {
			/* if mouse event not in tooltip, hide the tip */
			public void mouseExit(MouseEvent e) {
				// Leaving the control onto the tip itself must not hide the tip, so the exit point
				// is tested against the tip bounds in display coordinates.
				boolean isMoveInToToolTip = false;
				Rectangle tipRect = tipShell.getBounds();
				if(tipRect.contains(control.toDisplay(e.x, e.y)))
				{
					isMoveInToToolTip = true;
				}


				if (tipShell.isVisible() && !isMoveInToToolTip)
					tipShell.setVisible(false);
				// Cleared even when the tip stays up, so the next hover over the same item
				// repopulates it.
				tipWidget = null;
			}
			public void mouseHover(org.eclipse.swt.events.MouseEvent event) {
				Point pt = new Point(event.x, event.y);
				Object widget = event.widget;
				// For toolbars, tables and trees the tip data is read from the item under the
				// mouse rather than the control; an empty spot yields null and hides the tip.
				if (widget instanceof ToolBar) {
					ToolBar w = (ToolBar) widget;
					widget = w.getItem(pt);
				}
				if (widget instanceof Table) {
					Table w = (Table) widget;
					widget = w.getItem(pt);
				}
				if (widget instanceof Tree) {
					Tree w = (Tree) widget;
					widget = w.getItem(pt);
				}
				if (widget == null) {
					tipShell.setVisible(false);
					tipWidget = null;
					return;
				}
				// Repeated hovers over the same item keep the current tip without rebuilding it.
				if (widget == tipWidget)
					return;
				tipWidget = (Widget) widget;
				tipPosition = control.toDisplay(pt);

				// Tip content comes from widget data keys TIP_TEXT and TIP_IMAGE; with no text
				// nothing is shown, but tipWidget stays set so F1 help still finds the item.
				String text = (String) ((Widget) widget).getData("TIP_TEXT");
				Image image = (Image) ((Widget) widget).getData("TIP_IMAGE");
				if (text == null) {
					tipShell.setVisible(false);
					return;
				}

				tipLabelText.setText(text == null ? "" : text);
				tipLabelImage.setImage(image);
				// Pack before positioning so setHoverLocation sees the final size.
				tipShell.pack();
				setHoverLocation(tipShell, tipPosition);
				tipShell.setVisible(true);
			}
		});
		/*
		 * Trap F1 Help to pop up additional information
		 */
		control.addHelpListener(new HelpListener() {
			public void helpRequested(HelpEvent event) {
				if (tipWidget == null)
					return;
				// F1 help needs a ToolTipHelpTextHandler stored under TIP_HELPTEXTHANDLER and a
				// non-null text, and opens only while the tip is visible.
				ToolTipHelpTextHandler handler = (ToolTipHelpTextHandler) tipWidget.getData("TIP_HELPTEXTHANDLER");
				if (handler == null)
					return;
				String text = handler.getHelpText(tipWidget);
				if (text == null)
					return;
				if (tipShell.isVisible()) {
					tipShell.setVisible(false);
					// A new help shell is created on every request, placed where the tip was.
					Shell helpShell = new Shell(parentShell, SWT.SHELL_TRIM);
					helpShell.setLayout(new FillLayout());
					Label label = new Label (helpShell, SWT.NONE);
					label.setText(text);
					helpShell.pack();
					setHoverLocation(helpShell, tipPosition);
					helpShell.open();
				}
			}
		});



		tipShell.addMouseTrackListener(new MouseTrackAdapter() {

			public void mouseExit(MouseEvent e) {
				boolean isMoveInToToolTip = false;
				Rectangle tipRect = tipShell.getBounds();
				// make sure mouse event occurs outside tipShell, rather than tipLabel
				tipRect.x = tipRect.x + 2;
				tipRect.y = tipRect.y + 2;
				tipRect.height = tipRect.height - 4;
				tipRect.width = tipRect.width - 4;
				if(tipRect.contains(tipShell.toDisplay(e.x, e.y)))
				{
					isMoveInToToolTip = true;
				}

				System.out.println("event:" + tipShell.toDisplay(e.x, e.y));
				System.out.println("tipShell:" + tipShell.getBounds());
				System.out.println("&&&is move into tooltip:" + isMoveInToToolTip);

				if (tipShell.isVisible() && !isMoveInToToolTip)
					tipShell.setVisible(false);
			}
		});

	}

	/**
	 * Sets the location for a hovering shell
	 * @param shell the object that is to hover
	 * @param position the position of a widget to hover over
	 */
	private void setHoverLocation(Shell shell, Point position) {
		Rectangle displayBounds = shell.getDisplay().getBounds();
		Rectangle shellBounds = shell.getBounds();
		// Clamped so the shell stays on screen horizontally, e.g. x 1900 with width 200 on a 1920
		// display gives 1720.
		shellBounds.x = Math.max(Math.min(position.x, displayBounds.width - shellBounds.width), 0);
		// When the tip would run past the bottom edge it is placed above the point instead of one
		// pixel below; this uses tipShell's size even when positioning the help shell.
		if (position.y + tipShell.getSize().y + 1 > displayBounds.height)
			shellBounds.y = Math.max(position.y - tipShell.getSize().y, 0);
		else
			shellBounds.y = Math.max(Math.min(position.y + 1, displayBounds.height - shellBounds.height), 0);
		shell.setBounds(shellBounds);
	}



}
