/*
 * Extracts a zip archive through zip4j into the output folder and lists its entries for display.
 * unpack reads the entry headers, optionally filters them with the selection list from
 * ArchiveUnpacker, maps each name to an output path, skips paths that resolve outside the output
 * folder, and copies each file through a fixed buffer. Progress, password problems and errors go
 * through the base class push methods. pushExtractCompleted runs after a normal finish or after a
 * handled zip or I/O error.
 */
package org.zaltefen.archidroid;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.exception.ZipExceptionConstants;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.zaltefen.arh.UrchUtils;

public class ZipArchiveUnpacker extends ArchiveUnpacker
{

	private static final int BUFF_SIZE = 4096;


	public ZipArchiveUnpacker(Context cntx, mainActivity.DoTask task, String inFile, String outPath,
							  boolean isPasswordProtected, String password)
	{
		super(cntx, task, inFile, outPath, isPasswordProtected, password);
	}


	/**
	 * The streams are declared outside the try so the finally block can close an entry that failed
	 * midway. Any exception other than ZipException or IOException still propagates after that
	 * close, without pushExtractCompleted.
	 */
	@Override
	public void unpack() throws PasswordException, Exception
	{
		ZipInputStream is = null;
		OutputStream out = null;

		try
		{
			ZipFile zipFile = new ZipFile(inFile);
			String dirOut = outPath + File.separatorChar;
			File baseDir = new File(outPath);

			// The stored password is applied even when none was requested, after error 1 is
			// reported; a rejected password is handled in the catch blocks.
			if (zipFile.isEncrypted())
			{
				if (!isPasswordProtected)
				{ // архив зашифрован, а пароль не задан
					pushPasswordError(1);
				}
				zipFile.setPassword(password);
			}

			List fileHeaderList = zipFile.getFileHeaders();
			if (fileHeaderList != null && fileHeaderList.size() > 0)
			{
				// The progress total is the number of selected names when a selection list is set,
				// and the entry count otherwise.
				if (isSetSelectList == true)
				{
					super.pushMaxNumberFiles(listSelect.size());
				}
				else
				{
					super.pushMaxNumberFiles(fileHeaderList.size());
				}
				for (int i = 0; i < fileHeaderList.size(); i++)
				{
					FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
					if (fileHeader != null)
					{
						boolean isMatch = false;
						if (isSetSelectList == true)
						{
							if (fileHeader.isDirectory() == true)
							{
								isMatch = isSelectFile(fileHeader.getFileName(), Option.TYPE_FOLDER);
							}
							else
							{
								isMatch = isSelectFile(fileHeader.getFileName(), Option.TYPE_FILE);
							}
						}


						// With no selection list every entry is extracted; isMatch only matters while
						// a list is set.
						if (isMatch == true || isSetSelectList == false)
						{
							String outFilePath = "";
							if (fileHeader.isDirectory() == true)
							{
								outFilePath = getOutPathForFile(fileHeader.getFileName(), Option.TYPE_FOLDER);
							}
							else
							{
								outFilePath = getOutPathForFile(fileHeader.getFileName(), Option.TYPE_FILE);
							}
							File outFile = new File(outFilePath);
							// Rejects names such as ../x that resolve outside the output folder.
							// The progress count still advances for them, so the total can be
							// reached.
							if (!isWithinDir(baseDir, outFile))
							{
								System.err.println("Entry outside target folder skipped: " + fileHeader.getFileName());
								pushIncNumber();
								continue;
							}
							pushInProcessFile(outFile.getAbsolutePath());
							if (fileHeader.isDirectory() == true)
							{
								outFile.mkdirs();
								pushSuccessfulExtract();
								pushIncNumber();
								continue;
							}
							// Parent folders are created here because a file entry may come before
							// its folder's entry, or have none.
							File parentDir = outFile.getParentFile();
							if (!parentDir.exists())
							{
								parentDir.mkdirs();
							}

							is = zipFile.getInputStream(fileHeader);
							out = new FileOutputStream(outFile);
							byte[] buff = new byte[BUFF_SIZE];
							int readLen = -1;
							while ((readLen = is.read(buff)) != -1)
							{
								out.write(buff, 0, readLen);
							}
							// closeFileHandlers returns true whenever it returns normally, so both
							// references are cleared and the finally block does not close them
							// again.
							if (closeFileHandlers(is, out) == true)
							{
								is = null;
								out = null;
							}
							pushSuccessfulExtract();
							pushIncNumber();
							System.out.println("Done extracting: " + fileHeader.getFileName());
						}
					}
					else
					{
						System.err.println("fileheader is null. Shouldn't be here");
					}
				}
			}
		}
		catch (ZipException e)
		{
			// zip4j reports a wrong AES password as a ZipException with its own code
			if (e.getCode() == ZipExceptionConstants.WRONG_PASSWORD)
			{
				// Code 2 marks a rejected password, distinct from code 1 for a missing one.
				pushPasswordError(2);
			}
			pushErrorComplited();
			e.printStackTrace();
		}
		catch (FileNotFoundException e)
		{
			pushErrorComplited();
			e.printStackTrace();
		}
		catch (IOException e)
		{
			// An IOException whose message contains this text is also reported as a wrong password
			// before the general error.
			if (e.getMessage() != null && e.getMessage().contains("Wrong Password?"))
			{
				pushPasswordError(2);
			}
			pushErrorComplited();
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// After a normal entry both handles are null and nothing is closed here.
				closeFileHandlers(is, out);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		pushExtractCompleted();
	}


	/**
	 * Compares canonical paths, which resolve .. segments. A separator is appended to the base
	 * before the prefix test, so with base /data/out the path /data/out2/f is rejected and
	 * /data/out/f passes.
	 */
	private static boolean isWithinDir(File dir, File file) throws IOException
	{
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}


	private static boolean closeFileHandlers(ZipInputStream is, OutputStream out) throws IOException
	{
		if (out != null)
		{
			out.flush();
			out.close();
		}
		if (is != null)
		{
			is.close();
		}
		return true;
	}


	/**
	 * Gives 0_name for a folder and 1_size_name for a file, using the uncompressed size and the
	 * name after UrchUtils.checkPathChars. For example, a 120-byte a/b.txt gives 1_120_a/b.txt if
	 * checkPathChars leaves the name as it is. Only ZipException is caught, and the entries
	 * gathered so far are returned.
	 */
	@Override
	public ArrayList<String> getListContent() throws PasswordException, Exception
	{
		ArrayList<String> zipInfo = new ArrayList<String>();
		try
		{
			ZipFile zipFile = new ZipFile(inFile);
			if (zipFile.isEncrypted())
			{
				if (!isPasswordProtected)
				{ // архив зашифрован, а пароль не задан
					pushPasswordError(1);
				}
				zipFile.setPassword(password);
			}
			List fileHeaderList = zipFile.getFileHeaders();

			if (fileHeaderList != null && fileHeaderList.size() > 0)
				for (int i = 0; i < fileHeaderList.size(); i++)
				{
					FileHeader fileHeader = (FileHeader) fileHeaderList.get(i);
					if (fileHeader != null)
					{
						String listItem = UrchUtils.checkPathChars(fileHeader.getFileName());
						if (fileHeader.isDirectory() == true)
						{
							listItem = "0_" + listItem;
						}
						else
						{
							listItem = "1_" + fileHeader.getUncompressedSize() + "_" + listItem;
						}
						zipInfo.add(listItem);
					}
					else
					{
						System.err.println("fileheader is null. Shouldn't be here");
					}
				}
		}
		catch (ZipException e)
		{
			pushErrorComplited();
			e.printStackTrace();
		}
		pushExtractCompleted();
		return zipInfo;
	}

}
