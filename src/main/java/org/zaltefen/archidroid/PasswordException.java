/*
 * Checked exception that carries a message and an integer type code, which getType reads back.
 */
package org.zaltefen.archidroid;

public class PasswordException extends Exception {

	private static final long serialVersionUID = 5781336158272157095L;
	private final int type;
	public int getType() {
		return type;
	}
	
	public PasswordException(String msg, int type) {
	    super(msg);
	    this.type=type;
	}

	
}
