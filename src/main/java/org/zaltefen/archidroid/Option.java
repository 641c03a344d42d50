/*
 * Holds one listed item: its name, data string and path, a TYPE_ code for folder, file or parent,
 * and a selection flag that starts false and changes through setSelect.
 */
package org.zaltefen.archidroid;

public class Option implements Comparable<Option> {
	private String data;
	private String name;
	private String path;
	private int type;
	public static int TYPE_FOLDER = 1;
	public static int TYPE_FILE = 2;
	public static int TYPE_PARENT = 3;
	private boolean selectFlag = false;

	public Option(String n, String d, String p, int t) {
		name = n;
		data = d;
		path = p;
		type = t;
	}

	public void setPath(String p) {
		path = p;
	}

	public boolean isSelect() {
		return selectFlag;
	}

	public void setSelect(boolean flag) {
		selectFlag = flag;
	}

	public String getName() {
		return name;
	}

	public String getData() {
		return data;
	}

	public String getPath() {
		return path;
	}

	public int getType() {
		return type;
	}

	/**
	 * Orders items by name, ignoring case; an item whose own name is null throws
	 * IllegalArgumentException instead.
	 */
	public int compareTo(Option o) {
		if (this.name != null)
			return this.name.toLowerCase().compareTo(o.getName().toLowerCase());
		else
			throw new IllegalArgumentException();
	}
}
