package com.galrotec.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class SystemUtil {
	/**
	 * Copies the file from over the file to, replacing it.
	 */
	public static void copy(String from, String to) throws Exception {
		Files.copy(new File(from).toPath(), new File(to).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
