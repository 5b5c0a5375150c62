/*
 * Prints debug messages to standard output, and also appends them to trace.txt in the working
 * directory when the logfile system property is "true". Nothing is written unless Util.DEBUG is
 * set.
 */
package com.galrotec.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

public class Logger {
	//the output writer
	private static Writer _ow = null;
	
	private static boolean _isLogFile = "true".equals(System.getProperty("logfile"));
	
	public static void log(String str) {
		if (_isLogFile) {
			// The file is opened on the first call even when debugging is off, and FileWriter
			// without append empties any earlier trace.txt.
			if (_ow == null) {
				_ow = getWriter();
			}
		}
		try{
			if (Util.DEBUG) {
				if (_isLogFile) {
					_ow.write(str);
					_ow.write("\n");
					_ow.flush();
				}
        		System.out.println(str);
			}
        } catch (Exception e) {
        	e.printStackTrace();
        }				
	}
	
	protected static Writer getWriter() {
		try{
			File logfile = new File("trace.txt");
	        Writer os = new BufferedWriter(new FileWriter(logfile));
	        return os;
        } catch (Exception e) {
        	e.printStackTrace();
        }	
        return null;
	}
	
}
