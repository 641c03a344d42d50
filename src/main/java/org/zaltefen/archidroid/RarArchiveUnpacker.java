/*
 * Extracts or lists a RAR archive with the de.brirovio.unrar library, opening it with the stored
 * password when one is set. unpack walks the file headers in order and filters them by the
 * selection list when one is set. It rejects names that would leave outPath, creates directories,
 * writes each file, and feeds progress and errors to the inherited push methods. getListContent
 * walks the same headers but only builds text entries. Both refuse archives whose headers are
 * encrypted, and both close the archive in a finally block.
 */
package org.zaltefen.archidroid;

import android.content.Context;

import de.brirovio.unrar.Archive;
import de.brirovio.unrar.exception.RarException;
import de.brirovio.unrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.zaltefen.arh.UrchUtils;

public class RarArchiveUnpacker extends ArchiveUnpacker {

	public RarArchiveUnpacker(Context context, mainActivity.DoTask task,
			String inFile, String outPath, boolean isPass, String pass) {
		super(context, task, inFile, outPath, isPass, pass);

	}

	@Override
	public void unpack() throws PasswordException, Exception {
		File fin = new File(inFile);
		Archive archive;
		if (password != null) {
			archive = new Archive(fin, password.toCharArray());
		} else {
			archive = new Archive(fin, null);
		}
		// The archive is closed however the method ends.
		try {
			if (archive.isEncrypted()) {
				String msg = context.getString(R.string.msg_Error_Encrypted_Headers);
				this.pushErrorExtract(msg);
				throw new Exception(context.getString(R.string.msg_Error_Encrypted_Headers));
			}
			// With a selection list the expected count is the list size; otherwise it is the
			// archive's header count, which includes directory headers.
			if (isSetSelectList)
				super.pushMaxNumberFiles(this.listSelect.size());
			else
				super.pushMaxNumberFiles(archive.getHeadersCount());
			boolean isMatch;
			FileHeader fh = archive.nextFileHeader();
			// Every path through the body must fetch the next header before looping again, or the
			// same entry would repeat forever; the skip branch below does this before its
			// continue.
			while (fh != null) {
				try {
					if (fh.isEncrypted() && !isPasswordProtected) {
						pushPasswordError(1);
					}

					isMatch = false;
					if (isSetSelectList) {
						if (fh.isDirectory())
							isMatch = isSelectFile(fh.getFileNameString(), Option.TYPE_FOLDER);
						else
							isMatch = isSelectFile(fh.getFileNameString(), Option.TYPE_FILE);

					}

					if (!isSetSelectList || isMatch) {

						// Names that are absolute or contain a .. part are skipped with an error
						// and are not counted as extracted.
						if (!isRelativeEntryName(fh.getFileNameString())) {
							String msg = context.getString(R.string.msg_File_error_extract);
							this.pushErrorExtract(msg);
							fh = archive.nextFileHeader();
							continue;
						}

						String outFilePath;
						if (fh.isDirectory())
							outFilePath = getOutPathForFile(fh.getFileNameString(), Option.TYPE_FOLDER);
						else
							outFilePath = getOutPathForFile(fh.getFileNameString(), Option.TYPE_FILE);
						File out = new File(outFilePath);

						super.pushInProcessFile(out.getAbsolutePath());

						if (fh.isDirectory()) {
							if (!out.exists())
								out.mkdirs();
						} else {
							// Files get their parent folders created as well, because a file
							// header may arrive before, or without, a header for its folder.
							File parent = out.getParentFile();
							if (parent != null && !parent.exists())
								parent.mkdirs();
						}
						if (!fh.isDirectory()) {
							out.createNewFile();
							FileOutputStream os = new FileOutputStream(out);
							try {
								archive.extractFile(fh, os);
								os.flush();
							} finally {
								os.close();
							}
							System.gc();
						}

						super.pushSuccessfulExtract();
						super.pushIncNumber();
					}
					fh = archive.nextFileHeader();
				} catch (FileNotFoundException e) {
					String msg = context.getString(R.string.msg_File_error_extract);
					this.pushErrorExtract(msg);
					e.printStackTrace();
					super.pushErrorComplited();
					// Any handled exception ends the loop, so later entries are left unextracted,
					// while pushExtractCompleted still runs after the loop.
					break;
				} catch (RarException e) {
					// On a password-protected archive, a CRC failure is reported as password error
					// code 2. Without a password it is reported as possible corruption, and in
					// that case pushErrorComplited is not called.
					if (e.getType() == RarException.RarExceptionType.crcError) {
						if (isPasswordProtected) {
							pushPasswordError(2);
						} else {
							String msg = context.getString(R.string.msg_File_may_be_corrupted);
							this.pushErrorExtract(msg);
						}
					} else {
						String msg = context.getString(R.string.msg_File_error_extract);
						this.pushErrorExtract(msg);
						super.pushErrorComplited();
					}
					e.printStackTrace();
					break;
				} catch (IOException e) {
					String msg = context.getString(R.string.msg_IO_error_extract);
					this.pushErrorExtract(msg);
					super.pushErrorComplited();
					break;
				}
			}
			super.pushExtractCompleted();
		} finally {
			archive.close();
		}
	}

	@Override
	public ArrayList<String> getListContent() throws PasswordException, Exception {
		ArrayList<String> contentList = new ArrayList<String>();

		File fin = new File(inFile);
		Archive archive;
		if (password != null) {
			archive = new Archive(fin, password.toCharArray());
		} else {
			archive = new Archive(fin, null);
		}
		try {
			if (archive.isEncrypted()) {
				String msg = context.getString(R.string.msg_Error_Encrypted_Headers);
				this.pushErrorExtract(msg);
				throw new Exception(context.getString(R.string.msg_Error_Encrypted_Headers));
			}
			FileHeader fh = archive.nextFileHeader();

			while (fh != null) {
				String info = UrchUtils.checkPathChars(fh.getFileNameString());
				// Directories are listed as 0_ followed by the name, and files as 1_, then
				// getDataSize, an underscore and the name; the name has passed through
				// checkPathChars first.
				if (fh.isDirectory())
					info = "0_" + info;
				else
					info = "1_" + fh.getDataSize() + "_" + info;
				contentList.add(info);
				fh = archive.nextFileHeader();
			}
			super.pushExtractCompleted();
			return contentList;
		} finally {
			archive.close();
		}
	}

	/**
	 * Backslashes count as separators. For example, ..\x becomes ../x, splits into .. and x, and
	 * fails; C:\a fails on the colon at index 1; /etc fails; a/b..c passes, since only a whole ..
	 * part is rejected; null fails.
	 */
	private static boolean isRelativeEntryName(String name) {
		if (name == null)
			return false;
		String n = name.replace('\\', '/');
		if (n.startsWith("/") || (n.length() > 1 && n.charAt(1) == ':'))
			return false;
		for (String part : n.split("/")) {
			if (part.equals(".."))
				return false;
		}
		return true;
	}

}
