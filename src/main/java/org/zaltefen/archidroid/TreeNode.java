/*
 * Builds a tree of folders and files from a flat list of tagged archive entry strings, so the
 * contents can be browsed. createFromArray makes a root node and passes each parsed path to
 * addChild. addChild walks down one path segment at a time and creates any missing folder nodes
 * along the way. Each node's path is built from its parent's path.
 */
package org.zaltefen.archidroid;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.zaltefen.arh.UrchUtils;

public class TreeNode extends Option {
	
	public static final int TYPE_ROOT = 0;
	
	private TreeNode parrent;
	/**
	 * The "|" prefix lets a file and a folder with the same name exist side by side as children.
	 */
	private HashMap<String, TreeNode> children; //key - name (files: "|" + name)   value - node
	
	
	public TreeNode(int _type, String _name, TreeNode _parrent, String _info) {
		super(_name, _info, _parrent.getPath()+File.separatorChar+_name, _type);
		
		// The root's path is empty, so its direct children get just their name: "docs" under the
		// root gets path "docs" rather than a leading separator, and "a.txt" under it gets
		// "docs/a.txt".
		if(_parrent.getType() == TreeNode.TYPE_ROOT){
			super.setPath(_name);
		}
		this.parrent = _parrent;
		this.children = new HashMap<String, TreeNode>();
	}

	public TreeNode(int _type, String _name, String _info) {
		super(_name, _info, "", _type);
		
		this.parrent = null;
		this.children = new HashMap<String, TreeNode>();
	}

	
	public void addChild(TreeNode ch){
		this.children.put(ch.getName(), ch);
	}
	/**
	 * Recursive. For "a/b/c.txt" it finds or creates folder "a", then folder "b" inside it, and
	 * adds file "c.txt" there; intermediate folders get empty info.
	 */
	public void addChild(String _path, int _type, String _info){
		
		int ind_f = UrchUtils.indexOfFirstSeparator(_path);
		if(ind_f != -1){ //file of folder

			String f = _path.substring(0, ind_f);
			
			TreeNode ch = this.children.get(f);
			if(ch == null){
				ch = new TreeNode(TreeNode.TYPE_FOLDER, f, this, "");
				this.children.put(f, ch);
			}
			ch.addChild(_path.substring(ind_f + 1), _type, _info);
		}else{
			// The lookup uses the plain name, so it finds a folder node of that name. When the
			// existing node's type differs, the new node is stored under the key for its own type.
			TreeNode tn = this.children.get(_path);
			if(tn == null){
				tn = new TreeNode(_type, _path, this, _info);
				if(_type == TreeNode.TYPE_FILE){
					this.children.put("|"+_path, tn);
				}else{
					this.children.put(_path, tn);
				}
			}else if(tn.getType() != _type){
				TreeNode tn_n = new TreeNode(_type, _path, this, _info);
				if(_type == TreeNode.TYPE_FILE){
					this.children.put("|"+_path, tn_n);
				}else{
					this.children.put(_path, tn_n);
				}
			}
		}
		
	}
	
	public void setParrent(TreeNode parrent) {
		this.parrent = parrent;
	}
	
	public TreeNode getParrent() {
		return parrent;
	}
	
	public ArrayList<TreeNode> getChildren(){
		ArrayList<TreeNode> list_ch = new ArrayList<TreeNode>();
		list_ch.addAll(this.children.values());
		return list_ch;
	}
	
	public static TreeNode createFromArray(String nameArchive, ArrayList<String> listContent){
		
		TreeNode root = new TreeNode(TYPE_ROOT, nameArchive, "");
		
		// Sorting changes the caller's list. Because "0_" sorts before "1_", folders are added
		// before files.
		Collections.sort(listContent);
		
		for(int i = 0; i < listContent.size(); i++){
			String item = listContent.get(i);
			if(item.substring(0,1).equalsIgnoreCase("0")){ //folder
				root.addChild(item.substring(2), TreeNode.TYPE_FOLDER, "");
			}else { //file
				
				String newStr = item.substring(2);
				
				// The size ends at the first underscore after the tag, so names that contain
				// underscores stay intact.
				int nextSepar = newStr.indexOf("_");
				
				String sizeE = newStr.substring(0, newStr.indexOf("_"));
				String size = "";
				
				long length = Long.parseLong(sizeE);
				if(length >= 1048576){
					// Sizes are truncated to two decimals rather than rounded: 1572864 bytes gives
					// 1.5MB and 1500 bytes gives 1.46KB.
					size += (((int)(length / (double)1048576 * 100))/100.) + "MB";
				}else{
					size += (((int)(length / (double)1024 * 100))/100.) + "KB";
				}
				
				root.addChild(newStr.substring(nextSepar + 1), TreeNode.TYPE_FILE, size);
			}
		}
		
		return root;
	}
	
}
