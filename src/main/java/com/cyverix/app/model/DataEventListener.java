/*
 * Callback for receiving DataEvent notifications, as AllItemsCollection uses it.
 */
package com.cyverix.app.model;

public interface DataEventListener {
    public void event(DataEvent e);
}
