package com.cyverix.app;

/**
 * An interface for the outer-most window.
 */
public interface MainView {

    void topFrameClosing();

}
