/*
 * Carries what sniffVideo fills in: duration, frame size and one packed-RGB frame.
 */
package com.cyverix.media;

public class VideoResult {
    public double duration;
    public int width;
    public int height;
    public int[] frame;
}

// ..end of VideoResult.java
