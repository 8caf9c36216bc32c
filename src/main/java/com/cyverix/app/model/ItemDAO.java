/*
 * Maps rows of the items table to Item objects and back, and manages the label_items links between
 * labels and items. Column lists come from Item.fields, and populate picks each column's reader
 * from the Java type of the matching value in a fresh Item, so column order must follow that
 * array. Loaded and created items go through the DataModel cache so a row yields one object, and
 * writes post a DataEvent after their statement runs.
 */
package com.cyverix.app.model;

import SQLite.Database;
import SQLite.Stmt;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class ItemDAO {
	DataModel _dm;
	Database _db;
	
	ItemDAO(DataModel dm) {
		_dm = dm;
		_db = _dm._db;
	}
	

	/**
	 * Delegates to bind_object; the field name does not change how the value is bound.
	 */
	void bind_field(Stmt stmt, int position, String field, Object value) throws SQLite.Exception {
		bind_object(stmt, position, value);
	}
	
	/**
	 * Chooses the bind by runtime type: dates are stored as text in the df pattern and booleans as
	 * integers, so true binds 1.
	 */
	void bind_object(Stmt stmt, int position, Object value) throws SQLite.Exception {
		if (value instanceof String) {
			stmt.bind(position, (String)value);
		}
		else if (value instanceof Integer) {
			stmt.bind(position, (Integer)value);
		}
		else if (value instanceof Long) {
			stmt.bind(position, (Long)value);
		}
		else if (value instanceof Date) {
			stmt.bind(position, df.format((Date)value));
		}
		else if (value instanceof Boolean) {
			stmt.bind(position, ((Boolean)value) ? 1 : 0);
		}
		else {
			assert false : "unexpected object type or value " + value;
		}

	}	
	
	/**
	 * type is a sample value whose class picks the reader, so an Integer sample reads column_int.
	 * A date that fails to parse comes back as the current time, and a Boolean is true only when
	 * the column holds exactly 1, so 2 reads as false.
	 */
	Object get_object(Stmt stmt, int col, Object type) throws SQLite.Exception {
		if (type instanceof String) {
			return stmt.column_string(col);
		}
		else if (type instanceof Integer) {
			return stmt.column_int(col);
		}
		else if (type instanceof Long) {
			return stmt.column_long(col);
		}
		else if (type instanceof Date) {
			try {
				return df.parse(stmt.column_string(col));
			}
			catch (ParseException e) {
				return new Date();
			}
		}
		else if (type instanceof Boolean) {
			return stmt.column_int(col) == 1;
		}
		else {
			assert(false) : "Unknown column type: " + type.getClass().getName();
		}
		return null;
	}


	/**
	 * Joins Item.fields with commas, prefixing each name; fields a and b with prefix "i." give
	 * "i.a,i.b".
	 */
	static String format_fields(String prefix) {
		StringBuilder flds = new StringBuilder();
		for (int i = 0; i < Item.fields.length; ++i) {
			String field = Item.fields[i];
			if (flds.length() > 0) {
				flds.append(',');
			}
			flds.append(prefix).append(field);
		}		
		return	flds.toString();
	}
	
	/**
	 * Expects columns in Item.fields order with the id in column 0; a cached Item for that id is
	 * returned without re-reading the row.
	 */
	Item populate(Stmt stmt) throws SQLite.Exception {
		long item_id = stmt.column_long(0);

		Item item = (Item)_dm.getFromCache(Item.class, item_id);
		if (item != null) {
			return item;
		}
		
		item = new Item();

		int column_count = stmt.column_count();
		assert(column_count == Item.fields.length);
		for (int i = 0; i < column_count; ++i) {
			String field = Item.fields[i];
			// Each field's current value is the type sample for get_object, so a new Item needs a
			// non-null default for every field.
			assert item.get(field) != null;
			// The id is skipped here and set through setId once the other fields are saved.
			if (field.equals("item_id")) {
				continue;
			}
			item.save(field, get_object(stmt, i, item.get(field)));
		}
		
		item.setId(item_id);
		_dm.addToCache(item);
		
		return item;
	}
	
	
	public int countLabelItems(Label label) throws SQLite.Exception {
		String sql = "SELECT count(*) FROM label_items WHERE label_id=?";
		Stmt stmt = _db.prepare(sql);
		
		try {
			stmt.bind(1, label.getId());
			if (!stmt.step()) {
				return 0;
			}
			return stmt.column_int(0);
		}
		finally {
			stmt.close();
		}	
	}
	
	public List<Item> fetchAllItems() throws SQLite.Exception {
		String sql = String.format("SELECT %s from items", format_fields(""));
		Stmt stmt = _db.prepare(sql);
		ArrayList<Item> itemList = new ArrayList<Item>();
		
		try {
			while (stmt.step()) {
				Item item = populate(stmt);
				itemList.add(item);
			}			
		}
		finally {
			stmt.close();
		}
		return itemList;
	}	

	public List<Item> fetchLabelItems(Label label) throws SQLite.Exception {
		String sql = String.format("SELECT %s from items i, label_items li WHERE li.label_id=? AND li.item_id=i.item_id;", format_fields("i."));
		Stmt stmt = _db.prepare(sql);
		ArrayList<Item> itemList = new ArrayList<Item>();
		
		try {
			stmt.bind(1, label.getId());
			while (stmt.step()) {
				Item item = populate(stmt);
				itemList.add(item);
			}			
		}
		finally {
			stmt.close();
		}
		return itemList;
	}	

	public List<Item> fetchForPath(String path) throws SQLite.Exception {
		// Prefix match on the first path.length() characters, so "/a" matches "/a/b.jpg" and also
		// "/ab.jpg".
		String sql = String.format("SELECT %s FROM items WHERE substr(path, 1, ?) = ?;", format_fields(""));
		Stmt stmt = _db.prepare(sql);
		ArrayList<Item> itemList = new ArrayList<Item>();

		try {
			stmt.bind(1, path.length());
			stmt.bind(2, path);
			while (stmt.step()) {
				Item item = populate(stmt);
				itemList.add(item);
			}			
		}
		finally {
			stmt.close();
		}
		return itemList;
	}	

	public void create(Item item) throws SQLite.Exception {
		StringBuilder flds = new StringBuilder();
		StringBuilder vals = new StringBuilder();
		// Leaves out item_id, which the database assigns; fields item_id, x, y give "x,y" and
		// "?,?".
		for (String field : Item.fields) {
			if (field.equals("item_id")) {
				continue;
			}
			if (flds.length() > 0) {
				flds.append(',');
				vals.append(',');
			}
			flds.append(field);
			vals.append('?');
		}
		
		String sql = String.format("INSERT INTO items (%s) VALUES (%s);", flds.toString(), vals.toString());
		Stmt stmt = _db.prepare(sql);
		
		try {
			int i = 0;
			// Skips item_id the same way as above, so x binds at position 1 and y at 2.
			for (String field : Item.fields) {
				if (field.equals("item_id")) {
					continue;
				}
				bind_field(stmt, ++i, field, item.get(field));
			}
			stmt.step();	
			// The new rowid becomes the item's id before it is cached and announced.
			item.setId(_db.last_insert_rowid());
			_dm.addToCache(item);
			_dm.postDataChange(item, DataEvent.TYPE_ADD);
		}
		finally {
			stmt.close();
		}
	}


	public Item fetch(long item_id) throws SQLite.Exception {
		String sql = String.format("SELECT %s FROM items WHERE item_id=?;", format_fields(""));
		Stmt stmt = _db.prepare(sql);

		try {
			stmt.bind(1, item_id);
			if (stmt.step()) {
				return populate(stmt);
			}
			return null;
		}
		finally {
			stmt.close();
		}		
		
	}

	public void update(Item item) throws SQLite.Exception {
		HashSet<String> changes = item._changes;
		
		// With no recorded changes no statement runs and no event is posted.
		if (changes == null || changes.size() == 0) {
			return;
		}

		assert !changes.contains("item_id");
		
		StringBuilder flds = new StringBuilder();
		// Only changed fields are written; the same unmodified set is iterated again below, so
		// placeholder and bind order agree.
		for (String field : changes) {
			if (flds.length() > 0) {
				flds.append(",");
			}
			flds.append(field).append("=?");
		}

		String sql = String.format("UPDATE items SET %s WHERE item_id=?;", flds.toString());
		
		Stmt stmt = _db.prepare(sql);
		try {
			int i = 1;
			for (String field : changes) {
				bind_field(stmt, i++, field, item.get(field));
			}
			// The id takes the slot after the changed fields: with two changes it binds at
			// position 3.
			stmt.bind(i, item.getId());
			stmt.step();
			item._changes = null;
			_dm.postDataChange(item, DataEvent.TYPE_CHANGE);		
		}
		finally {
			stmt.close();
		}
	}	
	

	public void delete(Item item) throws SQLite.Exception {
		String sql = "DELETE FROM items WHERE item_id=?";
		Stmt stmt = _db.prepare(sql);

		try {
			stmt.bind(1, item.getId());
			stmt.step();
			item.setId(0);
			_dm.removeFromCache(item);
			_dm.postDataChange(item, DataEvent.TYPE_DELETE);
		}
		finally {
			stmt.close();
		}		
		
	}
	
	public void addItemToLabel(Label label, Item item) throws SQLite.Exception {
		String sql = "INSERT INTO label_items (label_id,item_id) VALUES (?,?);";
		Stmt stmt = _db.prepare(sql);
		
		try {
			stmt.bind(1, label.getId());
			stmt.bind(2, item.getId());
			stmt.step();
			// The payload tells listeners which item joined the label.
			_dm.postDataChange(label, DataEvent.TYPE_CHANGE, new AddItemToLabel(item));
		}
		finally {
			stmt.close();
		}
	}

	public void removeItemFromLabel(Label label, Item item) throws SQLite.Exception {
		String sql = "DELETE FROM label_items WHERE label_id=? AND item_id=?;";
		Stmt stmt = _db.prepare(sql);
		
		try {
			stmt.bind(1, label.getId());
			stmt.bind(2, item.getId());
			stmt.step();
			// Two events: the label change names the item that left, then the item itself is
			// reported changed.
			_dm.postDataChange(label, DataEvent.TYPE_CHANGE, new RemoveItemFromLabel(item));
			_dm.postDataChange(item, DataEvent.TYPE_CHANGE);
		}
		finally {
			stmt.close();
		}
	}

	/**
	 * Event payload naming an item added to a label.
	 */
	static class AddItemToLabel {
		public final Item item;
		
		AddItemToLabel(Item item) {
			this.item = item;
		}
		
	}
	
	/**
	 * Event payload naming an item removed from a label.
	 */
	static class RemoveItemFromLabel {
		public final Item item;
		
		RemoveItemFromLabel(Item item) {
			this.item = item;
		}
	}
	
	/**
	 * Pattern matches Date.toString output and is used both to write and to read Date columns.
	 */
	DateFormat	df 	= new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");


}
