package com.galrotec;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Drops the control bytes that XML does not allow (all below 0x20 but tab, newline and carriage
 * return), which some feeds carry and which would make the parser give up.
 */
public class XmlFilterInputStream extends FilterInputStream {

	public XmlFilterInputStream(InputStream in) {
		super(in);
	}

	private static boolean isAllowed(int b) {
		return b >= 0x20 || b == '\t' || b == '\n' || b == '\r';
	}

	public int read() throws IOException {
		int b;
		do {
			b = super.read();
		} while (b != -1 && !isAllowed(b));
		return b;
	}

	public int read(byte[] buffer, int offset, int length) throws IOException {
		int count;
		do {
			count = super.read(buffer, offset, length);
			if (count <= 0)
				return count;
			int kept = offset;
			for (int i = offset; i < offset + count; i++) {
				if (isAllowed(buffer[i] & 0xff))
					buffer[kept++] = buffer[i];
			}
			count = kept - offset;
		} while (count == 0);
		return count;
	}
}
