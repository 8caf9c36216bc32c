/*
 * Holds one empty package-private method that does no work.
 */
package com.cyverix.app.ffmpegplayer;

public class ffmpegplayer {

	void doNothing()
	{
		
	}
}
