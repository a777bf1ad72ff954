/*
 * Accepts file names that match a wildcard rule; a null, empty or "*" rule builds no matcher, so
 * every name is accepted and the directory is ignored.
 */
package com.lenovo.ftp.apache.util;

import java.io.File;
import java.io.FilenameFilter;

public class FileRegularFilter implements FilenameFilter{
	private RegularExpr regularExpr = null;
	public FileRegularFilter(String strRule){
		if (strRule == null || strRule.equals("") || strRule.equals("*")) {
			regularExpr = null;
		} else {
			regularExpr = new RegularExpr(strRule);
		}
	}
	public boolean accept(File dir, String filename) {
		return regularExpr == null ? true : regularExpr.isMatch(filename);
	}
}
