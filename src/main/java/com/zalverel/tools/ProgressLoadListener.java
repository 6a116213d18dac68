/*
 * Callback for page-load progress: 0 at start, -1 while indeterminate, 100 when done.
 */
package com.zalverel.tools;

public interface ProgressLoadListener {
	final public static int PROGRESS_START = 0;
	final public static int PROGRESS_INDETERMINATE = -1;
	final public static int PROGRESS_DONE = 100;
	
	public void onProgressChanged(int value);
}
