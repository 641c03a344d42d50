/*
 * A checked exception that carries only a message, passed straight to Exception.
 */
package net.lingala.zip4j.util;

@SuppressWarnings("serial")
public class ZipPasswordException extends Exception {

	public ZipPasswordException(String msg) {
		super(msg);
	}
}
