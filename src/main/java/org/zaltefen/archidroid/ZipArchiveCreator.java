package org.zaltefen.archidroid;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.progress.ProgressMonitor;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Builds a Deflate zip with zip4j, optionally encrypted and split into parts.
 */
public class ZipArchiveCreator extends ArchiveCreator {
	
	private int level;
	private int methodCrypt;
	private int curStatus;
	private int maxstatus;
	
	private long lastPercent = -1;
	
	/**
	 * Разбивать ли архив на части
	 */
	private boolean split = false;
	/**
	 * Максимальный размер одной части архива
	 */
	private long splitLength = 0;
	
	public ZipArchiveCreator(Context context,
							 CreateArchiveActivity.DoTask task, 
							 String inFile, 
							 boolean isPasswordProtected,	
							 String password,
							 ArrayList<String> contentList,
							 int level,
							 int methodCrypt){
		super(context, task, inFile, isPasswordProtected, password, contentList);
		this.level=level;
		this.methodCrypt=methodCrypt;
	}
	
	/**
	 * Устанавливает режим разбивки архива   
	 * @param flag - устанавливаем ли 
	 */
	public void setSplit(boolean flag){
		this.split=flag;
	}
	
	public void setSplitLength(long length){
		this.splitLength=length;
	}
	
	public void create() throws Exception {
		File f = new File(inFile);
		try {		
			ZipFile zipFile = new ZipFile(f.getAbsolutePath());
			// Entry names are written as UTF-8.
			zipFile.setFileNameCharset("UTF8");
			ZipParameters zp = new ZipParameters();
			zp.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
			zp.setCompressionLevel(level);
			ArrayList<File> files = convertToListFiles(contentList, zp);
			// Allows 100 progress steps per zip entry, each file and folder, e.g. a folder with
			// 2 files gives a maximum of 300. The listener adds one step each time the reported
			// percent changes.
			this.pushMaxNumberFiles(files.size()*100);
			
			ProgressMonitor pm = zipFile.getProgressMonitor();
			//Добавляем обработчик сжатия
			pm.setChangePercentListener(new ProgressMonitor.ChangePercentListener() {
				
				@Override
				public void setPercent(long percent) {
					//Корректируем вывод процесса упаковки
					if(lastPercent!=percent){
						lastPercent=percent;
						pushIncNumber();						
					}
					
				}
			});
			
			if (isPasswordProtected == true) {
				zp.setEncryptFiles(true);
				// Value 2 selects AES; any other value falls back to standard zip encryption.
				if (methodCrypt == 2) {
					zp.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
				} else
					zp.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
				zp.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
				zp.setPassword(password);
			}
			if(this.split){
				// Parts smaller than 100000 bytes are raised to that size, e.g. 50000 becomes
				// 100000.
				if(splitLength<100000)
					splitLength=100000;
				zipFile.createZipFile(files,
											zp,
											true,
											splitLength);
			}
			else{
				// zip4j takes -1, not 0, as the length of an archive that is not split
				zipFile.createZipFile(files,
												zp,
												false,
												-1);
			}	
		} catch (ZipException e) {
			pushError(e.getMessage());	
			pushErrorComplited();
			e.printStackTrace();
		}
		pushCreateCompleted();
	}//create
	
	/**
	 * zip4j stores only a folder's own entry, so each folder's contents are listed too,
	 * recursively. Names are kept relative to the folder that holds all the chosen items:
	 * "docs/", "docs/a.txt", "top.txt".
	 */
	private ArrayList<File> convertToListFiles(ArrayList<String> list, ZipParameters zp) throws ZipException{
		ArrayList<File> listFile = new ArrayList<File>();
		try {
			File folder = new File(list.get(0)).getCanonicalFile().getParentFile();
			for(String strPath:list){
				File f = new File(strPath).getCanonicalFile();
				while (!f.getPath().startsWith(withSeparator(folder.getPath())))
					folder = folder.getParentFile();
				addRecursive(listFile, f);
			}
			zp.setDefaultFolderPath(folder.getPath());
		} catch (java.io.IOException e) {
			throw new ZipException(e);
		}
		return listFile;
	}

	private static String withSeparator(String path){
		return path.endsWith(File.separator) ? path : path + File.separator;
	}

	private void addRecursive(ArrayList<File> listFile, File f){
		listFile.add(f);
		File[] children = f.listFiles();
		if (children != null)
			for (File child : children)
				addRecursive(listFile, child);
	}
}
