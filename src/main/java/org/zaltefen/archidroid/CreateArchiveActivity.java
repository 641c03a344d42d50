/*
 * Collects an archive name, an output folder, a list of content paths and an optional password,
 * then builds the archive on a background DoTask. The worker reports through Message objects whose
 * what code tells the activity's Handler to log a line, move the progress bar, flip between idle
 * and running, or show an error, password or overwrite dialog. Messages are queued inside the task
 * and drained into whichever handler is attached, so output is held while no activity is attached.
 * Across a configuration change the task is carried over through the non-configuration instance
 * and the form state through the saved Bundle. A status notification is posted only while the
 * screen is hidden, and is cleared on create and resume.
 */
package org.zaltefen.archidroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.zaltefen.arh.UrchUtils;

public class CreateArchiveActivity extends Activity {

	/**
	 * Flipped by each what-3 message and saved in the Bundle, so a recreated screen shows the
	 * progress panel again and later toggles stay in step with the task.
	 */
	private	boolean isStarted = false;
	
	/**
	 * Set at the end of onCreate; the setup block runs only while it is false, so it runs once per
	 * activity instance.
	 */
	private boolean isLoadNotFirst = false;
	
	public static String INPATH = "in_path";
	
	TextView outTextView, textProgCounter;
	Button createButton, archiveContentButton;
	EditText outPathET, inArchiveName;
	/**
	 * Kept only in memory and in the saved Bundle; read by the running task when it builds the
	 * archive.
	 */
	private String password;
	private boolean isPasswordProtected = false;
	private	DoTask thRun;
	/** Static, so a task reattached after rotation reads the visibility of the screen shown now. */
	private static boolean isVisible = true;
	
	ImageButton passwordButton, preferenceButton;
	ProgressBar progressBar;
	LinearLayout progress_lay;
	Handler handler;
	AlertDialog.Builder builder;
	Intent lastIntent;			
	
	/**
	 * Request codes matched in onActivityResult.
	 */
	final int CODE_IN_FILE = 0, CODE_OUT_FILE = 1, CODE_CONTENT_ARCHIVE = 2;
	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	final int IDD_PASSWORD = 1;
	final int IDD_FILE_EXIST = 3;
	final int IDD_EXIT = 2;
	
	/**
	 * Paths returned by the content chooser; an empty list makes the task fail with the
	 * empty-content message.
	 */
	private ArrayList<String> listContent;
	private static final String	TAG = CreateArchiveActivity.class.getSimpleName(); 
	
	/**
	 * Bundle keys shared by onSaveInstanceState and reloadParameters.
	 */
	final String SAVE_IS_STARTED = "is started";
	final String SAVE_MAX_PROGRESS = "max progress";
	final String SAVE_CERRENT_PROGRESS = "current progress";
	final String SAVE_CONTENT_ARRAY = "content array";
	final String SAVE_OUT_TEXT = "out text";
	final String SAVE_IS_PASS_PROTECT = "is pass protect";
	final String SAVE_PASSWORD = "password";

	
	/**
	 * Must run after the views are bound, because it writes to the button, progress bar and
	 * labels. With a running task it restores the bar, for example max 12 and progress 4 show as
	 * "4/12". In onCreate it runs before the task's handler is reattached, so buffered what-5
	 * messages are added on top of the restored value.
	 */
	private void reloadParameters(Bundle savedInstanceState){
		if(savedInstanceState != null){
			
			isPasswordProtected = savedInstanceState.getBoolean(SAVE_IS_PASS_PROTECT);
			password = savedInstanceState.getString(SAVE_PASSWORD);
			listContent = savedInstanceState.getStringArrayList(SAVE_CONTENT_ARRAY);
			isStarted = savedInstanceState.getBoolean(SAVE_IS_STARTED);
			
			if(isStarted){
				createButton.setEnabled(false);
				progressBar.setMax(savedInstanceState.getInt(SAVE_MAX_PROGRESS, 0));
				progressBar.setProgress(savedInstanceState.getInt(SAVE_CERRENT_PROGRESS, 0));
				textProgCounter.setText(savedInstanceState.getInt(SAVE_CERRENT_PROGRESS, 0) + "/" + 
						savedInstanceState.getInt(SAVE_MAX_PROGRESS, 0));
				progress_lay.setVisibility(View.VISIBLE);
			}
			
			outTextView.setText(savedInstanceState.getCharSequence(SAVE_OUT_TEXT));
		}
	}

	@Override
	protected void onPause() {
		// With the screen marked hidden, pushNotifi may post notifications.
		isVisible = false;	
		super.onPause();
	}

	public void go_to_createArchive(){
		return;
	}

	@Override
	protected void onStop() {
		isVisible = false;
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();

		// The setup block ends by setting isLoadNotFirst, so it runs once per instance.
		if(!isLoadNotFirst){
			isVisible = true;
			// Clears any notification left by an earlier task when the screen is opened, for
			// example from that notification.
			closeNotification();
			
			setContentView(R.layout.create_archive);
			setTitle(R.string.men_createArchive);

			listContent = new ArrayList<String>();
			
			lastIntent = i;
			
			inArchiveName = (EditText)findViewById(R.id.ca_ArchiveNameEditText);
			outPathET = (EditText)findViewById(R.id.outPathEditText);		    	
			// The output folder defaults to the external storage root.
			outPathET.setText(Environment.getExternalStorageDirectory().getAbsolutePath());
			createButton = (Button)findViewById(R.id.ca_CreateButton);
			archiveContentButton = (Button)findViewById(R.id.ca_EditContentArchive);
			outTextView = (TextView)findViewById(R.id.textViewOut);
			textProgCounter = (TextView)findViewById(R.id.textProgrCounter);
			progressBar = (ProgressBar)findViewById(R.id.progressBar);
			progress_lay = (LinearLayout)findViewById(R.id.Progress_lay);
			Button outFileChooseButton = (Button)findViewById(R.id.fileChooseOutButton);
			passwordButton = (ImageButton)findViewById(R.id.set_pass_button);
			passwordButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showDialog(IDD_PASSWORD);				
				}
			});
			preferenceButton = (ImageButton)findViewById(R.id.ca_set_preference_button);
			
			preferenceButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent setpref = new Intent(getBaseContext(), CA_PreferenceActivity.class);
					startActivity(setpref);
				}
			});

			// Runs on the main thread. The what code picks the action: 0 and 7 log text, 1 reports
			// a creation error, 3 toggles running, 4 sets the maximum, 5 steps the bar, 6 reports
			// a password error and 8 reports an existing file.
			handler = new Handler(){

				@Override
				public void handleMessage(Message msg) {
					// Every log line is prefixed with a timestamp.
					String tmp = UrchUtils.now() + " ";
					switch(msg.what){
					case 0:
						String tmpS = (String)msg.obj;
						outTextView.append(tmp + tmpS);
						// Log text containing "crc error!" is also shown in an alert.
						if(tmpS.contains("crc error!")){
							builder.setMessage(tmpS);
							AlertDialog alert = builder.create();
							alert.show();
						}
						break;
					case 1:
						tmpS = (String)msg.obj;
						outTextView.append(tmp + getString(R.string.msg_File_error_create) + "\n");
						builder.setMessage(tmpS);
						AlertDialog alert = builder.create();
						alert.show();							
						break;
					case 3:
						// doInBackground sends what 3 once at start and once at the end, so the
						// pair enables and then disables the running state, the button and the
						// progress panel.
						isStarted = !isStarted;
						textProgCounter.setText("");
						createButton.setEnabled(createButton.isEnabled()? false: true);
						progressBar.setProgress(0);
						if(isStarted)
							progress_lay.setVisibility(View.VISIBLE);									
						else
							progress_lay.setVisibility(View.GONE);

						break;
					case 4:
						// msg.obj holds the item count; for 12 the label reads "0/12".
						progressBar.setMax((Integer)msg.obj);
						textProgCounter.setText("0/" + msg.obj);
						break;
					case 5:
						// Each what 5 adds one step; progress 4 of 12 becomes "5/12".
						progressBar.incrementProgressBy(1);
						textProgCounter.setText(progressBar.getProgress() + "/" + progressBar.getMax());
						break;
					case 6:
						tmpS = (String)msg.obj;
						outTextView.append(tmp + getString(R.string.msg_File_error_extract) + "\n");
						builder.setMessage(tmpS);
						// Only this alert's OK reopens the password dialog; the shared builder is
						// reset after the switch.
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								showDialog(IDD_PASSWORD);
							}
						});
						alert = builder.create();
						alert.show();							
						break;
					case 7:
						tmpS = (String)msg.obj;
						outTextView.append(tmp + tmpS);
						if(tmpS.contains("crc error!")){
							builder.setMessage(tmpS);
							alert = builder.create();
							alert.show();
						}
						else{
							// The toast is shown only while this window has focus.
							if (CreateArchiveActivity.this.hasWindowFocus()) {
								Toast toast = Toast.makeText(getApplicationContext(), tmpS, Toast.LENGTH_LONG);
								toast.show();
							}
						}
						break;	
					case 8:
						outTextView.append(tmp + getString(R.string.msg_File_error_extract) + "\n");								
						// The overwrite dialog's confirm button restarts the task with force set,
						// through startCreate(true).
						showDialog(IDD_FILE_EXIST);
						break;
					}

					// Restores the shared builder's plain OK button after every message, so the
					// password re-prompt set by case 6 does not carry over to later alerts.
					builder.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

					super.handleMessage(msg);
				}
			};
			
			// Shared by the handler's alerts. It is created before the task is reattached below,
			// so buffered messages flushed on reattach find it set.
			builder = new AlertDialog.Builder(this);

			builder.setCancelable(false)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			// A normal start does not overwrite an existing archive.
			createButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startCreate(false);
				}
			});

			outFileChooseButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					Intent intent = new Intent();
					// The chooser opens at the current folder and returns a folder path.
					intent.putExtra(FileChooserActivity.DEFAULT_PATH, outPathET.getText().toString());
					intent.putExtra(FileChooserActivity.CHOICE_TYPE, FileChooserActivity.CHOICE_TYPE_FOLDER);
					intent.setClass(CreateArchiveActivity.this, FileChooserActivity.class);
					startActivityForResult(intent, CODE_OUT_FILE);
				}
			});

			archiveContentButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					// The current list is handed over, so the chooser starts from the earlier
					// selection.
					intent.putStringArrayListExtra(CA_ContentChooserActivity.RES_PATH, listContent);
					intent.setClass(CreateArchiveActivity.this, CA_ContentChooserActivity.class);
					startActivityForResult(intent, CODE_CONTENT_ARCHIVE);

				}
			});

			// Returns the task that the previous instance handed over in
			// onRetainNonConfigurationInstance, or null.
			Object o = getLastNonConfigurationInstance();
			reloadParameters(savedInstanceState);

			if(o != null){
				thRun = (DoTask)o;				
				// Attaching the handler sends every message queued while the task had no handler,
				// in order.
				thRun.setHandler(handler);
			}

			isLoadNotFirst = true;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(SAVE_IS_STARTED, isStarted);
		outState.putCharSequence(SAVE_OUT_TEXT, outTextView.getText());
		outState.putString(SAVE_PASSWORD, password);
		outState.putBoolean(SAVE_IS_PASS_PROTECT, isPasswordProtected);
		outState.putInt(SAVE_MAX_PROGRESS, progressBar.getMax());			
		outState.putInt(SAVE_CERRENT_PROGRESS, progressBar.getProgress());
		outState.putStringArrayList(SAVE_CONTENT_ARRAY, listContent);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String path;
		// Cancelled results and results without extras leave the form unchanged.
		if(resultCode == RESULT_OK){
			Bundle extras = data.getExtras();
			if(extras != null){            	
				switch (requestCode) {
				case CODE_OUT_FILE:
					path = extras.getString(FileChooserActivity.RES_PATH);
					outPathET.setText(path);                	
					break;            
				case CODE_CONTENT_ARCHIVE:
					// The chooser's result replaces the whole list.
					listContent = extras.getStringArrayList(CA_ContentChooserActivity.RES_PATH);
					break;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		if(keyCode == KeyEvent.KEYCODE_BACK){			
			if(thRun != null && thRun.isRun()){
				// While the task runs, Back asks for confirmation instead of leaving.
				showDialog(IDD_EXIT);
				ret = true;
			}
			else
				ret = super.onKeyDown(keyCode, event);
		}
		else
			ret = super.onKeyDown(keyCode, event);
		return ret;

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Android keeps a dialog created here per id for this activity, so each one is built only
		// once and reused by later showDialog calls.
		Dialog dialog;
		switch(id) {
		case IDD_PASSWORD:
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.password_dialog,
					(ViewGroup)findViewById(R.id.password_toast_layout));	    	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			final EditText et = (EditText)layout.findViewById(R.id.password_edit_text);

			builder.setView(layout);
			builder.setMessage(getString(R.string.name_Password_Dialog));	    	
			builder.setCancelable(false);

			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// The text is stored even when the checkbox is off; the key icon shows the
					// current protection flag.
					password = et.getText().toString();
					if(isPasswordProtected)
						passwordButton.setImageResource(R.drawable.key10_1);
					else
						passwordButton.setImageResource(R.drawable.key10_2);
					dialog.cancel();
				}
			});

			CheckBox xmlPasswordCheckBox = (CheckBox)layout.findViewById(R.id.password_checkBox);

			// Protection is switched when the box is toggled, not when OK is pressed.
			xmlPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					et.setEnabled(isChecked);
					isPasswordProtected = isChecked;
				}
			});

			dialog = builder.create();

			break;
		case IDD_EXIT:
			AlertDialog.Builder builderDialog = new AlertDialog.Builder(this);

			builderDialog.setMessage(getString(R.string.text_Exit_Dialog_creation));
			builderDialog.setTitle(getString(R.string.title_Exit_Dialog));
			builderDialog.setCancelable(true)
			.setPositiveButton(getString(R.string.Exit), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Calling onCancelled directly sets cancelFlag at once, so messages and
					// notifications pushed after this point are dropped.
					thRun.cancel(true);
					thRun.onCancelled();
					finish();
					dialog.cancel();
				}
			});

			builderDialog.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			builderDialog.setNeutralButton(getString(R.string.Minimize), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// The task keeps running; once the screen is stopped it reports through
					// notifications.
					moveTaskToBack(true);
				}
			});

			dialog = builderDialog.create();
			break;
		case IDD_FILE_EXIST:
			AlertDialog.Builder builderDialog1 = new AlertDialog.Builder(this);

			builderDialog1.setMessage(getString(R.string.msg_ca_Error_File_exist));
			builderDialog1.setTitle(getString(R.string.ca_title_confirmationDialog));
			builderDialog1.setCancelable(true)
			.setPositiveButton(getString(R.string.ca_RewriteButton), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Restarts creation with force set, so checkPaths deletes the existing archive
					// and its split volumes.
					startCreate(true);
					dialog.cancel();
				}
			});

			builderDialog1.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			dialog = builderDialog1.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}	    
		return dialog;
	}

	/**
	 * Clears the log and starts a new task each time. AsyncTask takes strings, so force travels as
	 * "true" or "false".
	 */
	protected void startCreate(boolean force){
		String tmp = UrchUtils.now() + " ";
		outTextView.setText(tmp + getText(R.string.msg_Preparation_archive) + "\n");

		thRun = new DoTask();
		thRun.setHandler(handler);
		thRun.execute(inArchiveName.getText().toString(), outPathET.getText().toString(), String.valueOf(force));	    				
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Detaching the handler makes the task buffer its messages until the next instance
		// reattaches one.
		if(thRun != null)
			thRun.setHandler(null);
		return thRun;
	}

	/**
	 * Creates the output folder when missing. If the target exists, without force it returns false
	 * so the task sends what 8; with force it deletes the file and its split volumes and returns
	 * true. A new target always gives true.
	 */
	private boolean checkPaths(String fileName, String outPath, boolean force) throws Exception{
		File fout = new File(outPath);
		if(!fout.exists()){
			fout.mkdirs();
		}
		File fin = new File(outPath + File.separatorChar + fileName);
		if(fin.exists()){
			if(!force)
				return false;
			fin.delete();
			deleteParts(fin.getAbsolutePath());
		}	
		return true;
	}

	// Removes the split volumes (.z01, .z02, ...) that belong to the archive
	private void deleteParts(String filePath) {
		// Stops at the first missing number, so with .z01 and .z02 present and .z03 absent two
		// volumes are deleted.
		boolean flag = true;
		int i = 1;
		while(flag){
			// i = 1 gives "z01", i = 12 gives "z12" and i = 100 gives "z100".
			String extPart = String.format("z%1$02d", i);
			String newPath = UrchUtils.changeExtantion(filePath, extPart);
			File f = new File(newPath);
			if(f.exists()){
				i++;
				f.delete();
			}
			else flag = false;
		}		
	}

	/**
	 * Builds the archive off the main thread and holds its messages in a list until a handler is
	 * attached.
	 */
	public class DoTask extends AsyncTask<String, Object, Void>{
		
		/**
		 * One fixed id, so each new notification replaces the previous one.
		 */
		public int NOTIFY_ID = 110;
		private Handler	thHandler;
		private boolean cancelFlag = false;

		ArrayList<Message> list;

		/**
		 * True only while doInBackground is running; onKeyDown reads it to decide whether Back
		 * asks before leaving.
		 */
		private boolean runFlag = false;
		public boolean isRun(){
			return runFlag;
		}

		public DoTask(){
			list = new ArrayList<Message>();
			runFlag = false;
		}

		@Override
		protected void onCancelled() {
			cancelFlag	= true;	
			super.onCancelled();
		}

		/**
		 * Synchronized with pushMassage, so attaching a handler and adding a message cannot
		 * interleave during a flush.
		 */
		public synchronized void setHandler(Handler handler){
			thHandler = handler;
			if(thHandler != null)
				flashListMessage();
		}

		/**
		 * Called from the worker thread; after cancellation messages are discarded.
		 */
		public synchronized void pushMassage(Message ms){
			if(!cancelFlag){
				list.add(ms);
				flashListMessage();
			}
		}

		/**
		 * Sends queued messages first in, first out, and removes each once sent. With no handler
		 * the loop stops and the whole queue is kept.
		 */
		private synchronized void flashListMessage(){
			if(!list.isEmpty()){
				Iterator<Message> it = list.iterator();
				while(it.hasNext()){
					Message item = it.next();
					if(thHandler != null){
						item.setTarget(thHandler);
						item.sendToTarget();
						it.remove();
					}
					else
						break;
				}
			}
		}

		/**
		 * Posts only when the task is not cancelled, the screen is marked hidden and the activity
		 * has no window focus.
		 */
		public synchronized void pushNotifi(String msg){
			if(!cancelFlag &&
					!isVisible && !CreateArchiveActivity.this.hasWindowFocus()){
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager)getSystemService(ns);

				int icon = R.drawable.ic_stat_notify_ico;
				CharSequence tickerText = "ArchiDroid notification";
				long when = System.currentTimeMillis();

				Notification notification = new Notification(icon, tickerText, when);

				Context context = getApplicationContext();
				CharSequence contentTitle = getText(R.string.app_name);
				CharSequence contentText = msg;

				Intent notificationIntent = new Intent(getApplicationContext(), CreateArchiveActivity.class);
				notificationIntent.setAction(Intent.ACTION_MAIN);
				notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				// SINGLE_TOP lets a tap bring back the existing screen when it is on top, instead
				// of stacking a new one.
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY |
						Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);		

				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
				// The notification is removed once it is tapped.
				notification.flags |= Notification.FLAG_AUTO_CANCEL;

				mNotificationManager.notify(NOTIFY_ID, notification);	
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			// Set before the first message, so Back asks for confirmation from the very start.
			runFlag = true;
			Message msg = new Message();
			msg.what = 3;				
			pushMassage(msg);
			ArchiveCreator creator = null;
			try {
				String fileName = params[0];
				String outPath = params[1];
				boolean force = Boolean.parseBoolean(params[2]);
				
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(CreateArchiveActivity.this);
				// The type is stored as a string, defaulting to "1" (zip). For example "3" turns
				// "photos" into "photos.tar.gz". An unknown value leaves the name as it is and
				// builds no creator, so nothing is written.
				int typeArchive = Integer.parseInt(sharedPrefs.getString(getString(R.string.ca_pr_key_type_archive), "1"));
				
				switch (typeArchive) {
				case 1:
					fileName = fileName + ".zip";
					break;
				case 2:
					fileName = fileName + ".tar";
					break;
				case 3:
					fileName = fileName + ".tar.gz";
					break;
				case 4:
					fileName = fileName + ".tar.bz2";
					break;
				default:
					break;
				}
				
				if(checkPaths(fileName, outPath, force) || force){
					
					// Fails only when protection is on and the password is null or empty.
					if(!(!isPasswordProtected || (password != null && !password.equals("")))){
						throw new Exception(getString(R.string.msg_Empty_password));
					}
					
					if(!listContent.isEmpty()){
						
						// Preferences store numbers as strings; a non-numeric value throws, and
						// the general catch reports it as what 1.
						int level = Integer.parseInt(sharedPrefs.getString(getString(R.string.ca_pr_key_compression_level), "5"));
						int methodCrypt = Integer.parseInt(sharedPrefs.getString(getString(R.string.ca_pr_key_crypto_method), "2"));
						
						switch (typeArchive) {
						case 1:
							creator = new ZipArchiveCreator(getApplicationContext(), this, outPath + File.separatorChar + fileName, 
									isPasswordProtected, password, listContent, level, methodCrypt);
							// Splitting applies only to zip; the volume length defaults to
							// 1024000.
							boolean splitF = sharedPrefs.getBoolean(getString(R.string.ca_pr_key_zipSplit), false);
							((ZipArchiveCreator)creator).setSplit(splitF);
							if(splitF){
								long sizeSpl = Long.parseLong(sharedPrefs.getString(getString(R.string.ca_pr_key_splitLength), "1024000"));
								((ZipArchiveCreator)creator).setSplitLength(sizeSpl);
							}
							break;
						case 2:
						// The three tar types share one creator, which receives the full file name
						// with its extension.
						case 3:
						case 4:
							creator = new TarArchiveCreator(getApplicationContext(), this, outPath + File.separatorChar + fileName,
								isPasswordProtected, password, listContent, level, methodCrypt);
							break;
						default:
							break;
						}
						if(creator != null)
							creator.create();
					}
					else throw new Exception(getString(R.string.msg_Empty_content));
				}
				else{
					// The target exists and force is off; what 8 opens the overwrite dialog.
					msg = new Message();
					msg.what = 8;				
					pushMassage(msg);
				}					
			}
			catch (PasswordException e){
				msg = new Message();
				msg.what = 6;
				msg.obj = e.getMessage();
				pushMassage(msg);
			}
			catch (Exception e) {
				msg = new Message();
				msg.what = 1;
				msg.obj = e.getMessage();
				pushMassage(msg);
			}
				
			// Sent on every path, success or failure, to close the running state opened by the
			// first what 3.
			msg = new Message();
			msg.what = 3;	
			pushMassage(msg);
			runFlag = false;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			System.gc();
			super.onPostExecute(result);
		}		


	}

	@Override
	protected void onResume() {
		// Returning to the screen stops notifications and removes any already posted.
		isVisible = true;
		closeNotification();
		super.onResume();
	}

	private void closeNotification() {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(ns);
		// cancelAll removes every notification of this app, not only NOTIFY_ID.
		mNotificationManager.cancelAll();				
	}
}
