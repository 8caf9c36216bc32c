package com.cyverix.app.model;

/**
 * An exception saying some sort of problem is going to prevent the
 * library from being created.
 */
public class LibraryFailureException extends Exception {

	// Error conditions
	public static final int TYPE_NOT_FOUND = 0; // not accessible
	public static final int TYPE_ACTIVE_ITEMS = 1; // still processing
	public static final int TYPE_VERY_LARGE = 2; // must confirm
	
	public int type;
	
	public LibraryFailureException(String errMsg, int typ) {
		super(errMsg);
		type = typ;
	}
	
}
