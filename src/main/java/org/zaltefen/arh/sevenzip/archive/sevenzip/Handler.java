/*
 * Open reads the entry list once into entries, whose positions are the indices that Extract and
 * getEntry take. Extract then walks the SevenZFile in its own order. For each wanted entry it
 * calls GetStream, PrepareOperation, SetOperationResult and SetCompleted on the callback. It
 * closes the SevenZFile at the end, so another Extract needs a new Open.
 */
package org.zaltefen.arh.sevenzip.archive.sevenzip;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.zaltefen.arh.sevenzip.MyRandomAccessFile;
import org.zaltefen.arh.sevenzip.archive.IArchiveExtractCallback;
import org.zaltefen.arh.sevenzip.archive.IInArchive;
import org.zaltefen.arh.sevenzip.archive.SevenZipEntry;

/**
 * 7z archives; the reading is handed on to commons-compress.
 */
public class Handler implements IInArchive {

	/** Open until Extract has read it through. */
	private SevenZFile sevenZ;
	private final List<SevenZipEntry> entries = new ArrayList<SevenZipEntry>();

	public int Open(MyRandomAccessFile stream) throws IOException {
		try {
			sevenZ = SevenZFile.builder().setSeekableByteChannel(stream.getChannel()).get();
			for (SevenZArchiveEntry entry : sevenZ.getEntries())
				entries.add(new SevenZipEntry(entry.getName(), entry.isDirectory(), entry.getSize()));
			return 0;
		} catch (IOException e) {
			return 1;
		}
	}

	public int size() {
		return entries.size();
	}

	public SevenZipEntry getEntry(int index) {
		return entries.get(index);
	}

	public int Extract(int[] indices, int count, int testMode, IArchiveExtractCallback callback) throws IOException {
		// With a list, only its first count indices are marked: indices {2, 0} with count 1 marks
		// entry 2 alone.
		boolean[] wanted = new boolean[entries.size()];
		if (indices == null || count == -1)
			Arrays.fill(wanted, true);
		else
			for (int i = 0; i < count; i++)
				wanted[indices[i]] = true;
		long total = 0;
		for (int i = 0; i < wanted.length; i++)
			if (wanted[i])
				total += entries.get(i).getSize();
		callback.SetTotal(total);

		try {
			long completed = 0;
			byte[] buff = new byte[4096];
			// getNextEntry is called for every entry, wanted or not, so i stays the index of the
			// entry SevenZFile is positioned on; unwanted ones are passed over unread.
			for (int i = 0; i < wanted.length && sevenZ.getNextEntry() != null; i++) {
				if (!wanted[i])
					continue;
				OutputStream[] out = new OutputStream[1];
				int askMode = testMode == 0 ? IArchiveExtractCallback.ASK_EXTRACT : IArchiveExtractCallback.ASK_TEST;
				callback.GetStream(i, out, askMode);
				// Only extract mode turns a missing stream into a skip; test mode still reads the
				// data so that it gets checked.
				if (out[0] == null && testMode == 0)
					askMode = IArchiveExtractCallback.ASK_SKIP;
				callback.PrepareOperation(askMode);
				int result = 0;
				if (askMode != IArchiveExtractCallback.ASK_SKIP) {
					try {
						int len;
						while ((len = sevenZ.read(buff)) != -1) {
							if (out[0] != null)
								out[0].write(buff, 0, len);
							completed += len;
						}
					} catch (IOException e) {
						// A read failure goes to the callback as a result code, and the loop moves
						// on to the next entry.
						result = operationResult(e);
					}
				}
				callback.SetOperationResult(result);
				callback.SetCompleted(completed);
			}
		} finally {
			sevenZ.close();
		}
		return 0;
	}

	/**
	 * 1 for a method commons-compress lacks, 3 for a checksum mismatch, 2 for any other data error.
	 */
	private static int operationResult(IOException e) {
		// String.valueOf turns a null message into "null", which gives 2; after lowercasing, a
		// message holding "CRC" gives 3.
		String msg = String.valueOf(e.getMessage()).toLowerCase();
		if (msg.contains("unsupported"))
			return 1;
		if (msg.contains("checksum") || msg.contains("crc"))
			return 3;
		return 2;
	}
}
