/*
 * Reads item records and settings from a separate older database, keyed by where each item's file
 * lies on disk. The constructor opens the database and remembers a root folder; fetch rebuilds
 * each row into an immutable Legacy.Item and keeps it only if pathFromItem finds the file. If
 * opening fails, _db stays null and fetch and getProperty return null; close releases the
 * connection.
 */
package com.cyverix.app.model;

import SQLite.Database;
import SQLite.Stmt;

import com.cyverix.util.Debug;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class Legacy {
	
	static class Item {
		public final int platformId;
		public final String folder;
		public final String name;
		public final String title;
		public final String loc;
		public final String locCity;
		public final String locState;
		public final String locZip;
		public final String locCountry;
		public final String description;
		public final String tags;
		public final Date dateModified;
		
		Item(int platformId, String folder, String name, String title, String loc,
				String locCity, String locState, String locZip, String locCountry,
				String description, String tags, Date dateModified) {
			this.platformId = platformId;
			this.folder = folder;
			this.name = name;
			this.title = title;
			this.loc = loc;
			this.locCity = locCity;
			this.locState = locState;
			this.locZip = locZip;
			this.locCountry = locCountry;
			this.description = description;
			this.tags = tags;
			this.dateModified = dateModified;
		}

	}
	
	Legacy(String path, String root) {
		_root = new File(root);
		
		try {
			_db = new Database();
			_db.open(path, 0);
		}
		catch (SQLite.Exception e) {
			e.printStackTrace();
			// A null handle is the signal the query methods check before running.
			_db = null;
		}
	}
	
	/**
	 * Tries the folder under the root first, then as stored; null unless the named file exists in
	 * the folder found.
	 */
	String pathFromItem(Item item) {
		File folder = new File(_root, item.folder);
		if (!folder.exists()) {
			folder = new File(item.folder);
		}
		if (folder.exists()) {
			File f = new File(folder, item.name);
			if (f.exists()) {
				return f.getAbsolutePath();
			}
		}
		return null;
	}
	
	HashMap<String, Item> fetch() {
		if (_db == null) {
			return null;
		}
		try {
			HashMap<String, Item> items = new HashMap<String, Item>();
			String sql = "SELECT item_id,platform_id,folder,name,title,loc,loc_city,loc_state,loc_zip,loc_country," +
					"description,tags,date_modified FROM items;";
			Stmt stmt = _db.prepare(sql);
			try {
				while (stmt.step()) {
					int platform_id = stmt.column_int(1);
					String folder = stmt.column_string(2);
					String name = stmt.column_string(3);
					String title = stmt.column_string(4);
					String loc = stmt.column_string(5);
					String loc_city = stmt.column_string(6);
					String loc_state = stmt.column_string(7);
					String loc_zip = stmt.column_string(8);
					String loc_country = stmt.column_string(9);
					String description = stmt.column_string(10);
					String tags = stmt.column_string(11);
					String dstr = stmt.column_string(12);

					Date dateModified = null;
					try {
						// A missing or unparsable date leaves dateModified null rather than
						// dropping the row.
						dateModified = (dstr != null) ? _df.parse(dstr) : null;
					}
					catch (ParseException e) {
					}

					Item item = new Item(platform_id, folder, name, title, loc, loc_city, loc_state, loc_zip, loc_country, description, tags, dateModified);
					String path = pathFromItem(item);
					if (path != null) {
						// Keys are lowercased absolute paths, so lookups must lowercase too; a
						// later row with the same path replaces an earlier one.
						items.put(path.toLowerCase(), item);
					}
				}
			}
			finally {
				stmt.close();
			}
			return items;
		}
		catch (SQLite.Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	String getProperty(String name) {
		if (_db == null) {
			return null;
		}
		try {
			String sql = "SELECT value FROM settings WHERE name=?;";
			Stmt stmt = _db.prepare(sql);
			try {
				stmt.bind(1, name);
				if (stmt.step()) {
					return stmt.column_string(0);
				}
				return null;
			}
			finally {
				stmt.close();
			}
		}
		catch (SQLite.Exception e) {
			// A query error is traced and reported as a missing property.
			Debug.trace("getProperty(%s) = %s", name, e.getMessage());
			return null;
		}		
	}
	
	void close() {
		// Errors while closing are ignored.
		try {
			if (_db != null) {
				_db.close();
			}
		}
		catch (SQLite.Exception e) {
			
		}
	}

	
	File _root;
	Database _db;	
	/**
	 * Parses date_modified text on a twelve-hour clock with an AM/PM marker.
	 */
	DateFormat _df = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
	
}
