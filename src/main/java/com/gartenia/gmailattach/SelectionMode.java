package com.gartenia.gmailattach;

/**
 * Plain int mode codes, CREATE 0 and OPEN 1, compared by value.
 */
public class SelectionMode {
	
	/**
	 * Mode for operation: CREATE
	 */
	public static final int MODE_CREATE = 0;
	
	/**
	 * Mode for operation: OPEN
	 */
	public static final int MODE_OPEN = 1;

}
