/*
 * Shows options as rows with an icon, a checkbox and two text lines, and tracks which rows are
 * checked. It keeps its own items list beside the ArrayAdapter's storage, so duplicates can be
 * rejected and paths listed, while list_select holds the checked options. A checkbox change
 * updates the option's select flag and list_select and tells the activity whether anything is
 * selected; clear and deleteSelectedItems notify the activity as well.
 */
package org.zaltefen.archidroid;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.zaltefen.arh.UrchUtils;

public class UA_ContentArrayAdapter extends ArrayAdapter<Option>{

	private Context c;
	private int id;
	/**
	 * Mirror of the adapter's contents; add and remove keep it in step with the base class.
	 */
	private ArrayList<Option> items; 
	private UA_ContentChooserActivity activity;
	private ArrayList<Option> list_select;
	
	public UA_ContentArrayAdapter(Context context, int textViewResourceId,
			List<Option> objects, UA_ContentChooserActivity act) {
		super(context, textViewResourceId, objects);
		c = context;
        id = textViewResourceId;
        items = new ArrayList<Option>();
        // The base adapter receives the same objects, so both lists start with the same entries.
        if(objects != null) items.addAll(objects);
        this.activity = act;
        list_select = new ArrayList<Option>();
	}
	
	/**
	 * contains decides duplicates by Option.equals, and a rejected object is not added to the base
	 * adapter either.
	 */
	@Override
	public void add(Option object) {
		if(!items.contains(object)){
			items.add(object);
			super.add(object);
		}
	}
	
	@Override
	public void clear() {
		items.clear();
		list_select.clear();
		activity.setSelectCheckbox(false);
		super.clear();
	}
	
	@Override
	public void remove(Option object) {
		items.remove(object);
		super.remove(object);
	}
	
	@Override
	public Option getItem(int i) {
		return super.getItem(i);
	}
	
	/**
	 * Paths are taken from items, so they come in insertion order.
	 */
	public ArrayList<String> getContent(){
		ArrayList<String> listContent = new ArrayList<String>();
		for (Option tmp_op : items){
			listContent.add(tmp_op.getPath());
		}
		return listContent;
	}
	
	public ArrayList<Option> getSelectedItems(){
		return list_select;
	}
	
	/**
	 * Removes each selected option from both lists, empties the selection and then tells the
	 * activity that nothing is selected. An empty selection returns without notifying the
	 * activity.
	 */
	public synchronized void deleteSelectedItems() {
		if(list_select == null || list_select.isEmpty()) return;
		while(!list_select.isEmpty()){
			Option tmp_op = list_select.get(0);
			remove(tmp_op);
			list_select.remove(0);
		}
		activity.setSelectCheckbox(false);
	}
	
	/**
	 * Returns the same live list as getSelectedItems.
	 */
	public ArrayList<Option> getListSelect() {
		return list_select;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
        // A recycled row is reused as it is, so every widget state below has to be set again for
        // the current option.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(id, null);
        }
        Option o = super.getItem(position);
        if (o != null) {
        		v.setTag(o);
                TextView t1 = (TextView) v.findViewById(R.id.TextView01);
                TextView t2 = (TextView) v.findViewById(R.id.TextView02);
                
                ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
                if(o.getType() == Option.TYPE_PARENT){
                	iv.setVisibility(View.GONE);
                }else{
                	iv.setVisibility(View.VISIBLE);
                }
                if(o.getType() == Option.TYPE_FOLDER){
                	iv.setImageResource(R.drawable.folder);
                }else{
                	// The icon follows the code that UrchUtils.getArchiveType returns for the
                	// path; any other code leaves the image unchanged.
                	switch (UrchUtils.getArchiveType(o.getPath())) {
	                	case 0: {
	                		iv.setImageResource(R.drawable.file_oth);
	                		break;
	                	}
	                	case 1: {
	                		iv.setImageResource(R.drawable.file_rar);
	                		break;
	                	}
	                	case 2: {
	                		iv.setImageResource(R.drawable.file_zip);
	                		break;
	                	}
	                	case 3: {
	                		iv.setImageResource(R.drawable.file_tar);
	                		break;
	                	}
	                	case 4: {
	                		iv.setImageResource(R.drawable.file_gz);
	                		break;
	                	}
	                	case 5: {
	                		iv.setImageResource(R.drawable.file_bz);
	                		break;
	                	}
	                	case 6: {
	                		iv.setImageResource(R.drawable.file_7z);
	                		break;
	                	}
                		default:
							break;
					}
                }
                
                CheckBox cb = (CheckBox)v.findViewById(R.id.checkBox1);
                // The tag is set before setChecked, so on a recycled row the resulting check
                // change is applied to this option and not to the one the row showed before.
                cb.setTag(o);
                if(o.getType() == Option.TYPE_PARENT){
                	cb.setVisibility(View.GONE);
                }else{
                	cb.setVisibility(View.VISIBLE);
                }
                // A new listener replaces the old one on each bind. Checking adds the option once
                // and reports a selection; unchecking removes it and reports "no selection" only
                // when the list becomes empty.
                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						Option tmp_o;
						if(isChecked){
							tmp_o = (Option)buttonView.getTag();
							tmp_o.setSelect(true);
							if(!list_select.contains(tmp_o)) list_select.add(tmp_o);
							
							activity.setSelectCheckbox(true);
						}else{
							tmp_o = (Option)buttonView.getTag();
							tmp_o.setSelect(false);
							list_select.remove(tmp_o);
							if(list_select.isEmpty()){
								activity.setSelectCheckbox(false);
							}
						}
						
					}
				});
		        // CompoundButton fires the listener only when the state actually changes, so a row
		        // already in this state leaves list_select untouched.
		        cb.setChecked(o.isSelect());
                
                if (t1 != null)
                      t1.setText(o.getName());
                t1.setSelected(true);
                if(t2 != null)
                    t2.setText(o.getData());
        }
        return v;
	}

}
