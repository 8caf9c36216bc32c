/*
 * Callbacks that report a video's duration and thumbnail, or an error.
 */
package com.cyverix.os;

import java.awt.image.BufferedImage;

public interface MediaListener {
	public void videoDetails(String path, double duration, BufferedImage thumbnail);
	public void videoError(String path, String error);
}
