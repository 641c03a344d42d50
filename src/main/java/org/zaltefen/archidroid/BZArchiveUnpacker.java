package org.zaltefen.archidroid;

import android.content.Context;

import com.ice.tar.InvalidHeaderException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.tools.bzip2.CBZip2InputStream;

/**
 * A bzip2 file holds a single compressed stream, so there is one item and never a password.
 */
public class BZArchiveUnpacker extends ArchiveUnpacker{

	public BZArchiveUnpacker(Context context, mainActivity.DoTask task,
			String inFile, String outPath) {
		super(context, task, inFile, outPath, false, null);
	}

	@Override
	public void unpack() throws PasswordException, Exception {
		//Переменные соединения
		InputStream bzIn = null;
		FileOutputStream fileOut = null;
		File out_bz_file;
		try {
			// Устанавливаем максимальное число операций
			this.pushMaxNumberFiles(1);
			// Создаем файл для выхода расжатых данных
			// It takes the input's name without its extension, in outPath.
			out_bz_file = new File(getOutPathForFile(new File(org.zaltefen.arh.UrchUtils.getFileNameWithNoExt(this.inFile)).getName(), Option.TYPE_FILE));
			// If the file already exists, createNewFile returns false and FileOutputStream then
			// truncates it.
			out_bz_file.createNewFile();
			this.pushInProcessFile(out_bz_file.getAbsolutePath());
			fileOut = new FileOutputStream(out_bz_file);
			bzIn = new FileInputStream(this.inFile);
			bzIn.skip(2); // Ant's CBZip2InputStream expects the "BZ" magic already read
			bzIn = new CBZip2InputStream(bzIn);
			byte[] buffer = new byte[10*1024];
			int readed = 0;
			while (true) {
				readed = bzIn.read(buffer, 0, buffer.length);
				// read returns -1 at end of stream.
				if (readed < 0)
					break;
				fileOut.write(buffer, 0, readed);
			}
			fileOut.flush();
			fileOut.close();
			bzIn.close();
			buffer = null;
			pushSuccessfulExtract();
			pushIncNumber();
		}catch (InvalidHeaderException exIV) {
			pushErrorExtract(this.context.getString(R.string.msg_File_may_be_corrupted));
			// pushErrorComplited always throws, so on failure the method leaves with that
			// exception and pushExtractCompleted is not sent.
			pushErrorComplited();
			exIV.printStackTrace();
		} catch (FileNotFoundException exF) {		
			pushErrorComplited();
			exF.printStackTrace();
		} catch (IOException exI) {
			pushErrorComplited();
			exI.printStackTrace();
		} finally {
			if (bzIn != null)
				bzIn.close();
			if (fileOut != null)
				fileOut.close();
		}
		pushExtractCompleted();
	}

	@Override
	public ArrayList<String> getListContent() throws PasswordException,
			Exception {
		ArrayList<String> listcontent = new ArrayList<String>();
		File out_bz_file = new File(org.zaltefen.arh.UrchUtils.getFileNameWithNoExt(this.inFile));
		// The listing comes from the file name and the compressed size, "1_<size>_<name>" as for
		// gz, and the archive is never read.
		String outStr = "1_"+new File(this.inFile).length()+"_"+out_bz_file.getName();
		listcontent.add(outStr);
		
		pushExtractCompleted();
		
		return listcontent;
	}
	
}
