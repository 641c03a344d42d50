package org.zaltefen.arh;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Path and name helpers shared by the unpackers, creators and choosers.
 */
public class UrchUtils {

	/**
	 * Time of day for the log, e.g. "14:03:27".
	 */
	public static String now() {
		return new SimpleDateFormat("HH:mm:ss").format(new Date());
	}

	/**
	 * Archive type by the name's ending, in any case: 0 other, 1 rar, 2 zip, 3 tar (also .tar.gz,
	 * .tgz, .tar.bz2, .tbz2, .tb2, .tbz), 4 gz, 5 bz2, 6 7z, 7 jar, 8 apk.
	 */
	public static int getArchiveType(String path) {
		String p = path.toLowerCase();
		if (p.endsWith(".rar"))
			return 1;
		if (p.endsWith(".zip"))
			return 2;
		if (p.endsWith(".tar") || p.endsWith(".tar.gz") || p.endsWith(".tgz")
				|| p.endsWith(".tar.bz2") || p.endsWith(".tbz2")
				|| p.endsWith(".tb2") || p.endsWith(".tbz"))
			return 3;
		if (p.endsWith(".gz"))
			return 4;
		if (p.endsWith(".bz2"))
			return 5;
		if (p.endsWith(".7z"))
			return 6;
		if (p.endsWith(".jar"))
			return 7;
		if (p.endsWith(".apk"))
			return 8;
		return 0;
	}

	/**
	 * Brings both separators to File.separatorChar, folds doubled ones and drops a trailing one:
	 * "d\\a//b/" gives "d/a/b". A leading separator stays.
	 */
	public static String checkPathChars(String path) {
		StringBuilder sb = new StringBuilder(path.length());
		for (char ch : path.toCharArray()) {
			boolean separ = ch == '/' || ch == '\\';
			if (!separ)
				sb.append(ch);
			else if (sb.length() == 0 || sb.charAt(sb.length() - 1) != File.separatorChar)
				sb.append(File.separatorChar);
		}
		if (sb.length() > 1 && sb.charAt(sb.length() - 1) == File.separatorChar)
			sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * Index of the first '/' or '\\', or -1.
	 */
	public static int indexOfFirstSeparator(String path) {
		for (int i = 0; i < path.length(); i++) {
			if (path.charAt(i) == '/' || path.charAt(i) == '\\')
				return i;
		}
		return -1;
	}

	/**
	 * Text after the last dot of the file name: "a/x.tar.gz" gives "gz"; no dot gives "".
	 */
	public static String getExtension(String path) {
		int dot = extensionDot(path);
		return dot == -1 ? "" : path.substring(dot + 1);
	}

	/**
	 * The whole path without the last extension: "/sd/a.txt.gz" gives "/sd/a.txt".
	 */
	public static String getFileNameWithNoExt(String path) {
		int dot = extensionDot(path);
		return dot == -1 ? path : path.substring(0, dot);
	}

	/**
	 * Replaces the last extension: ("/sd/x.zip", "z01") gives "/sd/x.z01".
	 */
	public static String changeExtantion(String path, String ext) {
		return getFileNameWithNoExt(path) + "." + ext;
	}

	private static int extensionDot(String path) {
		int dot = path.lastIndexOf('.');
		int separ = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return dot > separ ? dot : -1;
	}
}
