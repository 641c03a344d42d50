package de.brirovio.unrar;

import de.brirovio.unrar.exception.RarException;
import de.brirovio.unrar.rarfile.FileHeader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * A RAR archive opened for reading, with an optional password (null: none). The RAR reading is
 * handed on to junrar; its failures come out as RarException.
 */
public class Archive {

	private com.github.junrar.Archive archive;
	private List<com.github.junrar.rarfile.FileHeader> headers;
	private int nextHeader = 0;

	public Archive(File file, char[] password) throws RarException, IOException {
		try {
			archive = new com.github.junrar.Archive(file, password == null ? null : new String(password));
			headers = archive.getFileHeaders();
		} catch (com.github.junrar.exception.RarException e) {
			throw new RarException(e);
		}
	}

	/**
	 * True when the archive's headers are encrypted.
	 */
	public boolean isEncrypted() throws RarException {
		try {
			return archive.isEncrypted();
		} catch (com.github.junrar.exception.RarException e) {
			throw new RarException(e);
		}
	}

	/**
	 * The number of file and folder entries.
	 */
	public int getHeadersCount() {
		return headers.size();
	}

	/**
	 * The next entry, or null after the last.
	 */
	public FileHeader nextFileHeader() {
		if (nextHeader >= headers.size())
			return null;
		return new FileHeader(headers.get(nextHeader++));
	}

	public void close() throws IOException {
		archive.close();
	}

	public void extractFile(FileHeader header, OutputStream out) throws RarException {
		try {
			archive.extractFile(header.getHeader(), out);
		} catch (com.github.junrar.exception.RarException e) {
			throw new RarException(e);
		}
	}
}
