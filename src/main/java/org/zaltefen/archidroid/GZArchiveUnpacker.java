/*
 * Decompresses a single gzip file into outPath and reports progress, success and errors through
 * the inherited push methods. unpack streams the whole input into one output file in 10 KB chunks,
 * while getListContent never reads the compressed data and only builds a one-entry listing. Both
 * methods call pushExtractCompleted at their end, and unpack does so even after it has handled a
 * failure.
 */
package org.zaltefen.archidroid;

import android.content.Context;

import com.ice.tar.InvalidHeaderException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.zaltefen.arh.UrchUtils;

public class GZArchiveUnpacker extends ArchiveUnpacker {

	public GZArchiveUnpacker(Context context, mainActivity.DoTask task,
			String inFile, String outPath) {
		super(context, task, inFile, outPath, false, null);
	}

	@Override
	public void unpack() throws PasswordException, Exception {
		FileOutputStream out = null;
		GZIPInputStream gzIn = null;
		FileInputStream fileIn = null;
		try {
			File outFile;
			// Only one output file is produced, so progress is sized for one.
			this.pushMaxNumberFiles(1);
			byte[] buf = new byte[1024 * 10];
			// The output file takes the input's name without its extension, in outPath.
			outFile = new File(getOutPathForFile(new File(UrchUtils.getFileNameWithNoExt(this.inFile)).getName(), Option.TYPE_FILE));
			outFile.createNewFile();
			this.pushInProcessFile(outFile.getAbsolutePath());
			out = new FileOutputStream(outFile);
			gzIn = new GZIPInputStream(fileIn = new FileInputStream(this.inFile));
			int len;
			// read returns -1 only at the end of the stream; a count of 0 writes nothing and the
			// loop goes on.
			while ((len = gzIn.read(buf, 0, buf.length)) >= 0) {
				out.write(buf, 0, len);
			}
			out.flush();
			out.close();
			gzIn.close();
			// Nulled so the finally block does not close it a second time.
			gzIn = null;
			buf = null;
			super.pushSuccessfulExtract();
			super.pushIncNumber();
		} catch (InvalidHeaderException e) {
			this.pushErrorExtract(context.getString(R.string.msg_File_may_be_corrupted));
			super.pushErrorComplited();
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			super.pushErrorComplited();
			e.printStackTrace();
		} catch (IOException e) {
			super.pushErrorComplited();
			e.printStackTrace();
		} finally {
			if (gzIn != null) {
				gzIn.close();
			}
			// Also closes the file when GZIPInputStream rejected its header.
			if (fileIn != null) {
				fileIn.close();
			}

			if (out != null) {
				out.close();
			}
		}
		super.pushExtractCompleted();
	}

	@Override
	public ArrayList<String> getListContent() throws PasswordException, Exception {
		ArrayList<String> contentList = new ArrayList<String>();
		File outFile = new File(UrchUtils.getFileNameWithNoExt(this.inFile));
		File in = new File(this.inFile);
		// The listing entry has the form 1_<size>_<name>, and the size is the length of the
		// compressed input file, because the uncompressed length is never read.
		String info = "1_" + in.length() + "_" + outFile.getName();
		contentList.add(info);
		super.pushExtractCompleted();
		return contentList;
	}
}
