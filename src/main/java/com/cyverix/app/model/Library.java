package com.cyverix.app.model;

import com.cyverix.app.Lookup;
import com.cyverix.app.UserSettings;
import com.cyverix.os.FileSystem;
import com.cyverix.os.Notifications;
import com.cyverix.util.Debug;
import com.cyverix.util.Platform;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class Library extends AbstractListModel<ItemCollection>
						implements DataEventListener {
	
	static final String LEGACY_KEY = "legacy.import.done";
	
	DataModel _dm;
	String _root;
	AllItemsCollection _all;
	LabelComparator _comparator = new LabelComparator();
	ListDataListener _listener = new ListListener();
	ArrayList<ItemCollection> _content = new ArrayList<ItemCollection>();
		
	public Library(DataModel dm, String root) throws LibraryFailureException {
		_dm = dm;
		_root = root;
		Legacy legacy = null;
		HashMap<String, Legacy.Item> legacyItems = null;
		try {
			// One-time import of the legacy desktop data, if available.
			if(Platform.isWindows()
				&& _dm.getIntProperty(LEGACY_KEY, 0) == 0) {
				// 26 is the Windows application data folder.
				File d = new File(FileSystem.getSpecialFolderWin(26));
				d = new File(d, "CyveRix Desktop");
				File f = new File(d, "metadata.db");
				if(f.exists()) {
					legacy = new Legacy(f.getAbsolutePath(), root);
					legacyItems = legacy.fetch();
					// Grab interesting values
					ingestDatabase(legacy);
				}
				ingestRegistry();
				// The flag is set even when no legacy database exists, so the lookup runs at most
				// once. An SQLite failure above skips this line, so the import is tried again on
				// the next start.
				_dm.putIntProperty(LEGACY_KEY, 1);
			}
		} catch(SQLite.Exception ex) {
			ex.printStackTrace();
		} finally {
			if(legacy != null) { legacy.close(); }
		}
		synchronizeWithFS(root, legacyItems);
		// And fake, special collection for all items under the root.
		_all = new AllItemsCollection(dm, "All Videos");
		_all.addListDataListener(_listener);
		_content.add(_all);
		// Now load in whatever labels we find.
		try {
			List<Label> labels =
					_dm._labelDao.fetchForPath(root);
			for(Label label : labels) {
				LabelItemCollection c = new LabelItemCollection(dm, label);
				c.addListDataListener(_listener);
				_content.add(c);
			}
		} catch(SQLite.Exception ex) {
			ex.printStackTrace();
		}
		// And sort them by name(with 'All Videos' always first).
		Collections.sort(_content, _comparator);
		dm.addListener(this);
	}
	
	void ingestDatabase(Legacy l) {
		try {
			String s;
			s = l.getProperty("addmetadata-location-name");
			if(useable(s)) {
				UserSettings.putString("cyverix.import.location.place",
										s);
			}
			String c =  l.getProperty("addmetadata-location-city");
			if(useable(c)) {
				UserSettings.putString("cyverix.import.location.city",
										c);
			}
			s = l.getProperty("addmetadata-location-state");
			if(useable(s)) {
				// A state code is replaced by its full name when the lookup finds one. Otherwise
				// the stored value is kept.
				String t = Lookup.getStateName(s);
				if(useable(t)) { s = t; }
				UserSettings.putString("cyverix.import.location.state",
										s);
			}
			s = l.getProperty("addmetadata-location-postalcode");
			if(useable(s)) {
				UserSettings.putString("cyverix.import.location.zip",
										s);
			}
			s = l.getProperty("addmetadata-location-country");
			if(useable(s)) {
				String t = Lookup.getCountryName(s);
				if(useable(t)) { s = t; }
				UserSettings.putString("cyverix.import.location.country",
										s);
			}
		} catch(Throwable ex) {
			Debug.trace(ex.getMessage());
		}
	}
	
	void ingestRegistry() {
		try {
			String sub = "Software\\CyveRix Desktop";
			String uid = Notifications.getRegistryValue(sub, "UID");
			if(useable(uid)) {
				UserSettings.putEncryptedString("cyverix.username",
											uid);
			}
			String pwd = Notifications.getRegistryValue(sub, "PWD");
			if(useable(pwd)) {
				UserSettings.putEncryptedString("cyverix.password",
											pwd);
			}
			String auto = Notifications.getRegistryValue(sub, "AutoUpdate");
			if(useable(auto)) {
				UserSettings.putBoolean("cyverix.autoupdates",
										"True".equals(auto));
			}
			// Registration is marked only when both user id and password were found.
			if(useable(uid) && useable(pwd)) {
				UserSettings.putBoolean("cyverix.isregistered",
										true);
			}
		} catch(Throwable ex) {
			Debug.trace("DataModel.ingestRegistry: "
					+ ex.getMessage());
		}
	}
	
	static boolean useable(String s) {
		// Null and empty strings are rejected, but whitespace-only strings are accepted.
		return(s != null && s.length() > 0);
	}
	
	void addNewItem(File f, Legacy.Item li) throws SQLite.Exception {
		// Create new entry
		Item i = new Item(f);
		if(li != null) {
			// Only positive platform ids and non-empty legacy fields override the new item's own
			// values.
			if(li.platformId > 0) { i.setPlatformId(li.platformId); }
			if(useable(li.title)) { i.setTitle(li.title); }
			if(useable(li.loc)) { i.setLoc(li.loc); }
			if(useable(li.locCity)) { i.setLocCity(li.locCity); }
			if(useable(li.locState)) { i.setLocState(li.locState); }
			if(useable(li.locZip)) { i.setLocZip(li.locZip); }
			if(useable(li.locCountry)) { i.setLocCountry(li.locCountry); }
			if(useable(li.description)) { i.setDescription(li.description); }
			if(useable(li.tags)) { i.setTags(li.tags); }
			if(li.dateModified != null) {
				i.setDateModified(li.dateModified);
			}
		}
		_dm._itemDao.create(i);
	}
	
	// Brings the database in line with the files under the root.
	void synchronizeWithFS(String root, HashMap<String, Legacy.Item> legacyItems)
								throws LibraryFailureException {
		try {
			// Prefetch current view from database and file system
			List<Item> dbitems = _dm._itemDao.fetchForPath(root);
			List<String> fitems = DataModel.scanFS(new File(root));
			// Compare database items to what's on disk.
			for(Item di : dbitems) {
				// Each item's path.
				String pi = di.getPath();
				// If db item found on the file system, remove from files
				// list and continue.
				if(fitems.contains(pi)) {
					// Matched paths are taken out of the scan list, so after this loop it holds
					// only files the database does not know.
					fitems.remove(pi);
					continue;
				}
				// Not found in file system... then it's no longer
				// valid to remain in the database.
				_dm._itemDao.delete(di);
			}
			// Whatever is left in the fitem list must be new items.
			for(String fn : fitems) {
				// Legacy items are keyed by lower-cased path, so the scanned path is lower-cased
				// before the lookup.
				Legacy.Item li = legacyItems == null
								? null : legacyItems.get(fn.toLowerCase());
				addNewItem(new File(fn), li);
			}
		} catch(SQLite.Exception ex) {
			ex.printStackTrace();
		}
	}
			
	public void clear() {
		// Remove all listeners and stuff.
		for(ItemCollection ic : _content) {
			// Only collections that listen to the data model are unregistered here. The list
			// listener stays attached to each child.
			if(ic instanceof DataEventListener) {
				_dm.removeListener((DataEventListener) ic);
			}
		}
		// And free ourselves.
		_dm.removeListener(this);
	}
		
	// Standard ListModel stuff...
	public int getSize() {
		return(_content.size());
	}

	public ItemCollection getElementAt(int index) {
		return(_content.get(index));
	}
	
	public int getIndexOf(LabelItemCollection lic) {
		return(_content.indexOf(lic));
	}
	
	public LabelItemCollection create(String name) {
		try {
			// First, make sure label doesn't already exist...
			for(ItemCollection ic : _content) {
				if(ic instanceof LabelItemCollection) {
					// Names are compared exactly and case-sensitively. An existing label is
					// returned as it is, with no database write and no event.
					if(ic.getName().compareTo(name) == 0) {
						return((LabelItemCollection) ic);
					}
				}
			}
			// Create new entry
			Label l = new Label();
			l.setName(name);
			l.setPath(_root);
			_dm._labelDao.create(l);
			LabelItemCollection lic = new LabelItemCollection(_dm, l);
			lic.addListDataListener(_listener);
			_content.add(lic);
			Collections.sort(_content, _comparator);
			// Sorting may have placed the new entry anywhere, so its index is looked up after the
			// sort.
			int i = _content.indexOf(lic);
			fireIntervalAdded(this, i, i);
			return(lic);
		} catch(SQLite.Exception ex) {
			ex.printStackTrace();
		}
		// Null is returned only when the database write fails.
		return(null);
	}
	
	public void rename(LabelItemCollection lic, String name) {
		try {
			// Update the collection name now
			lic.setName(name);
			// And get it updated in the database.
			Label l = lic.getLabel();
			l.setName(name);
			_dm._labelDao.update(l);
			// Re-sort our content list (by name)
			Collections.sort(_content, _comparator);
			// Notify any listeners.
			fireContentsChanged(this, 0, getSize() - 1);
		} catch(SQLite.Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void remove(LabelItemCollection lic) {
		remove(indexOf(lic));
	}
	
	public void remove(int i) {
		// Sanity checks
		if(i <= 0 || i >= _content.size()) {
			return;
		}
		try {
			// The cast holds because every entry after index 0 is a LabelItemCollection.
			LabelItemCollection lic =
				(LabelItemCollection) _content.remove(i);
			lic.removeListDataListener(_listener);
			_dm.removeListener(lic);
			_dm._labelDao.delete(lic._label);
			fireIntervalRemoved(this, i, i);
		} catch(SQLite.Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public int indexOf(ItemCollection ic) {
		return(_content.indexOf(ic));
	}
	
	public void event(DataEvent ev) {
		// Nothing to do here.
	}
	
	void listDataEvent(ListDataEvent e) {
		// Any change inside one collection is passed on as a change to the whole list.
		fireContentsChanged(this, 0, getSize() - 1);
	}
	
	class ListListener implements ListDataListener {
		
		public void intervalAdded(ListDataEvent e) {
			listDataEvent(e);
		}

		public void intervalRemoved(ListDataEvent e) {
			listDataEvent(e);
		}

		public void contentsChanged(ListDataEvent e) {
			listDataEvent(e);
		}
		
	}
	
	static class LabelComparator implements Comparator<ItemCollection> {
		
		// Everything sorted by object type (ALL first, then labels), then
		// by label name ASC.
		public int compare(ItemCollection ic1, ItemCollection ic2) {
			// The all-items entry sorts ahead of any label whatever its name, which keeps it at
			// index 0.
			if(ic1 instanceof AllItemsCollection) { return(-1); }
			if(ic2 instanceof AllItemsCollection) { return(+1); }
			return(ic1.getName().compareTo(ic2.getName()));
		}
		
	}
	
}
