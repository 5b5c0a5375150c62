package com.galrotec.ui;

import com.galrotec.Feeds;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TypedListener;
import org.eclipse.swt.widgets.Widget;

/**
 * Test helper: runs RssReader.main on a thread of its own, as the program runs, and works its
 * widgets from the test thread through the display.
 */
public class App {
	public static Display display;
	public static Shell shell;

	/** writes the channel tree to the test root's config and starts the program */
	public static void start(String opmlBody) throws Exception {
		Feeds.makeFolders();
		String opml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><opml version=\"1.1\"><head><title>Test</title></head><body>"
				+ opmlBody + "</body></opml>";
		Files.write(new File(Configuration.getInstance().getConfig_path(), "default.opml").toPath(),
				opml.getBytes(StandardCharsets.UTF_8));
		final Thread main = new Thread(() -> RssReader.main(new String[0]), "main");
		main.setDaemon(true);
		main.start();
		until(() -> (display = Display.findDisplay(main)) != null);
		until(() -> ui(() -> {
			for (Shell each : display.getShells())
				if (each.getText().startsWith("RSS Reader") && each.isVisible())
					shell = each;
			return shell != null;
		}));
	}

	/** runs on the display and waits; what it throws is thrown here, not in the program's loop */
	public static <T> T ui(Callable<T> call) {
		Object[] result = new Object[2];
		display.syncExec(() -> {
			try {
				result[0] = call.call();
			} catch (Throwable e) {
				result[1] = e;
			}
		});
		if (result[1] instanceof Error)
			throw (Error) result[1];
		if (result[1] != null)
			throw new RuntimeException((Throwable) result[1]);
		return (T) result[0];
	}

	/** runs on the display without waiting, for what opens a modal dialog */
	public static void later(Runnable run) {
		display.asyncExec(run);
	}

	/** waits for the condition; one that throws counts as not yet met, as while the program starts */
	public static void until(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		Exception last = null;
		while (System.currentTimeMillis() < end) {
			try {
				if (Boolean.TRUE.equals(condition.call()))
					return;
			} catch (Exception e) {
				last = e;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		throw new AssertionError("timed out", last);
	}

	/** the open dialog that has a button with this text */
	public static Shell dialog(String buttonText) {
		Shell[] found = new Shell[1];
		until(() -> ui(() -> {
			for (Shell each : display.getShells())
				for (Shell dialog : each.getShells())
					if (!dialog.isDisposed() && dialog.isVisible() && !find(dialog, Button.class, buttonText).isEmpty())
						found[0] = dialog;
			return found[0] != null;
		}));
		return found[0];
	}

	/** the widgets of a type below a composite, those with the text only if one is given */
	public static <T extends Widget> List<T> find(Composite root, Class<T> type, String text) {
		List<T> result = new ArrayList<T>();
		for (Control child : root.getChildren()) {
			if (type.isInstance(child) && (text == null || text.equals(text(child))))
				result.add(type.cast(child));
			if (child instanceof ToolBar)
				for (ToolItem item : ((ToolBar) child).getItems())
					if (type.isInstance(item) && (text == null || text.equals(item.getText()) || text.equals(item.getToolTipText())))
						result.add(type.cast(item));
			if (child instanceof Composite)
				result.addAll(find((Composite) child, type, text));
		}
		return result;
	}

	private static String text(Control control) {
		return control instanceof Button ? ((Button) control).getText() : null;
	}

	public static void select(Widget widget) {
		widget.notifyListeners(SWT.Selection, new Event());
	}

	public static MenuItem menu(String header, String text) {
		for (MenuItem item : shell.getMenuBar().getItems())
			if (item.getText().replace("&", "").equals(header))
				for (MenuItem entry : item.getMenu().getItems())
					if (entry.getText().equals(text))
						return entry;
		throw new AssertionError("no menu " + header + " > " + text);
	}

	public static void click(String buttonText, Shell dialog) {
		ui(() -> {
			select(find(dialog, Button.class, buttonText).get(0));
			return null;
		});
	}

	/** the view object behind a widget: the one whose listener of that event type it holds */
	public static Object owner(Widget widget, int eventType) throws Exception {
		Object listener = ((TypedListener) widget.getListeners(eventType)[0]).getEventListener();
		Field outer = listener.getClass().getDeclaredField("this$0");
		outer.setAccessible(true);
		return outer.get(listener);
	}

}
