package de.brirovio.unrar.rarfile;

/**
 * One entry of a RAR archive.
 */
public class FileHeader {

	private final com.github.junrar.rarfile.FileHeader header;

	public FileHeader(com.github.junrar.rarfile.FileHeader header) {
		this.header = header;
	}

	public com.github.junrar.rarfile.FileHeader getHeader() {
		return header;
	}

	public boolean isEncrypted() {
		return header.isEncrypted();
	}

	public boolean isDirectory() {
		return header.isDirectory();
	}

	/**
	 * The entry's path inside the archive; a Unicode name is preferred when the archive holds one.
	 */
	public String getFileNameString() {
		return header.getFileName();
	}

	/**
	 * The entry's unpacked size in bytes.
	 */
	public long getDataSize() {
		return header.getFullUnpackSize();
	}
}
