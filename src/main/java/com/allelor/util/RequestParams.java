/*
 * Supplies two maps keyed by name, one of string values and one of files.
 */
package com.allelor.util;

import java.io.File;
import java.util.Map;

public interface RequestParams {

	public Map<String, String> getStringParams();
	
	public Map<String, File> getFileParams();
	
}
