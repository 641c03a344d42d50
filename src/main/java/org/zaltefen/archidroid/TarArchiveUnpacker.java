/*
 * Extracts a plain, gzip- or bzip2-compressed tar archive into outPath, or lists its entries,
 * choosing the decompressor from the file name's suffix. Extraction makes two passes. The first
 * pass only reports the total through pushMaxNumberFiles, and the file is then reopened because
 * the decompressed stream cannot be rewound. Progress, errors and completion go through the
 * inherited push methods. getListContent encodes each entry in the string form that
 * TreeNode.createFromArray parses back.
 */
package org.zaltefen.archidroid;

import android.content.Context;

import com.ice.tar.InvalidHeaderException;
import com.ice.tar.TarArchive;
import com.ice.tar.TarEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.zaltefen.arh.UrchUtils;
import org.apache.tools.bzip2.CBZip2InputStream;

public class TarArchiveUnpacker extends ArchiveUnpacker {

	public TarArchiveUnpacker(Context _context, mainActivity.DoTask _task,
			String _inFile, String _outPath) {
		super(_context, _task, _inFile, _outPath, false, null);
	}

	/**
	 * Any IOException from opening, decompressing or extracting is reported through
	 * pushErrorComplited and then swallowed, so pushExtractCompleted still runs afterwards. Other
	 * exception types propagate once the finally block has closed the streams.
	 */
	@Override
	public void unpack() throws PasswordException, Exception {
		InputStream in = null;
		TarArchive tar = null;
		try {
			// GZIPInputStream reads the gzip header in its constructor, so a file with a gzip
			// suffix but no gzip content fails here with an IOException.
			if (inFile.endsWith(".gz") || inFile.endsWith(".tgz")
					|| inFile.endsWith(".gzip")) {
				in = new FileInputStream(inFile); // closed in finally if the gzip header is bad
				in = new GZIPInputStream(in);
			} else if (inFile.endsWith(".bz2") || inFile.endsWith(".bzip2")
					|| inFile.endsWith(".tbz2") || inFile.endsWith(".tb2")
					|| inFile.endsWith(".tbz")) {
				in = new FileInputStream(inFile);
				in.skip(2); // Ant's CBZip2InputStream expects the "BZ" magic already read
				in = new CBZip2InputStream(in);
			} else {
				in = new FileInputStream(inFile);
			}

			// With a selection, the maximum is simply the number of selected options and no
			// counting pass is needed; otherwise the whole archive is read once just to count
			// entries.
			if (isSetSelectList) {
				pushMaxNumberFiles(listSelect.size());
			} else {
				tar = new TarArchive(in);
				pushMaxNumberFiles(tar.getSizeContents());
				tar.closeArchive();
			}
			in.close();

			// reopen the stream: the first pass only counted the entries
			if (inFile.endsWith(".gz") || inFile.endsWith(".tgz")
					|| inFile.endsWith(".gzip")) {
				in = new GZIPInputStream(new FileInputStream(inFile));
			} else if (inFile.endsWith(".bz2") || inFile.endsWith(".bzip2")
					|| inFile.endsWith(".tbz2") || inFile.endsWith(".tb2")
					|| inFile.endsWith(".tbz")) {
				in = new FileInputStream(inFile);
				in.skip(2); // Ant's CBZip2InputStream expects the "BZ" magic already read
				in = new CBZip2InputStream(in);
			} else {
				in = new FileInputStream(inFile);
			}
			tar = new TarArchive(in);
			TarEntry tar_entry;

			// Base folder for the containment check below; every destination has to resolve inside
			// it.
			File fe = new File(outPath + File.separatorChar);

			// Entries come one at a time from the decompressing stream until getNextEntry returns
			// null at the end of the archive.
			while ((tar_entry = tar.getTarIn().getNextEntry()) != null) {

				boolean isSelectFile = false;
				// Folder entries and file entries are checked against the selection with their
				// matching option type.
				if (isSetSelectList) {
					if (tar_entry.isDirectory()) {
						isSelectFile = isSelectFile(tar_entry.getName(),
								Option.TYPE_FOLDER);
					} else {
						isSelectFile = isSelectFile(tar_entry.getName(),
								Option.TYPE_FILE);
					}
				}

				if (!isSetSelectList || isSelectFile) {
					String destFileStr;
					if (tar_entry.isDirectory()) {
						destFileStr = getOutPathForFile(tar_entry.getName(),
								Option.TYPE_FOLDER);
					} else {
						destFileStr = getOutPathForFile(tar_entry.getName(),
								Option.TYPE_FILE);
					}
					File destFile = new File(destFileStr);
					// An entry whose resolved path leaves outPath, such as a name starting with
					// "../", is skipped without extracting it or advancing progress.
					if (!isInsideFolder(fe, destFile)) {
						continue;
					}

					pushInProcessFile(destFile.getAbsolutePath());
					tar.extractEntry(destFile, tar_entry, (byte) 1);

					// Progress advances only for extracted entries, so unselected or skipped
					// entries never count.
					pushSuccessfulExtract();
					pushIncNumber();
				}
			}
		} catch (InvalidHeaderException e) {
			pushErrorExtract(context.getString(R.string.msg_File_may_be_corrupted));
			pushErrorComplited();
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			pushErrorComplited();
			e.printStackTrace();
		} catch (IOException e) {
			pushErrorComplited();
			e.printStackTrace();
		} finally {
			// Both are closed here so the streams are released whether the failure came before or
			// after the TarArchive wrapped the stream.
			if (tar != null) {
				tar.closeArchive();
			}
			if (in != null) {
				in.close();
			}
		}
		pushExtractCompleted();
	}

	/**
	 * Each entry becomes a tagged string, with its name first passed through
	 * UrchUtils.checkPathChars. A directory "dir" becomes "0_dir", and a 2048-byte file
	 * "dir/a.txt" becomes "1_2048_dir/a.txt". On an IOException the list built so far, possibly
	 * empty, is returned.
	 */
	@Override
	public ArrayList<String> getListContent() throws PasswordException,
			Exception {

		ArrayList<String> listContent = new ArrayList<String>();

		InputStream in = null;
		TarArchive tar = null;
		try {
			if (inFile.endsWith(".gz") || inFile.endsWith(".tgz")
					|| inFile.endsWith(".gzip")) {
				in = new FileInputStream(inFile); // closed in finally if the gzip header is bad
				in = new GZIPInputStream(in);
			} else if (inFile.endsWith(".bz2") || inFile.endsWith(".bzip2")
					|| inFile.endsWith(".tbz2") || inFile.endsWith(".tb2")
					|| inFile.endsWith(".tbz")) {
				in = new FileInputStream(inFile);
				in.skip(2); // Ant's CBZip2InputStream expects the "BZ" magic already read
				in = new CBZip2InputStream(in);
			} else {
				in = new FileInputStream(inFile);
			}

			tar = new TarArchive(in);

			TarEntry tar_entry;
			while ((tar_entry = tar.getTarIn().getNextEntry()) != null) {
				String item = UrchUtils.checkPathChars(tar_entry.getName());
				if (tar_entry.isDirectory()) {
					item = "0_" + item;
				} else {
					item = "1_" + tar_entry.getSize() + "_" + item;
				}

				listContent.add(item);
			}

		} catch (InvalidHeaderException e) {
			pushErrorExtract(context.getString(R.string.msg_File_may_be_corrupted));
			pushErrorComplited();
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			pushErrorComplited();
			e.printStackTrace();
		} catch (IOException e) {
			pushErrorComplited();
			e.printStackTrace();
		} finally {
			if (tar != null) {
				tar.closeArchive();
			}
			if (in != null) {
				in.close();
			}
		}

		pushExtractCompleted();
		return listContent;
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. An equal path counts as
	 * inside. A separator is appended before the prefix test so that a base of /data/out does not
	 * accept /data/output/f. Example: with base /data/out, the target /data/out/../x becomes
	 * /data/x, so the result is false.
	 */
	private static boolean isInsideFolder(File base, File target)
			throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (targetPath.equals(basePath)) {
			return true;
		}
		String prefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

}
