/*
 * List model of the items carrying one label, loaded and sorted when built and then kept current
 * by listening to data events. add and remove only write the link to the database; the list itself
 * changes when the resulting label event returns through event, which re-sorts on additions and
 * fires the matching list-model notifications.
 */
package com.cyverix.app.model;

import java.util.Collections;

public class LabelItemCollection extends ItemCollection implements DataEventListener {
	DataModel _dm;
	Label _label;
	
	LabelItemCollection(DataModel dm, Label label) {
		super(label.getName());
		_dm = dm;
		_label = label;
		
		try {
			_items.addAll(_dm._itemDao.fetchLabelItems(_label));
		}
		catch (SQLite.Exception e) {
			// A failed load leaves the list empty but still registers the listener.
			e.printStackTrace();
		}
		
		Collections.sort(_items, _comparator);
		_dm.addListener(this);
	}
	
	public Label getLabel() {
		return _label;
	}
	

	public void add(Item item) {
		try {
			_dm._itemDao.addItemToLabel(_label, item);
		}
		catch (SQLite.Exception e) {
			e.printStackTrace();
		}
	}
	
	public void remove(Item item) {
		// Items not in this list are ignored without touching the database.
		int pos = _items.indexOf(item);
		if (pos < 0) {
			return;
		}
		try {
			_dm._itemDao.removeItemFromLabel(_label, item);
		}
		catch (SQLite.Exception e) {
			e.printStackTrace();
		}
	}


	public void event(DataEvent e) {		
		if (e.getSource() instanceof Item) {
			Item item = (Item)e.getSource();
			switch (e.getType()) {
			case DataEvent.TYPE_DELETE:
			{
				int pos = _items.indexOf(item);
				if (pos >= 0) {
					_items.remove(pos);
					fireIntervalRemoved(this, pos, pos);
				}
			}
			break;
			case DataEvent.TYPE_CHANGE:
			{
				int pos = _items.indexOf(item);
				if (pos >= 0) {
					fireContentsChanged(this, pos, pos);
				}
			}
			break;
			}
		}
		else if (e.getSource() instanceof Label) {
			Label label = (Label)e.getSource();
			if (_label.equals(label) && e.getType() == DataEvent.TYPE_CHANGE) {
				if (e.getParam() instanceof ItemDAO.AddItemToLabel) {
					Item item = ((ItemDAO.AddItemToLabel)e.getParam()).item;
					if (!_items.contains(item)) {						
						_items.add(item);
						Collections.sort(_items, _comparator);
						// Re-sorting moves the item, so its index is looked up again before
						// firing.
						int pos = _items.indexOf(item);
						if (pos >= 0) {
							fireIntervalAdded(this, pos, pos);
						}						
					}
				}
				else if (e.getParam() instanceof ItemDAO.RemoveItemFromLabel) {
					Item item = ((ItemDAO.RemoveItemFromLabel)e.getParam()).item;
					int pos = _items.indexOf(item);
					if (pos >= 0) {
						_items.remove(pos);
						fireIntervalRemoved(this, pos, pos);
					}
				}
			}
		}
	}

}
