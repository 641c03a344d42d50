/*
 * Base for archive extractors: a subclass implements unpack() and getListContent() and reports
 * through the protected push methods, which send Android Messages and notification text to the
 * owning task. An optional selection from setSelectList limits which entries isSelectFile accepts
 * and gives each one its own output path. getOutPathForFile joins that path to outPath and rejects
 * any result whose canonical form lands outside outPath. pushMaxNumberFiles must come before
 * pushIncNumber, whose percent divides by the total it sets.
 */
package org.zaltefen.archidroid;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class ArchiveUnpacker {
	protected String inFile;
	protected String outPath;
	protected String password;
	protected boolean isPasswordProtected = false;
	/**
	 * False until setSelectList runs; while false every entry counts as selected and keeps its own
	 * name as its path.
	 */
	protected boolean isSetSelectList = false;
	protected HashMap<String, Option> listSelect;
	protected Context context;
	private mainActivity.DoTask task;
	protected int HEAD_MAXCOUNT = 0;
	protected int HEAD_CurrCount = 0;
	
	public ArchiveUnpacker(Context context, mainActivity.DoTask task,
						String inFile, String outPath, boolean isPasswordProtected, String password){
		this.inFile = inFile;
		this.outPath = outPath;
		this.task = task;
		this.password = password;
		this.isPasswordProtected = isPasswordProtected;
		this.context = context;
		
		String poolpath = Environment.getExternalStorageDirectory().getAbsolutePath()
						+File.separatorChar+"ArchiDroid"+File.separatorChar+"thumb.cache";
		org.zaltefen.arh.FiledMemoryPool.setPoolPath(poolpath);
		
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
        org.zaltefen.arh.FiledMemoryPool.setAvailableMemory(mi.availMem);
	}
	
	// Функция распаковки, необходимо реализовать
	public abstract void unpack() throws PasswordException, Exception;
	// Функция получения списка контента, необходимо реализовать
	public abstract ArrayList<String> getListContent() throws PasswordException, Exception;
	// Функция установки списка выбранных для распаковки файлов
	public void setSelectList(ArrayList<String> list){
		
		this.isSetSelectList = true;
		this.listSelect = new HashMap<String, Option>();
		String path; int type;
		for(String item: list){
			// Each item is a type digit, one skipped character, the name, '|', then the output
			// path: "1_a.txt|docs/a.txt" gives a file named a.txt written to docs/a.txt. An empty
			// item, or one without '|', makes substring throw.
			if (item.substring(0, 1).equalsIgnoreCase("0")){
				type = Option.TYPE_FOLDER;
			} else
				type = Option.TYPE_FILE;
			int nextSepar = item.indexOf("|");
			String name = item.substring(2,nextSepar);
			path = item.substring(nextSepar + 1);
			Option opt = new Option(name, "", path, type);
			// The 0_ or 1_ prefix keeps a folder and a file of the same name apart; a repeated
			// name replaces the earlier option.
			if (type == Option.TYPE_FILE)
				this.listSelect.put("1_"+name, opt);
			else
				this.listSelect.put("0_"+name, opt);
			
		}
		
	}
	
	public boolean isSelectFile(String name, int typeFile){
		boolean result = false;	
		if (!isSetSelectList){
			result = true;
		}
		else if (typeFile == Option.TYPE_FILE) 
			result = this.listSelect.containsKey("1_"+org.zaltefen.arh.UrchUtils.checkPathChars(name));
		else 
			result = this.listSelect.containsKey("0_"+org.zaltefen.arh.UrchUtils.checkPathChars(name));
		return result;
	}
	
	protected String getOutPathForFile(String name, int type){
		String new_name = org.zaltefen.arh.UrchUtils.checkPathChars(name);
		String out_path = new_name;
		if (this.isSetSelectList){
			Option opt;
			if (type == Option.TYPE_FILE)
				opt = this.listSelect.get("1_"+new_name);
			else
				opt = this.listSelect.get("0_"+new_name);
			// Если опция по-каким-то причинам не существует,
			// т.е. файл не был выбран для распаковки,
			// Возвращаем null
			if (opt == null)
				return null;
			out_path = opt.getPath();
		}
		out_path = org.zaltefen.arh.UrchUtils.checkPathChars(outPath+File.separatorChar+out_path);
		// Null also when the path leaves outPath, so either kind of null means the entry is not
		// written.
		if (!isInsideOutPath(out_path))
			return null;
		return out_path;
	}
	
	private boolean isInsideOutPath(String path){
		try {
			// Canonical paths resolve ".." and symbolic links, so the test compares where files
			// actually land.
			String base = new File(outPath + File.separatorChar).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The separator in the prefix stops a sibling from passing: with base /sdcard/out,
			// /sdcard/outer/x fails while /sdcard/out/x passes.
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside, so getOutPathForFile returns null
			// for it.
			return false;
		}
	}
	
	///////////////////////
	//Протоколы сообщений//
	///////////////////////
	protected void pushMaxNumberFiles(int value){
		this.HEAD_MAXCOUNT = value;
		task.pushNotifi("0%");
		Message acceptMsg = new Message();
		// Unlike the creator, the maximum sent is the entry count itself, and pushIncNumber sends
		// one message 5 for each entry.
		acceptMsg.what = 4;
		acceptMsg.obj = new Integer(value);
		task.pushMassage(acceptMsg);
	}
	
	protected void pushPasswordError(int value) throws PasswordException{
		task.pushNotifi(context.getString(R.string.msg_notif_user_more));
		// Code 1 means a password is needed; any other code means a wrong password. Either way the
		// error line is pushed before the exception is thrown.
		if (value == 1){
			pushErrorExtract(context.getString(R.string.msg_Error_Password_required));
			throw new PasswordException(context.getString(R.string.msg_Error_Password_required_more), value);
		} else {
			pushErrorExtract(context.getString(R.string.msg_Error_Wrong_Password));
			throw new PasswordException(context.getString(R.string.msg_Error_Wrong_Password_more), value); 
		}
	}
	
	protected void pushIncNumber(){
		this.HEAD_CurrCount++;
		// Rounds up: 1 of 3 entries shows 34%.
		task.pushNotifi(String.valueOf((int) Math.ceil((double)(this.HEAD_CurrCount) / this.HEAD_MAXCOUNT * 100))+"%");
		Message acceptMsg = new Message();
		acceptMsg.what = 5;
		task.pushMassage(acceptMsg);
	}
	
	protected void pushInProcessFile(String pathInProces){
		// A run the user exited stops here, before its next entry is written.
		if (task.isCancelled())
			throw new java.util.concurrent.CancellationException();
		// The text ends with ": " and no newline; pushSuccessfulExtract or pushErrorExtract then
		// send text ending in a newline.
		String message = pathInProces+": ";
		Message acceptMsg = new Message();
		acceptMsg.what = 0;
		acceptMsg.obj=message;
		task.pushMassage(acceptMsg);
	}
	
	protected void pushExtractCompleted(){
		String message = context.getString(R.string.msg_Extract_completed);
		Message acceptMsg_ = new Message();
		acceptMsg_.what = 7;
		acceptMsg_.obj = message;
		task.pushMassage(acceptMsg_);
		task.pushNotifi(message);
	}
	
	protected void pushSuccessfulExtract(){
		String message = context.getString(R.string.msg_done)+"\n";
		Message acceptMsg = new Message();
		acceptMsg.what = 0;
		acceptMsg.obj=message;
		task.pushMassage(acceptMsg);
	}
	
	protected synchronized void pushErrorExtract(String error){
		String message = error+"\n";
		Message acceptMsg = new Message();
		acceptMsg.what = 0;
		acceptMsg.obj=message;
		task.pushMassage(acceptMsg);
	}
	
	/**
	 * Always throws after the notice, so code after the call runs only through a catch or finally.
	 */
	protected void pushErrorComplited() throws Exception{
		task.pushNotifi(context.getString(R.string.msg_Error_in_process));
		throw new Exception(context.getString(R.string.msg_Error_in_process));
	}
	///////////////////////////
	//Протоколы сообщений End//
	///////////////////////////
}
