/*
 * Shows a list of file and folder paths, lets the user add more through FileChooserActivity and
 * act on selected ones, and returns the final list as an OK result. The starting list comes from
 * the RES_PATH intent extra on first launch, or from the saved state after recreation. fill turns
 * that list into Option rows, and results from the chooser go through the same fill. Both the
 * select button and the back key end the activity with adapter.getContent() under RES_PATH.
 */
package org.zaltefen.archidroid;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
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
import java.util.Date;

public class CA_ContentChooserActivity extends ListActivity {
	
	public static String RES_PATH = "res_path";
	
	private CA_ContentArrayAdapter adapter;
	private ImageButton buttonSelect;
	private ImageButton buttonDelete;
	private ImageButton buttonPlus;
	private TextView textCurrPath;
	
	final int CODE_IN_FILE = 1;
	
	
	/**
	 * False on first launch; onSaveInstanceState always stores true, so a recreated activity takes
	 * its list from the saved state instead of the intent.
	 */
	private boolean isStarted = false;//запущена активити или восстанавливается 
	private String SAVE_IS_STARTED = "is started";

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.ca_content_choose);

        ArrayList<String> in_path = new ArrayList<String>();
        if (savedInstanceState != null) {
        	isStarted = savedInstanceState.getBoolean(SAVE_IS_STARTED);
        	in_path = savedInstanceState.getStringArrayList(RES_PATH);
        }
        
    	adapter = new CA_ContentArrayAdapter(this, R.layout.file_view, new ArrayList<Option>(), this);
    	setListAdapter(adapter);
        
        Bundle extras = getIntent().getExtras();
        
        // Only a fresh launch reads the intent, so changes made before a rotation are not reset to
        // the original extras.
        if (!isStarted) {
        	in_path = extras.getStringArrayList(RES_PATH);
        }
        
        
        
        buttonSelect = (ImageButton) findViewById(R.id.selectButton);
        //всегда активная
	    buttonSelect.setEnabled(true);
	    buttonSelect.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onFileClick(adapter.getContent());
				}
		});
	    
	    buttonDelete = (ImageButton) findViewById(R.id.btnDelete);
	    // Stays disabled until setSelectCheckbox(true) is called.
	    buttonDelete.setEnabled(false);
	    buttonDelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				adapter.deleteSelectedItems();
				}
		});
	    
	    buttonPlus = (ImageButton) findViewById(R.id.btnPlus);
	    buttonPlus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// Asks the chooser for several files and folders at once; in that mode it returns
				// an ArrayList under its RES_PATH, which onActivityResult expects.
				intent.putExtra(FileChooserActivity.CHOICE_TYPE, FileChooserActivity.CHOICE_TYPE_FILEANDFOLDER);
				intent.putExtra(FileChooserActivity.CHOICE_MODE, FileChooserActivity.CHOICE_MODE_MULTIPLE);
	    		intent.setClass(CA_ContentChooserActivity.this, FileChooserActivity.class);
				startActivityForResult(intent, CODE_IN_FILE);
				}
		});
	    
	    textCurrPath = (TextView) findViewById(R.id.txtCurPath);
		Display display = getWindowManager().getDefaultDisplay(); 
		int x = display.getWidth();
		textCurrPath.setMaxWidth(x-200);
        
        
        fill(in_path);
    }
    
    /**
     * Acts only on an OK result with extras from the chooser request; a cancel leaves the list
     * unchanged, and returned paths are added after the existing rows rather than replacing them.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {  
            Bundle extras = data.getExtras();
            if (extras != null) {
                switch (requestCode) {
	                case CODE_IN_FILE:
	                	ArrayList<String> list_content = extras.getStringArrayList(FileChooserActivity.RES_PATH);
	                	fill(list_content);
	                    break;
                }
            }   
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(SAVE_IS_STARTED, true);
        outState.putStringArrayList(RES_PATH, adapter.getContent());
        super.onSaveInstanceState(outState);
    }

    /**
     * Appends one Option per path that exists on disk; missing paths are skipped, a null or empty
     * list does nothing, and a path already shown is added again.
     */
    public synchronized void fill(ArrayList<String> list){
		if ((list == null) || (list.isEmpty())) return;
		DateFormat dfDate = null;
		DateFormat dfTime = null;
		String size = "";
		for (String str: list) {
			final File ff = new File(str);
			if (ff.exists()) {
				dfDate = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
				dfTime = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
				size = " | " + getString(R.string.name_Size) + ":";
				Date lastModDate = new Date(ff.lastModified());
				String formattedDate=dfDate.format(lastModDate) + " " + dfTime.format(lastModDate);
				if(ff.isDirectory()){
					// Folders get only the date, without a size part.
					adapter.add(new Option(ff.getName(), formattedDate,ff.getAbsolutePath(), Option.TYPE_FOLDER));
				} else {
					// Sizes of 1048576 bytes or more are shown in MB and smaller ones in KB,
					// truncated to two decimals: 2500000 bytes is 2.3841 MB, times 100 truncates
					// to 238, giving 2.38MB; 1536 bytes gives 1.5KB.
					if (ff.length() >= 1048576 ) {
						size += (int)(ff.length()/1048576D*100)/100D + "MB";
					} else {
						size += (int)(ff.length()/1024D*100)/100D + "KB";
					}
					adapter.add(new Option(ff.getName(), formattedDate + size,ff.getAbsolutePath(), Option.TYPE_FILE));
				}
			}
		}
	}
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
       }
    
    //при нажатии кнопки назад - обработка
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back does not cancel: it returns the current list as an OK result, like the select
    	// button, and reports the key as handled.
    	boolean Rslt = true;
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		onFileClick(adapter.getContent());
    		Rslt = true;
    	} else {
    		Rslt = super.onKeyDown(keyCode, event);
    	}
    	return Rslt;
    }
    
    /**
     * A null list still ends with RESULT_OK, just without the RES_PATH extra.
     */
    private void onFileClick(ArrayList<String> list) {
        Intent intent = new Intent();
        if (list != null) {
        	intent.putStringArrayListExtra(RES_PATH, list);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
    
    /**
     * Enables the delete button with its delete icon when check is true, otherwise disables it
     * with the delete_2 icon; the null check covers calls made before onCreate has found the
     * button.
     */
    public void setSelectCheckbox(boolean check) {
    	if (buttonDelete != null) {
    		if (check) {
    		buttonDelete.setEnabled(true);
    		buttonDelete.setImageResource(R.drawable.delete);
    		} else {
    		buttonDelete.setEnabled(false);
    		buttonDelete.setImageResource(R.drawable.delete_2);
    		}
    	}
    }    
}
