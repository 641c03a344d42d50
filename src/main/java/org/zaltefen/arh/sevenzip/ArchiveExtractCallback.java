/*
 * Init must run first, because GetStream looks each name up through the archive it stores. For
 * each entry, GetStream opens the output file and keeps it in outStream, and the following
 * SetOperationResult closes it, so the two run in pairs per entry and in that order. The progress
 * and prepare calls only return 0.
 */
package org.zaltefen.arh.sevenzip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.zaltefen.arh.sevenzip.archive.IArchiveExtractCallback;
import org.zaltefen.arh.sevenzip.archive.IInArchive;
import org.zaltefen.arh.sevenzip.archive.SevenZipEntry;

/**
 * Extracts each entry under the working folder by its name and counts failed entries in
 * NumErrors.
 */
public class ArchiveExtractCallback implements IArchiveExtractCallback {

	public long NumErrors;
	public boolean PasswordIsDefined;
	private IInArchive archiveHandler;
	private OutputStream outStream;

	public void Init(IInArchive archiveHandler) {
		NumErrors = 0;
		this.archiveHandler = archiveHandler;
	}

	public int SetTotal(long size) {
		return 0;
	}

	public int SetCompleted(long completeValue) {
		return 0;
	}

	public int GetStream(int index, OutputStream[] out, int askExtractMode) throws IOException {
		out[0] = null;
		outStream = null;
		SevenZipEntry item = archiveHandler.getEntry(index);
		File file = new File(item.getName());
		// In test or skip mode out[0] stays null and no file or folder is made, though the entry
		// is still looked up above.
		if (askExtractMode != ASK_EXTRACT)
			return 0;
		// For a folder entry, an existing folder counts as made; 1 comes back only when mkdirs
		// fails.
		if (item.isDirectory())
			return file.isDirectory() || file.mkdirs() ? 0 : 1;
		File parent = file.getParentFile();
		if (parent != null)
			parent.mkdirs();
		out[0] = outStream = new FileOutputStream(file);
		return 0;
	}

	public int PrepareOperation(int askExtractMode) {
		return 0;
	}

	public int SetOperationResult(int operationResult) throws IOException {
		if (operationResult != 0)
			NumErrors++;
		if (outStream != null)
			outStream.close();
		outStream = null;
		return 0;
	}
}
