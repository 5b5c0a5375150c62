// Stand-in for Win32 OLE, which SWT has only on Windows: it lets the code that drives the Windows
// browser control compile and run here. No OLE object exists on this platform, so nothing is ever
// found through it (getIDsOfNames answers null).
package org.eclipse.swt.internal.ole.win32;

public class IUnknown {
}
