/*
 * Checks how UrchUtils reads file names: the archive type code picked by each name's ending, the
 * cleanup of path separators, and extensions taken from the last path segment only.
 */
package org.zaltefen.arh;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The name rules the unpackers, creators and choosers rest on. */
public class UrchUtilsTest {

	@Test
	public void archiveTypeByEnding() {
		String[] names = { "a.doc", "a.RAR", "a.zip", "a.tar", "a.tar.gz", "a.tgz", "a.tar.bz2", "a.tbz2", "a.tb2", "a.tbz",
				"a.txt.gz", "a.txt.bz2", "a.7z", "a.jar", "a.apk", "tar" };
		// Each code pairs with the name at the same index, so "a.tar.gz" and "a.tgz" both give 3
		// while "a.txt.gz" gives 4. The bare name "tar" gives 0, like "a.doc".
		int[] types = { 0, 1, 2, 3, 3, 3, 3, 3, 3, 3, 4, 5, 6, 7, 8, 0 };
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], types[i], UrchUtils.getArchiveType(names[i]));
	}

	@Test
	public void pathsGetOneSeparatorStyle() {
		assertEquals("d", UrchUtils.checkPathChars("d/"));
		// Backslashes become slashes, doubled slashes collapse and a trailing slash is dropped,
		// while a leading slash stays.
		assertEquals("d/a/b.txt", UrchUtils.checkPathChars("d\\a//b.txt"));
		assertEquals("/sd/out/x", UrchUtils.checkPathChars("/sd/out//x/"));
		assertEquals(1, UrchUtils.indexOfFirstSeparator("d\\a/b"));
		assertEquals(-1, UrchUtils.indexOfFirstSeparator("name"));
	}

	@Test
	public void extensionsOfTheFileNameOnly() {
		assertEquals("gz", UrchUtils.getExtension("/sd/x.tar.gz"));
		// The dot in the folder "v1.0" is not taken as an extension, so the path stays whole.
		assertEquals("", UrchUtils.getExtension("/sd/v1.0/readme"));
		assertEquals("/sd/notes.txt", UrchUtils.getFileNameWithNoExt("/sd/notes.txt.gz"));
		assertEquals("/sd/v1.0/readme", UrchUtils.getFileNameWithNoExt("/sd/v1.0/readme"));
		assertEquals("/sd/x.z01", UrchUtils.changeExtantion("/sd/x.zip", "z01"));
	}
}
