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
import java.util.Iterator;
import java.util.List;

/**
 * Adapter for the list of content chosen for a new archive. It keeps its own copy of the items for
 * getContent, and a list of checked rows.
 */
public class CA_ContentArrayAdapter extends ArrayAdapter<Option> {
 	 	 
	    private CA_ContentChooserActivity activity;
	    private ArrayList<Option> items;
	    private ArrayList<Option> list_select;
	    private int id;
	    private Context c;
	 
	    public CA_ContentArrayAdapter(Context context, int id, List<Option> objects,CA_ContentChooserActivity act){
	    	super(context, id, objects);
	    	this.c = context;
	    	this.id = id;
	    	// This is a separate copy, so add and remove must update both it and the adapter's
	    	// list together.
	    	this.items = new ArrayList<Option>();
	        if (objects!=null) this.items.addAll(objects);
	        this.activity = act;
	        this.list_select = new ArrayList<Option>();
	    }
	 
	    @Override
	    public void add(Option object) {
	            // Duplicates, as judged by Option.equals, are ignored in both lists.
	            if(!this.items.contains(object)){
	            this.items.add(object);
	            super.add(object);
	        }
	    }
	 
	    @Override
	    public void remove(Option object) {
	        this.items.remove(object);
	        super.remove(object);
	    }
	 
	    @Override
	    public Option getItem(int i) {
	        return super.getItem(i);
	    }
	 
	    /**
	     * Returns the paths in insertion order.
	     */
	    public ArrayList<String> getContent(){
	    	ArrayList<String> listContent = new ArrayList<String>();
	    	Option tmp_op = null;
	    	Iterator<Option> it = items.iterator();
	    	while (it.hasNext()){
	    		tmp_op = it.next();
	    		listContent.add(tmp_op.getPath());
	    	}
	    	return listContent;
	    }
	    
	    public ArrayList<Option> getSelectedItems(){
	    	// Returns the live list, not a copy.
	    	return this.list_select;
	    }
	    
	    synchronized public void deleteSelectedItems(){
	    	if (list_select == null || list_select.isEmpty())
	    		return;
	    	Option tmp_op = null;
	    	// Takes the head each pass until the list is empty. remove() also drops the row from
	    	// the adapter.
	    	while(!this.list_select.isEmpty()){
	    		tmp_op = this.list_select.get(0);
	    		this.remove(tmp_op);
	    		this.list_select.remove(0);
	    	}
	    	this.activity.setSelectCheckbox(false);
	    }
	    
	    /*
	     * we are overriding the getView method here - this is what defines how each
	     * list item will look.
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent){
	 
	        // assign the view we are converting to a local variable
	        View v = convertView;
	        
	        // first check to see if the view is null. if so, we have to inflate it.
	        // to inflate it basically means to render, or show, the view.
	        if (v == null) {
	            LayoutInflater vi = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(id, null);
	        }
	 
	         /*
	         * Recall that the variable position is sent in as an argument to this method.
	         * The variable simply refers to the position of the current object in the list. (The ArrayAdapter
	         * iterates through the list we sent it)
	         *   
	         * Therefore, o refers to the current Item object.
	         */
	        final Option o = super.getItem(position);
	        
	        if (o != null) {
	            v.setTag(o);
	            TextView t1 = (TextView) v.findViewById(R.id.TextView01);
	            TextView t2 = (TextView) v.findViewById(R.id.TextView02);
	            ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
	            // Parent entries show no icon.
	            if(o.getType() == Option.TYPE_PARENT){
	            	iv.setVisibility(View.GONE);
	            } else{
	            	iv.setVisibility(View.VISIBLE);
	            }
	            if (o.getType() == Option.TYPE_FOLDER){
	            	iv.setImageResource(R.drawable.folder);
	            } else{
	            	// Icon by archive type returned by UrchUtils.getArchiveType
	            	switch (org.zaltefen.arh.UrchUtils.getArchiveType(o.getPath())){
		        		case 2:
		        			iv.setImageResource(R.drawable.file_zip);
		        			break;
		        		case 1:
		        			iv.setImageResource(R.drawable.file_rar);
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
		        			iv.setImageResource(R.drawable.file_oth);
		        			break;
	            	}
	            }
	            CheckBox cb = (CheckBox) v.findViewById(R.id.checkBox1);
	            // The tag must be set before setChecked below, because the listener reads the
	            // Option from the tag.
	            cb.setTag(o);
	            cb.setVisibility(View.VISIBLE);
	            // Views are recycled, so a fresh listener is attached on every bind to point at
	            // this row's Option.
	            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked){
							Option tmp_o = (Option)buttonView.getTag();
							tmp_o.setSelect(true);
							if (!list_select.contains(tmp_o))
								list_select.add(tmp_o);
							activity.setSelectCheckbox(true);
						}	
						else{
							Option tmp_o = (Option)buttonView.getTag();
							tmp_o.setSelect(false);
							list_select.remove(tmp_o);
							if (list_select.isEmpty())
								activity.setSelectCheckbox(false);
						}
						
					}
	            });
	            // The listener is attached first, so setChecked on a recycled view fires it with
	            // this row's Option when the state changes. This keeps list_select in step with
	            // isSelect().
	            cb.setChecked(o.isSelect());
	            if(t1 != null)
	                 t1.setText(o.getPath());
	            t1.setSelected(true);
	            if(t2 != null)
	                t2.setText(o.getData());
	                
	        }
	        
	        return v;
	 
	    }
}
