/*
 * Base for archive builders: a subclass implements create() and reports through the protected push
 * methods, which turn each event into an Android Message or a notification text on the owning
 * task. The constructor first points FiledMemoryPool at a cache file under external storage and
 * gives it the device's free memory. pushMaxNumberFiles must come before pushIncNumber, because
 * the percent divides by the total it sets. The error methods push their text and then throw.
 */
package org.zaltefen.archidroid;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;

public abstract class ArchiveCreator {
	protected String inFile;
	protected String password;
	protected boolean isPasswordProtected = false;
	protected ArrayList<String> contentList;
	protected Context context;
	private CreateArchiveActivity.DoTask task;
	//Для реализации Progress
	protected int HEAD_MAXCOUNT = 0;
	/**
	 * Files finished so far; with HEAD_MAXCOUNT it gives the percent shown.
	 */
	protected int HEAD_CurrCount = 0;
	/**
	 * Highest percent already sent as message 5, so pushIncNumber sends only the steps not yet
	 * sent.
	 */
	protected int HEAD_LAST_PERCENT = 0;
	/////////////////////
	public ArchiveCreator(Context context, CreateArchiveActivity.DoTask task,
			String inFile,
			boolean isPasswordProtected,
			String password, ArrayList<String> contentList){
		this.inFile = inFile;
		this.task = task;
		this.password = password;
		this.isPasswordProtected = isPasswordProtected;
		this.context = context;
		this.contentList = contentList;
		
		// FiledMemoryPool is set through static calls, so each new creator or unpacker resets the
		// path and memory figure for everyone.
		String poolpath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+File.separatorChar+"ArchiDroid"+File.separatorChar+"thumb.cache";
		org.zaltefen.arh.FiledMemoryPool.setPoolPath(poolpath);
		
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
        org.zaltefen.arh.FiledMemoryPool.setAvailableMemory(mi.availMem);
	}
	
	public abstract void create() throws Exception;
	
	///////////////////////
	//Протоколы сообщений//
	///////////////////////
		protected void pushMaxNumberFiles(int value){
			HEAD_MAXCOUNT = value;
			task.pushNotifi("0%");
			// Progress is reported in percent, so the maximum is always 100
			Message acceptMsg = new Message();
			acceptMsg.what = 4;
			acceptMsg.obj = new Integer(100);
			task.pushMassage(acceptMsg);
		}
		
		protected void pushPasswordError(int value) throws PasswordException{
			task.pushNotifi(context.getString(R.string.msg_notif_user_more));
			// Code 1 means a password is needed; any other code is reported as a wrong password.
			// Both branches push the short text and then throw the longer one with the code.
			if (value == 1){
				pushError(context.getString(R.string.msg_Error_Password_required));
				throw new PasswordException(context.getString(R.string.msg_Error_Password_required_more), value);
			} else {
				pushError(context.getString(R.string.msg_Error_Wrong_Password));
				throw new PasswordException(context.getString(R.string.msg_Error_Wrong_Password_more), value); 
			}
		}
		
		protected void pushIncNumber(){
			this.HEAD_CurrCount++;
			// Rounds up: 1 of 3 files gives ceil(33.3) = 34%. With HEAD_MAXCOUNT still 0 the
			// division yields infinity, which casts to Integer.MAX_VALUE and is cut to 100 below.
			int percent = (int) Math.ceil((double)(this.HEAD_CurrCount) / this.HEAD_MAXCOUNT * 100);
			
			if (percent > 100)
				percent = 100;
			
			task.pushNotifi(String.valueOf(percent)+"%");
			// Message 5 adds one to a maximum of 100, so it is sent once for each whole percent
			// risen. With 200 files, 1/200 gives 1% and 2/200 also gives 1%, so only the first of
			// those two sends it; with 3 files, each sends it 33 or 34 times.
			while (percent > HEAD_LAST_PERCENT){
				HEAD_LAST_PERCENT++;
				Message acceptMsg = new Message();
				acceptMsg.what = 5;
				task.pushMassage(acceptMsg);
			}
		}
		
		protected void pushInProcessFile(String pathInProces){
			// The text ends with ": " and no newline; pushSuccessfulAdd or pushError then send
			// text ending in a newline.
			String message = pathInProces+": ";
			Message acceptMsg = new Message();
			acceptMsg.what = 0;
			acceptMsg.obj=message;
			task.pushMassage(acceptMsg);
		}
		
		protected void pushCreateCompleted(){
			String message = context.getString(R.string.msg_Create_completed);
			Message acceptMsg_ = new Message();
			acceptMsg_.what = 7;
			acceptMsg_.obj = message;
			task.pushMassage(acceptMsg_);
			task.pushNotifi(message);
		}
		
		protected void pushSuccessfulAdd(){
			String message = context.getString(R.string.msg_done)+"\n";
			Message acceptMsg = new Message();
			acceptMsg.what = 0;
			acceptMsg.obj=message;
			task.pushMassage(acceptMsg);
		}
		
		protected synchronized void pushError(String error){
			String message = error+"\n";
			Message acceptMsg = new Message();
			acceptMsg.what = 0;
			acceptMsg.obj=message;
			task.pushMassage(acceptMsg);
		}
		
		/**
		 * Always throws after the notice, so code after the call runs only through a catch or
		 * finally.
		 */
		protected void pushErrorComplited() throws Exception{
			task.pushNotifi(context.getString(R.string.msg_Error_in_process));
			throw new Exception(context.getString(R.string.msg_Error_in_process));
		}
	///////////////////////////
	//Протоколы сообщений End//
	///////////////////////////
	
}
