/*
 * Browses the file system and returns the chosen file or folder paths as an activity result. The
 * intent sets the start path, whether files, folders or both may be picked, and single or multiple
 * choice; on recreation the current folder, type and mode come from saved state instead. fill
 * lists a folder through a fresh FileArrayAdapter, folders first and then files, each group
 * sorted, with a '..' row except at the root. Tapping a folder or '..' navigates, tapping a file
 * returns it at once, and the select button returns the checked entries: one String under RES_PATH
 * in single mode, an ArrayList in multiple mode.
 */
package org.zaltefen.archidroid;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FileChooserActivity extends ListActivity {
	
	//параметр: путь для выбора
	public static String DEFAULT_PATH = "full_path";
	//результат работы
	public static String RES_PATH = "res_path";
	//параметры: что будем выбирать
	//1 - файл; 2 - папка; 3 - файл и папка; при отсутствии параметра - файл
	public static String CHOICE_TYPE = "choice_type";
	//возможность выбора
	//1 - один, 2 - несколько; только при CHOICE_TYPE!=1
	public static String CHOICE_MODE = "choice_mode";
	
	/**
	 * Stored and read with getByte, so a caller must put byte values; an extra of another type
	 * reads as the default.
	 */
	public static byte CHOICE_TYPE_FILE = 1;
	public static byte CHOICE_TYPE_FOLDER = 2;
	public static byte CHOICE_TYPE_FILEANDFOLDER = 3;
	public static byte CHOICE_MODE_SINGLE = 1;
	public static byte CHOICE_MODE_MULTIPLE = 2;
	
	private File currentDir;
	private FileArrayAdapter adapter;
	private ImageButton buttonSelect;
	private ImageButton buttonUp;
	private TextView textCurrPath;
	private boolean isStarted = false;//запущена активити или восстанавливается 
	private String SAVE_IS_STARTED = "is started";
	private String SAVE_CURRENTDIR = "current dir";
	private byte choiceType = CHOICE_TYPE_FILE;
	private byte choiceMode = CHOICE_MODE_SINGLE;

	public byte getChoiceType() {
		return choiceType;
	}
	public void setChoiceType(byte choiceType) {
		this.choiceType = choiceType;
	}
	public byte getChoiceMode() {
		return choiceMode;
	}
	public void setChoiceMode(byte choiceMode) {
		this.choiceMode = choiceMode;
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        String full_path = "/";
        if (savedInstanceState != null) {
        	isStarted = savedInstanceState.getBoolean(SAVE_IS_STARTED);
        	full_path = savedInstanceState.getString(SAVE_CURRENTDIR);
        	setChoiceType(savedInstanceState.getByte(CHOICE_TYPE, CHOICE_TYPE_FILE));
        	setChoiceMode(savedInstanceState.getByte(CHOICE_MODE, CHOICE_MODE_SINGLE));
        }
        setContentView(R.layout.file_choose);
        
        Bundle extras = getIntent().getExtras();
        if (!isStarted) {
        	// A missing DEFAULT_PATH leaves full_path null, which falls back to external storage
        	// below.
        	full_path = extras.getString(DEFAULT_PATH);
        	setChoiceType(extras.getByte(CHOICE_TYPE, CHOICE_TYPE_FILE));
        	setChoiceMode(extras.getByte(CHOICE_MODE, CHOICE_MODE_SINGLE));
        }
        
        buttonSelect = (ImageButton) findViewById(R.id.selectButton);
	    // With a single file choice, tapping a file already returns it, so the select button is
	    // hidden.
	    if (choiceType == CHOICE_TYPE_FILE && choiceMode == CHOICE_MODE_SINGLE) {
	        buttonSelect.setVisibility(View.GONE);
	    }
	    buttonSelect.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (choiceMode == CHOICE_MODE_MULTIPLE) {
					onFileClick(adapter.getSelectedItems());
				} else {
					// In single mode nothing happens until a row is checked.
					Option opt = adapter.getCheckedItem();
					if (opt != null) onFileClick(opt);
				}
				}
		});
	    
	    buttonUp = (ImageButton) findViewById(R.id.btnUp);
	    buttonUp.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		pressUpButton();
	    		}
	    });
	    
	    textCurrPath = (TextView) findViewById(R.id.txtCurPath);
		Display display = getWindowManager().getDefaultDisplay(); 
		int x = display.getWidth();
		textCurrPath.setMaxWidth(x-147);
	    
	    if (full_path != null) {
        		currentDir = new File(full_path);
	    } else {
        		currentDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
	    
        // A path that does not exist falls back to external storage; a file path opens its folder,
        // so '/sdcard/a.zip' shows '/sdcard'.
        if (!currentDir.exists()) {
		    currentDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
		    }
	    else {
	    	if (currentDir.isFile()) {
	    		currentDir = currentDir.getParentFile();
	    	}
	    }
        
        
        fill(currentDir);
    }

    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(SAVE_IS_STARTED, true);
        outState.putString(SAVE_CURRENTDIR, currentDir.getAbsolutePath());
        // Saved under the same keys as the intent extras and read back in onCreate.
        outState.putByte(CHOICE_MODE, choiceMode);
        outState.putByte(CHOICE_TYPE, choiceType);
        super.onSaveInstanceState(outState);
    }

    public synchronized void fill(File f){
		// listFiles gives null for an unreadable folder; the loop then throws inside the try, the
		// catch ignores it, and the list shows only the '..' row.
		File[] dirs = f.listFiles();
		// Each fill builds a new adapter with nothing checked, so the select button starts
		// disabled and selections are dropped on every folder change.
		setSelectCheckbox(false);
		this.setTitle(getString(R.string.name_Current_Dir) + ": " + f.getName());
		textCurrPath.setText(getString(R.string.name_Current_Dir) + ": " + f.getName());
		 List<Option> dir = new ArrayList<Option>();
		 List<Option>fls = new ArrayList<Option>();
		try{
			DateFormat dfDate = null;
			DateFormat dfTime = null;
			String size = "";
			for(File ff: dirs)
			{
				dfDate = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
				dfTime = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
				size = " | " + getString(R.string.name_Size) + ":";
				Date lastModDate = new Date(ff.lastModified());
				String formattedDate=dfDate.format(lastModDate) + " " + dfTime.format(lastModDate);
				if(ff.isDirectory()){
					dir.add(new Option(ff.getName(), formattedDate, ff.getAbsolutePath(), Option.TYPE_FOLDER));
				} else {
					// In folder-only mode files are left out of the list.
					if (choiceType != CHOICE_TYPE_FOLDER) {
					if (ff.length() >= 1048576 ) {
						size += (int)(ff.length()/1048576D*100)/100D + "MB";
					} else {
						size += (int)(ff.length()/1024D*100)/100D + "KB";
					}
					fls.add(new Option(ff.getName(), formattedDate + size, ff.getAbsolutePath(), Option.TYPE_FILE));
					}
				}
			}
		}catch(Exception e){
			
		}
		// Folders and files are sorted apart and then joined, so folders come first; sorting
		// relies on Option's own ordering.
		Collections.sort(dir);
		Collections.sort(fls);
		dir.addAll(fls);
		// The root has an empty name, so it gets no '..' row; for '/sdcard' the row points to '/'.
		if (!f.getName().equalsIgnoreCase("")) {
			dir.add(0,new Option("..", getString(R.string.name_Parent_Directory), f.getParent(), Option.TYPE_PARENT));
		}
		adapter = new FileArrayAdapter(FileChooserActivity.this, R.layout.file_view, dir, this);
		this.setListAdapter(adapter);
	}
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Option o = adapter.getItem(position);
        // Folders and the '..' row navigate; any other row is returned as the result.
        if(o.getType() == Option.TYPE_FOLDER || o.getType() == Option.TYPE_PARENT){
              // The previous folder is kept so that a failed fill can fall back to it.
              File tmp = currentDir;
              currentDir = new File(o.getPath());
                      try {
                              fill(currentDir);
                      } catch (Exception e) {
                              currentDir = tmp;
                              fill(currentDir);
                      }
              }
        else
              onFileClick(o);
       }

    void pressUpButton() {
    	File tmp = currentDir;
        // At the root getParentFile is null, and the button does nothing.
        if (currentDir.getParentFile() != null) {
        		currentDir = currentDir.getParentFile();
                try {
                        fill(currentDir);
                } catch (Exception e) {
                        currentDir = tmp;
                        fill(currentDir);
                }
        }
    }
    
    /**
     * A null list still gives RESULT_OK, only without the extra.
     */
    private void onFileClick(ArrayList<String> list) {
        Intent intent = new Intent();
        if (list != null) {
        	intent.putStringArrayListExtra(RES_PATH, list);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    
    private void onFileClick(Option o) {
    	//Если MODE_MULTIPLE, то в список добавляем один o
    	if (choiceMode == CHOICE_MODE_MULTIPLE) {
        	// A tapped file in multiple mode becomes a one-element list, so a multiple-mode caller
        	// always gets an ArrayList.
        	ArrayList<String> list = new ArrayList<String>();
    		list.add(o.getPath());
        	onFileClick(list);
        //при CHOICE_MODE_SINGLE обрабатываем отдельно, а не через CHOICE_MODE_MULTIPLE
    	} else {
	        Intent intent = new Intent();
	        intent.putExtra(RES_PATH, o.getPath());
	        setResult(Activity.RESULT_OK, intent);
	        finish();
        }
    }
    
    /**
     * Toggles the select button's enabled state and icon; FileArrayAdapter calls this as rows are
     * checked or unchecked, and the null check covers calls made before the button is found.
     */
    public void setSelectCheckbox(boolean check) {
    	if (buttonSelect != null) {
    		if (check) {
    		buttonSelect.setEnabled(true);
    		buttonSelect.setImageResource(R.drawable.select_on);
    		} else {
    		buttonSelect.setEnabled(false);
    		buttonSelect.setImageResource(R.drawable.select_off);
    		}
    	}
    }
}
