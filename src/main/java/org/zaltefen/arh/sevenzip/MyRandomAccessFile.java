package org.zaltefen.arh.sevenzip;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * The archive file that an IInArchive is opened on.
 */
public class MyRandomAccessFile extends RandomAccessFile {

	public MyRandomAccessFile(String name, String mode) throws FileNotFoundException {
		super(name, mode);
	}
}
