/*
 * Java side of a JNI library that transcodes video and probes video files. transcode drives the
 * native calls in order. It first calls init with the source, format, timing values, target and an
 * optional int pixel array plus its size. It then calls oneFrame while the result is 0, and always
 * calls close at the end. A negative code from init or oneFrame becomes a TranscodingException,
 * and a positive one ends the work quietly. main probes one file with sniffVideo and saves its
 * frame as a PNG.
 */
package com.cyverix.media;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.imageio.ImageIO;

public class NativeTranscoder {
    // ..private
    private long peer;

    // ..static

    //-------------------------------------------------------------
    // REQUEST LIBRARY
    //-------------------------------------------------------------
    //
    static {
        // A load failure is rethrown as ExceptionInInitializerError, so the class cannot
        // initialise and any later use of it fails with NoClassDefFoundError.
        try {
            System.loadLibrary ("fobs4jmf");
        }
        catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            throw new ExceptionInInitializerError (e.getMessage());
        }
    }

    /**
     * Initialize Transcoder
     */
    public native int init (
        String sourceURL, String encoding,
        double startTime, double duration,
        int[] frameBuffer, int bufWidth, int bufHeight,
        String targetFile);

    public native int oneFrame();

    public native double frameTimestamp();

    /**
     * Clean up native storage for peer
     */
    public native int close();

    public native int sniffVideo (String filename, VideoResult result);

    /**
     * Transcode video to specified format
     * @param sourceURL URL of source video
     * @param targetFormat desired format of target
     * @param targetURL URL of target video
     * @throws TranscodingException if transcoding fails
     */
    public void transcode (String sourceURL, String targetFormat, double duration, double framerate, BufferedImage frameBuffer, String targetURL)
                throws TranscodingException
    {
        // The raw pixel array goes to native code, so the image must be backed by ints, as in
        // TYPE_INT_RGB. The assert only checks this when assertions are enabled.
        assert frameBuffer == null || frameBuffer.getRaster().getDataBuffer() instanceof DataBufferInt;
        int r;
        // Without a frame buffer, init gets a null array and a zero size.
        if (frameBuffer == null)
            r = init (sourceURL, targetFormat, duration, framerate, null, 0, 0, targetURL);
        else
            r = init (sourceURL, targetFormat, duration, framerate,
                ((DataBufferInt) frameBuffer.getRaster().getDataBuffer()).getData(),
                frameBuffer.getWidth(), frameBuffer.getHeight(),
                targetURL
            );

        try {
            // A non-zero init result skips the loop. For example, init returning -3 throws
            // TranscodingException(-3), and close still runs.
            while (r == 0)
                r = oneFrame();
            if (r < 0)
                throw new TranscodingException (r);
        }
        finally {
            // Close runs in finally, so native storage is released whether the loop ends normally
            // or throws.
            close();
        }
    }


    static int rgb (int r, int g, int b) {
        // Packs the three channels into 0x00RRGGBB, keeping only the low 8 bits of each. For
        // example, rgb(255, 128, 0) gives 0xFF8000, and r = 256 contributes 0.
        return ((r << 16) & 0x00ff0000) | ((g << 8) & 0x0000ff00) | (b & 0x000000ff);
    }

    public static void main (String[] args) {
        NativeTranscoder t = new NativeTranscoder();
        VideoResult v = new VideoResult();
        t.sniffVideo ("/Users/demo/Desktop/aaa.avi", v);
        // The frame is read as width*height packed ints, and the masks below take red, green and
        // blue from the 0x00RRGGBB layout.
        DataBufferInt db = new DataBufferInt (v.frame, v.width * v.height);
        int[] bandMasks = new int[] { 0xff0000, 0x00ff00, 0x0000ff };
        WritableRaster raster = Raster.createPackedRaster (db, v.width, v.height, v.width, bandMasks, null);
        // The 24-bit colour model has no alpha mask, so the top byte of each pixel is ignored.
        DirectColorModel cm = new DirectColorModel (24, 0xff0000, 0x00ff00, 0x0000ff, 0);
        BufferedImage bi = new BufferedImage (cm, raster, false, new Hashtable());
        try { ImageIO.write (bi, "png", new File ("/Users/demo/Desktop/aaa.png")); }
        catch (IOException e) { e.printStackTrace(); }
        System.out.println ("W=" + v.width + " H=" + v.height + " duration=" + v.duration);
    }
}

// ..end of NativeTranscoder.java
