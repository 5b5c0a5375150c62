/*
 * Cuts the HTML fragment out of a clipboard string that carries a StartFragment/EndFragment
 * header, returning the decoded fragment text.
 */
package com.galrotec.ui;

import com.galrotec.util.Logger;

public class HTMLTransferUtil {

	public static String getPasteString(String htmlClipboard)
	{
		int start = 0;
		int end = 0;
		String startStr = null;
		String endStr = null;
	try {
		int pos = htmlClipboard.indexOf("StartFragment:");
		int pos2 = htmlClipboard.indexOf("\r\n", pos);
		// Skips the 14 characters of "StartFragment:" and keeps the digits up to the line break,
		// so "StartFragment:00000120" gives "00000120".
		startStr = htmlClipboard.substring(pos + 14, pos2);
		Logger.log("startStr:" + startStr);
		pos = htmlClipboard.indexOf("EndFragment:", pos2);
		pos2 = htmlClipboard.indexOf("\r\n", pos);
		endStr = htmlClipboard.substring(pos + 12, pos2);
		Logger.log("endStr:" + endStr);
		// The header offsets count bytes of the UTF-8 encoding, so the slice is taken on bytes,
		// not characters; 120 to 180 yields 60 bytes.
		byte[] htmlBytes = htmlClipboard.getBytes("UTF-8");

		start = Integer.valueOf(startStr);
		end = Integer.valueOf(endStr);

		// A missing header, a bad number or an out-of-range offset is caught here and gives null.
		return new String(htmlBytes, start, end - start, "UTF-8");
	} catch (Exception e) {
		e.printStackTrace();
		return null;
	}
	}
}
