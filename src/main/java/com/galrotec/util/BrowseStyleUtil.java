package com.galrotec.util;

import java.util.HashMap;

/**
 * provide browsing styles
 */
public class BrowseStyleUtil {
	private static HashMap _styles = null;

	public static HashMap getStyles() {
		// Loaded once on first call and cached; a null result from the loader is not cached, so it
		// is retried next call.
		if (_styles == null) {
			//get style spec from configuration file
			_styles = ExtensionUtil.getExtensions(
					"com.galrotec.browse.style",
					"rssStyle");
		}
		return _styles;
	}
}
