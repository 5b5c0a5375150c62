// Stand-in for Win32 OLE, which SWT has only on Windows: it lets the code that drives the Windows
// browser control compile and run here. No OLE object exists on this platform, so nothing is ever
// found through it (getIDsOfNames answers null).
package org.eclipse.swt.ole.win32;

import org.eclipse.swt.internal.ole.win32.IDispatch;
import org.eclipse.swt.internal.ole.win32.IUnknown;

/** A typed value: the type is one of the OLE.VT_ constants. */
public class Variant {
	private short type = OLE.VT_EMPTY;
	private Object value = null;

	public Variant() {
	}

	public Variant(boolean value) {
		this(OLE.VT_BOOL, Boolean.valueOf(value));
	}

	public Variant(short value) {
		this(OLE.VT_I2, Short.valueOf(value));
	}

	public Variant(int value) {
		this(OLE.VT_I4, Integer.valueOf(value));
	}

	public Variant(float value) {
		this(OLE.VT_R4, Float.valueOf(value));
	}

	public Variant(String value) {
		this(OLE.VT_BSTR, value);
	}

	public Variant(IDispatch value) {
		this(OLE.VT_DISPATCH, value);
	}

	public Variant(IUnknown value) {
		this(OLE.VT_UNKNOWN, value);
	}

	public Variant(OleAutomation value) {
		this(OLE.VT_DISPATCH, value);
	}

	private Variant(short type, Object value) {
		this.type = type;
		this.value = value;
	}

	public short getType() {
		return type;
	}

	public boolean getBoolean() {
		return ((Boolean) value).booleanValue();
	}

	public short getShort() {
		return ((Short) value).shortValue();
	}

	public int getInt() {
		return ((Integer) value).intValue();
	}

	public float getFloat() {
		return ((Float) value).floatValue();
	}

	public String getString() {
		return (String) value;
	}

	public OleAutomation getAutomation() {
		return value instanceof OleAutomation ? (OleAutomation) value : null;
	}

	public int getByRef() {
		return 0;
	}

	public void dispose() {
		value = null;
	}
}
