/*
 * Orders Items newest first by modification date. When either date is missing and both ids are
 * positive, it falls back to descending id; otherwise it compares paths in ascending order with
 * the last extension removed.
 */
package com.cyverix.app.model;

import java.util.Comparator;

public class ItemComparator implements Comparator<Item> {
    public int compare(Item a, Item b) {
        if (a.getDateModified() != null && b.getDateModified() != null) {
            return b.getDateModified().compareTo(a.getDateModified());
        }

        if (a.getId() > 0 && b.getId() > 0) {
            return Long.compare(b.getId(), a.getId());
        }

        String as = a.getPath();
        String bs = b.getPath();
        
        // For example, "/v/b.mov" and "/v/a.mp4" compare as "/v/b" and "/v/a", so a sorts first; a
        // dot at index 0 is not treated as an extension.
        int i = as.lastIndexOf('.');
        
        if (i > 0) {
            as = as.substring(0, i);
        }

        i = bs.lastIndexOf('.');

        if (i > 0) {
            bs = bs.substring(0, i);
        }
        
        return as.compareTo(bs);
    }
}
