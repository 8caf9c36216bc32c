/*
 * Contract for objects that expose a numeric identifier.
 */
package com.cyverix.app.model;

public interface Idable {
    /**
     * A primitive long return means the identifier is never null.
     */
    public long getId();
}
