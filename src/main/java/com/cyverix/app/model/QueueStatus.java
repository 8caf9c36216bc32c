package com.cyverix.app.model;

/**
 * Data carrier for statistics produced by <code>BackgroundQueue</code>.
 */
public class QueueStatus {

	public long start; // when we started
	public long end;		// when finished
	public int count; 		// how many total items
	public int queued; 	// how many remain to process
	public int progress; // how many are currently in progress
	public int done;		// how many are completed
	public int error; 	// how many item errors
	public int bad_location; // how many items hit a bad location
	public long bytes;		// total size of all items (all states)
	public long bytesDone;// current complete size
	
}
