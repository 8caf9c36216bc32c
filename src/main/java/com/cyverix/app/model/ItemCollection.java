/*
 * Base list model for a named group of Items. The items are held in an ArrayList ordered by an
 * ItemComparator, and a contents-changed event covering the whole range is fired after each
 * re-sort.
 */
package com.cyverix.app.model;

import java.util.ArrayList;
import java.util.Collections;

import javax.swing.AbstractListModel;

public abstract class ItemCollection extends AbstractListModel {
    String      _name;
    String      _tooltip;

    ArrayList<Item> _items;
    ItemComparator  _comparator;
    
    ItemCollection() {
        _items = new ArrayList<Item>();
        _comparator = new ItemComparator();
    }

    ItemCollection(String name) {
        this();
        _name = name;
    }

    public String getName() {
        return _name;
    }
    
    public void setName(String s) {
        _name = s;
    }
    
    public String getTooltip() {
        return _tooltip;
    }

    public void setTooltip(String s) {
        _tooltip = s;
    }

    public int getSize() {
        return _items.size();
    }

    public Item getElementAt(int index) {
        return _items.get(index);
    }

    /**
     * ItemComparator does not override equals, so any new comparator instance triggers a re-sort
     * and event, while passing the current instance again does nothing.
     */
    public void setComparator(ItemComparator comparator) {
        assert comparator != null;

        if (!_comparator.equals(comparator)) {
            _comparator = comparator;
            Collections.sort(_items, _comparator);
            super.fireContentsChanged(this, 0, getSize() - 1);
        }
    }

    /**
     * Re-sorts with the current comparator and notifies listeners for the full range 0 to
     * getSize() - 1.
     */
    public void sort() {
        if (_comparator != null) {
            Collections.sort(_items, _comparator);
            super.fireContentsChanged(this, 0, getSize() - 1);
        }
    }
}
