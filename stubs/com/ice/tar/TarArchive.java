/*
 * Stand-in for javatar 2.5's com.ice.tar.TarArchive, written for this project: it holds the
 * members TarArchiveUnpacker, TarArchiveCreator and MVTest call, and does the reading and
 * writing through javatar's own TarInputStream and TarOutputStream.
 */
package com.ice.tar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TarArchive {

	private TarInputStream tarIn;
	private TarOutputStream tarOut;
	private String tempDirectory;

	public TarArchive(InputStream in) {
		tarIn = new TarInputStream(in);
	}

	public TarArchive(OutputStream out) {
		tarOut = new TarOutputStream(out);
	}

	public TarInputStream getTarIn() {
		return tarIn;
	}

	/**
	 * The number of entries; reads the stream through.
	 */
	public int getSizeContents() throws IOException {
		int count = 0;
		while (tarIn.getNextEntry() != null)
			count++;
		return count;
	}

	/**
	 * Writes the current entry's contents: mode 0 under the folder dest by the entry's name, mode 1
	 * to the path dest itself. Folders are made, files written.
	 */
	public void extractEntry(File dest, TarEntry entry, byte mode) throws IOException {
		File target = mode == 0 ? new File(dest, entry.getName()) : dest;
		if (entry.isDirectory()) {
			target.mkdirs();
			return;
		}
		File parent = target.getParentFile();
		if (parent != null)
			parent.mkdirs();
		OutputStream out = new FileOutputStream(target);
		try {
			tarIn.copyEntryContents(out);
		} finally {
			out.close();
		}
	}

	public void setTempDirectory(String path) {
		tempDirectory = path;
	}

	/**
	 * Writes the entry's header and the contents of its file; with recurse, a folder's contents
	 * follow, named under the folder's entry name.
	 */
	public void writeEntry(TarEntry entry, boolean recurse) throws IOException {
		File file = entry.getFile();
		tarOut.putNextEntry(entry);
		if (!entry.isDirectory()) {
			InputStream in = new FileInputStream(file);
			try {
				byte[] buff = new byte[32 * 1024];
				int len;
				while ((len = in.read(buff)) != -1)
					tarOut.write(buff, 0, len);
			} finally {
				in.close();
			}
		}
		tarOut.closeEntry();
		File[] children = entry.isDirectory() && recurse ? file.listFiles() : null;
		if (children != null)
			for (File child : children) {
				TarEntry childEntry = new TarEntry(child);
				childEntry.setName(entry.getName() + "/" + child.getName());
				writeEntry(childEntry, true);
			}
	}

	public void closeArchive() throws IOException {
		if (tarIn != null)
			tarIn.close();
		if (tarOut != null)
			tarOut.close();
	}
}
