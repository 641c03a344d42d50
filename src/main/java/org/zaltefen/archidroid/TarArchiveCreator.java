/*
 * Writes the items in contentList into a tar file at the path held in inFile, compressed with gzip
 * or bzip2 when that path's extension is gz or bz2. Top-level items are named by their bare file
 * name. addRecursyvEntry walks directories so that each nested entry is named relative to its
 * top-level item. Errors are reported through pushError and pushErrorComplited, and
 * pushCreateCompleted runs after both outcomes.
 */
package org.zaltefen.archidroid;

import android.content.Context;
import android.os.Environment;

import com.ice.tar.TarArchive;
import com.ice.tar.TarEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import org.zaltefen.arh.UrchUtils;
import org.apache.tools.bzip2.CBZip2OutputStream;

public class TarArchiveCreator extends ArchiveCreator {

	public TarArchiveCreator(Context context, CreateArchiveActivity.DoTask task, String outFile, boolean isPass, String pass, ArrayList<String> contentList, int levelCompression, int typeCryptMethod) {
		super(context, task, outFile, isPass, pass, contentList);
	}

	@Override
	public void create() throws Exception {
		File outFile = new File(this.inFile);
		OutputStream fileOut = null;
		try {
			this.pushMaxNumberFiles(this.contentList.size());

			// fileOut keeps the raw file stream so the catch block can close it even when no
			// compressing wrapper was built.
			OutputStream out = fileOut = new FileOutputStream(outFile);
			String ext = UrchUtils.getExtension(this.inFile);
			if (ext.equalsIgnoreCase("gz"))
				out = new GZIPOutputStream(out);
			if (ext.equalsIgnoreCase("bz2")) {
				out.write(new byte[] { 'B', 'Z' }); // Ant's CBZip2OutputStream leaves the magic to its caller
				// 4 is the block size argument of CBZip2OutputStream, within its 1 to 9 range.
				out = new CBZip2OutputStream(out, 4);
			}
			TarArchive archive = new TarArchive(out);
			String temp_path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "ArchiDroid";
			archive.setTempDirectory(temp_path);
			for (String item : this.contentList) {
				File fitem = new File(item);
				TarEntry te = new TarEntry(fitem);
				te.setName(fitem.getName());
				// false stops TarArchive from recursing by itself, because child entries are added
				// here under their own names.
				archive.writeEntry(te,false);
				super.pushIncNumber();
				if (fitem.isDirectory())
					addRecursyvEntry(fitem.getName(), fitem, archive);
			}
			archive.closeArchive();
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (fileOut != null)
				fileOut.close();
			this.pushError(e.getMessage());
			this.pushErrorComplited();
		}
		super.pushCreateCompleted();
	}

	private void addRecursyvEntry(String name, File f, TarArchive archive) throws IOException {
		// listFiles returns null for a non-directory or an unreadable folder; in that case, as for
		// an empty folder, nothing is added.
		File[] list = f.listFiles();
		if (list != null && list.length > 0)
			for (File item : list) {
				TarEntry te = new TarEntry(item);
				te.setName(name + File.separatorChar + item.getName());
				archive.writeEntry(te,false);
				super.pushIncNumber();
				if (item.isDirectory())
					addRecursyvEntry(name + File.separatorChar + item.getName(), item, archive);
			}
		else
			return;
	}
}
