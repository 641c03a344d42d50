/*
 * Binds Option rows for FileChooserActivity: an icon chosen by row type or archive kind, name and
 * detail text, and a checkbox that tracks selection. In multiple mode checked paths collect in
 * list_select; in single mode the adapter remembers the last checked checkbox and its Option and
 * unchecks the previous one when another is checked. Each Option keeps its own select flag, so
 * rebinding a recycled view restores its checkbox, and each change updates the activity's select
 * button through setSelectCheckbox.
 */
package org.zaltefen.archidroid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.zaltefen.arh.UrchUtils;

public class FileArrayAdapter extends ArrayAdapter<Option>{
		
	private Context c;
	private int id;
	private List<Option>items;
	/**
	 * Created only in multiple mode, so getSelectedItems returns null in single mode.
	 */
	private ArrayList<String> list_select;
	/**
	 * Single-mode state: the Option and checkbox checked most recently.
	 */
	private Option last_o;
	private CompoundButton lastCb;
	private FileChooserActivity activity;
	
	public FileArrayAdapter(Context context, int textViewResourceId, List<Option> objects, FileChooserActivity act) {
		super(context, textViewResourceId, objects);
			c = context;
			id = textViewResourceId;
			items = objects;
			activity = act;
			if (activity.getChoiceMode() == FileChooserActivity.CHOICE_MODE_MULTIPLE) {
				list_select = new ArrayList<String>();
			}
	}
	public Option getItem(int i)
		{return items.get(i);}
		
	public ArrayList<String> getSelectedItems(){
		return list_select;
	}
	
	public Option getCheckedItem() {
		// lastCb is set only in single mode, so this is always null in multiple mode. last_o is
		// the checked row's Option even after its checkbox view was recycled for another row.
		return (lastCb!=null)?last_o:null;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(id, null);
			}
		final Option o = items.get(position);
		if (o != null) {
			v.setTag(o);
			TextView t1 = (TextView) v.findViewById(R.id.TextView01);	
	     	t1.setSelected(true);	
			TextView t2 = (TextView) v.findViewById(R.id.TextView02);
			ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
			if(o.getType() == Option.TYPE_PARENT) {
				iv.setVisibility(View.GONE);
			} else { 
				iv.setVisibility(View.VISIBLE);
			}
			if(o.getType() == Option.TYPE_FOLDER) {
				iv.setImageResource(R.drawable.folder);
			} else {
				// Each archive type code picks its own icon; 0 and any code not listed get the
				// generic file icon.
				switch (UrchUtils.getArchiveType(o.getPath())) {
	                case 1:
	                	iv.setImageResource(R.drawable.file_rar);
	                    break;
	                case 2:
	                	iv.setImageResource(R.drawable.file_zip);
	                    break;
	                case 3:
	                	iv.setImageResource(R.drawable.file_tar);
	                    break;
	                case 4:
	                	iv.setImageResource(R.drawable.file_gz);
	                    break;
	                case 5:
	                	iv.setImageResource(R.drawable.file_bz);
	                    break;
	                case 6:
	                	iv.setImageResource(R.drawable.file_7z);
	                    break;
	                case 0:
	                default:
	    	            iv.setImageResource(R.drawable.file_oth);
	                    break;
                }
			}
	     	CheckBox cb = (CheckBox) v.findViewById(R.id.checkBox1);
	     	// The listener reads the Option from this tag at event time, because a recycled view
	     	// may since have been bound to another row.
	     	cb.setTag(o);
	     	// Checkboxes appear only on real entries and only when the choice type is not
	     	// file-only; elsewhere INVISIBLE hides them but keeps their space in the row.
	     	if ((o.getType() != Option.TYPE_PARENT ) && (activity.getChoiceType() != FileChooserActivity.CHOICE_TYPE_FILE)) {
		     	if (activity.getChoiceType() != FileChooserActivity.CHOICE_TYPE_FILE) {
		     		cb.setVisibility(View.VISIBLE);
		     	} else {
		     		cb.setVisibility(View.GONE);
		     	}
		     	// Set before setChecked below, so restoring a recycled view's state runs through
		     	// the same bookkeeping; the contains check keeps that replay from adding a path
		     	// twice.
		     	cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked == true) {
							if (activity.getChoiceMode() == FileChooserActivity.CHOICE_MODE_MULTIPLE) {
								Option tmp_o = (Option)buttonView.getTag();
								tmp_o.setSelect(true);
								if (!list_select.contains(tmp_o.getPath())) {
									list_select.add(tmp_o.getPath());
								}
								activity.setSelectCheckbox(true);
							} else {
								// в режиме одного выбора снимаем отметку с прежнего элемента
								if (lastCb != null) {
									if (!lastCb.equals(buttonView)) {
										// Unchecking the old box re-enters this listener with
										// isChecked false, which may disable the select button;
										// the setSelectCheckbox(true) that follows turns it back
										// on.
										lastCb.setChecked(false);
										last_o.setSelect(false);
									}
								}
								lastCb = buttonView;
								last_o = ((Option)buttonView.getTag());
								activity.setSelectCheckbox(true);
								((Option)buttonView.getTag()).setSelect(true);
							}
						} else {
							if (activity.getChoiceMode() == FileChooserActivity.CHOICE_MODE_MULTIPLE) {
								Option tmp_o = (Option)buttonView.getTag();
								tmp_o.setSelect(false);
								list_select.remove(tmp_o.getPath());
								// The select button is disabled only once the last path is
								// removed.
								if (list_select.isEmpty()) {
								activity.setSelectCheckbox(false);
								}
							} else {
								Option last_o = ((Option)buttonView.getTag());
								// The button is disabled only if this row was selected, so
								// rebinding an unselected row with checked false leaves it as it
								// is.
								if (last_o.isSelect()) activity.setSelectCheckbox(false);
								last_o.setSelect(false);
							}
						}
					}
				});
		     	cb.setChecked(o.isSelect());
	     	} else {
	     		cb.setVisibility(View.INVISIBLE);
	     	}
	     	t1.setText(o.getName());
	     	// The detail text view is optional in the row layout.
	     	if(t2!= null)
	     		t2.setText(o.getData());

		}
		return v;
	}

}
