package org.zaltefen.arh.sevenzip.archive;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Told by IInArchive.Extract about each entry in turn: GetStream, PrepareOperation, then
 * SetOperationResult.
 */
public interface IArchiveExtractCallback {

	/** askExtractMode: extract. */
	int ASK_EXTRACT = 0;
	/** askExtractMode: test, nothing is written. */
	int ASK_TEST = 1;
	/** askExtractMode: skip, GetStream gave no stream. */
	int ASK_SKIP = 2;

	int SetTotal(long size);

	int SetCompleted(long completeValue);

	/**
	 * Puts in outStream[0] the stream the entry's bytes go to, or null for none.
	 */
	int GetStream(int index, OutputStream[] outStream, int askExtractMode) throws IOException;

	int PrepareOperation(int askExtractMode);

	/**
	 * 0 ok, 1 unsupported method, 2 data error, 3 CRC failed.
	 */
	int SetOperationResult(int operationResult) throws IOException;
}
