package com.galrotec.ui;

import com.galrotec.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;

/**
 * Clipboard and drag transfer for the "HTML Format" native type, registered once when the class
 * loads.
 */
public class HTMLTransfer extends ByteArrayTransfer {
	private static final String MYTYPENAME = "HTML Format";
	private static final int MYTYPEID = registerType(MYTYPENAME);
	private static HTMLTransfer _instance = new HTMLTransfer();

	public static HTMLTransfer getInstance() {
		return _instance;
	}

	/**
	 * Anything other than an HTMLType array is ignored.
	 */
	public void javaToNative(Object object, TransferData transferData) {
		if (object == null || !(object instanceof HTMLType[]))
			return;

		if (isSupportedType(transferData)) {
			HTMLType[] myTypes = (HTMLType[]) object;
			try {
				// write data to a byte array and then ask super to convert to pMedium
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DataOutputStream writeOut = new DataOutputStream(out);
				int length = myTypes.length;
				for (int i = 0; i < length; i++) {
					// Each entry is written as its bytes in UTF-8, as they are read back.
					byte[] buffer = myTypes[i].htmlStr.getBytes("UTF-8");
					writeOut.write(buffer);
				}
				byte[] buffer = out.toByteArray();
				writeOut.close();

				super.javaToNative(buffer, transferData);

			} catch (IOException e) {
			}
		}
	}

	public Object nativeToJava(TransferData transferData) {
		if(isSupportedType(transferData)) {
			Logger.log("is supported type");
			byte[] buffer = (byte[])super.nativeToJava(transferData);
			if (buffer == null) return null;
			Logger.log("get data to ufferb:" + buffer + ":" + buffer.length);

			String myData = "";
			try {
				for(int i=0; i < buffer.length; i++)
				{
					int j = buffer[i];
					Logger.log("" + j);
				}
				ByteArrayInputStream in = new ByteArrayInputStream(buffer);
				DataInputStream readIn = new DataInputStream(in);
				// Reading takes the raw buffer in chunks of up to 10000 bytes and decodes the whole
				// native payload as UTF-8 at once, so no character is split between chunks.
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				while (readIn.available() > 0) {
					byte[] html = new byte[10000];
					int size = readIn.read(html);
					Logger.log("get byte:" + size);
					data.write(html, 0, size);
				}
				readIn.close();
				myData = new String(data.toByteArray(), "UTF-8");
				return myData;
			}
			catch (IOException ex) {
				return null;
			}
		}
		return null;
	}

	protected String[] getTypeNames(){
		return new String[]{MYTYPENAME};
	}
	protected int[] getTypeIds(){
		return new int[]{MYTYPEID};
	}

}
