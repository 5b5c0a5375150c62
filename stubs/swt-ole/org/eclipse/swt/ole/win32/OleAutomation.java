// Stand-in for Win32 OLE, which SWT has only on Windows: it lets the code that drives the Windows
// browser control compile and run here. No OLE object exists on this platform, so nothing is ever
// found through it (getIDsOfNames answers null).
package org.eclipse.swt.ole.win32;

public class OleAutomation {
	public OleAutomation(OleClientSite clientSite) {
	}

	public int[] getIDsOfNames(String[] names) {
		return null;
	}

	public Variant invoke(int dispIdMember) {
		return null;
	}

	public Variant invoke(int dispIdMember, Variant[] args) {
		return null;
	}

	public void dispose() {
	}
}
