package com.allelor.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Text files and folders under the external storage root. The cached agreement and rule texts
 * live in its "hyb" folder.
 */
public class FileUtil {

	/**
	 * Absolute path of the external storage root, without a trailing '/'.
	 */
	public static String getRootPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	// Other names for the same root.
	public static String getRootDir() { return getRootPath(); }
	public static String getStoragePath() { return getRootPath(); }
	public static String getStorageDir() { return getRootPath(); }
	public static String getExternalDir() { return getRootPath(); }

	public static void makeDirs(File dir) {
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * The whole file as UTF-8 text, or "" when it is missing or cannot be read.
	 */
	public static String readFile(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return "";
		}
		try (InputStream in = new FileInputStream(file)) {
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return new String(data, 0, read, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Replaces dir + name with the text, creating dir first when needed.
	 */
	public static void writeFile(String content, String dir, String name) {
		File folder = new File(dir);
		makeDirs(folder);
		try (OutputStream out = new FileOutputStream(new File(folder, name))) {
			out.write(content.getBytes("UTF-8"));
		} catch (IOException e) {
			LogUtils.logError("FileUtil", "write failed: " + e.getMessage());
		}
	}

	public static String readText(String path) { return readFile(path); }
	public static void writeText(String content, String dir, String name) { writeFile(content, dir, name); }
}
