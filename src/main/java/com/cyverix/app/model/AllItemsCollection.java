/*
 * Keeps a sorted list of all items stored under the data model's root and keeps it current. The
 * constructor loads the items once from the item store, sorts them with the inherited comparator,
 * and then registers for data events. After that, event reacts to add, change and delete
 * notifications for Item sources and reports the affected index through the list interval
 * callbacks.
 */
package com.cyverix.app.model;

import java.util.Collections;
import java.util.List;

public class AllItemsCollection extends ItemCollection implements DataEventListener{
    DataModel _dm;

    AllItemsCollection(DataModel dm, String name){
        super(name);
        _dm=dm;

        try {
            List<Item>list = _dm._itemDao.fetchForPath(_dm.getRoot());
            _items.addAll(list);
        } catch (SQLite.Exception e) {
            e.printStackTrace();
        }
        Collections.sort(_items,_comparator);
        // Registration comes last, so events are handled only once the initial list is sorted.
        _dm.addListener(this);
    }

    public void event(DataEvent e){
        if (e.getSource() instanceof Item) {
            Item i = (Item) e.getSource();
            int ix;
            switch (e.getType()){
            case DataEvent.TYPE_ADD:
                // A repeated add for an item already present is ignored, and after re-sorting the
                // item's new position is reported, for example index 2 if it sorts third.
                if(!_items.contains(i)) {
                    _items.add(i);
                    Collections.sort(_items, _comparator);
                    ix=_items.indexOf(i);
                    fireIntervalAdded(this, ix, ix);
                }
                break;
            case DataEvent.TYPE_CHANGE:
                // A change or delete for an item not in the list gives index -1, and nothing is
                // fired.
                ix=_items.indexOf(i);
                if(ix>=0){
                    fireContentsChanged(this,ix,ix);
                }
                break;
            case DataEvent.TYPE_DELETE:
                ix=_items.indexOf(i);
                if(ix >=0) {
                    _items.remove(ix);
                    fireIntervalRemoved(this, ix, ix);
                }
                break;
            default:
                break;
            }
        }
    }
}
