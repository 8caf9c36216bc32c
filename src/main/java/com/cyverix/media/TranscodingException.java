package com.cyverix.media;

/**
 * Transcoding error
 */
public class TranscodingException extends Exception {
    /**
     * Create exception from a native error code
     * @param error native error code
     */
    public TranscodingException (int error) {
        super (Integer.toString (error));
    }
}

// ..end of TranscodingException.java
