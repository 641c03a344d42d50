package org.zaltefen.arh.sevenzip.archive;

/**
 * One entry of an archive.
 */
public class SevenZipEntry {

	private final String name;
	private final boolean directory;
	private final long size;

	public SevenZipEntry(String name, boolean directory, long size) {
		this.name = name;
		this.directory = directory;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public boolean isDirectory() {
		return directory;
	}

	public long getSize() {
		return size;
	}

	/**
	 * Where the entry's bytes start in its output file; -1: from the start.
	 */
	public long getPosition() {
		return -1;
	}
}
