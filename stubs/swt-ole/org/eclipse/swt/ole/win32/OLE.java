// Stand-in for Win32 OLE, which SWT has only on Windows: it lets the code that drives the Windows
// browser control compile and run here. No OLE object exists on this platform, so nothing is ever
// found through it (getIDsOfNames answers null).
package org.eclipse.swt.ole.win32;

public class OLE {
	public static final short VT_EMPTY = 0;
	public static final short VT_I2 = 2;
	public static final short VT_I4 = 3;
	public static final short VT_R4 = 4;
	public static final short VT_BSTR = 8;
	public static final short VT_DISPATCH = 9;
	public static final short VT_BOOL = 11;
	public static final short VT_UNKNOWN = 13;
	public static final short VT_BYREF = 0x4000;
}
