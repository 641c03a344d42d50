package org.zaltefen.arh.sevenzip.archive;

import java.io.IOException;

import org.zaltefen.arh.sevenzip.MyRandomAccessFile;

/**
 * An archive opened for listing and extracting.
 */
public interface IInArchive {

	/**
	 * 0 when the archive is opened, otherwise not 0.
	 */
	int Open(MyRandomAccessFile stream) throws IOException;

	int size();

	SevenZipEntry getEntry(int index);

	/**
	 * Extracts the entries at indices (null with count -1: every entry); testMode 0 extracts.
	 * Returns 0 when done.
	 */
	int Extract(int[] indices, int count, int testMode, IArchiveExtractCallback callback) throws IOException;
}
