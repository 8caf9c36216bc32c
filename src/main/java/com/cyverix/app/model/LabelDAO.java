/*
 * Reads and writes the labels table, mapping rows to Label objects through the DataModel cache and
 * posting a DataEvent after each write. Every query selects label_id, name and path in that order
 * because populate reads them by index 0, 1 and 2.
 */
package com.cyverix.app.model;

import SQLite.Database;
import SQLite.Stmt;

import java.util.ArrayList;
import java.util.List;

public class LabelDAO {
	private DataModel _dm;
	private Database _db;
	
	LabelDAO(DataModel dm) {
		_dm = dm;
		_db = _dm._db;
	}


	/**
	 * The database-assigned rowid becomes the label's id before it is cached and announced.
	 */
	public void create(Label label) throws SQLite.Exception {
		String sql = "INSERT INTO labels (name, path) VALUES (?, ?);";
		Stmt stmt = _db.prepare(sql);
		
		try {
			stmt.bind(1, label.getName());
			stmt.bind(2, label.getPath());
			stmt.step();	
			label.setId(_db.last_insert_rowid());
			_dm.addToCache(label);
			_dm.postDataChange(label, DataEvent.TYPE_ADD);
		}
		finally {
			stmt.close();
		}
	}

	public Label fetch(long label_id) throws SQLite.Exception {
		String sql = "SELECT label_id,name,path FROM labels WHERE label_id=?;";
		Stmt stmt = _db.prepare(sql);
		
		try {
			stmt.bind(1, label_id);
			if (stmt.step()) {
				return populate(stmt);
			}
			return null;
		}
		finally {
			stmt.close();
		}
	}
	
	/**
	 * Returns the first matching row only, or null when no label has that name.
	 */
	public Label fetch(String name) throws SQLite.Exception {
		String sql = "SELECT label_id,name,path FROM labels WHERE name=?;";
		Stmt stmt = _db.prepare(sql);
		
		try {
			stmt.bind(1, name);
			if (stmt.step()) {
				return populate(stmt);
			}
			return null;
		}
		finally {
			stmt.close();
		}
	}
	
	public List<Label> fetchAll() throws SQLite.Exception {
		// Sorted by name in descending order.
		String sql = "SELECT label_id,name,path FROM labels ORDER BY NAME DESC;";
		Stmt stmt = _db.prepare(sql);
		ArrayList<Label> labels = new ArrayList<Label>();
		
		try {
			while (stmt.step()) {
				Label label = populate(stmt);
				labels.add(label);
			}
			return labels;
		}
		finally {
			stmt.close();
		}
	}	
	
	public List<Label> fetchForItem(Item item) throws SQLite.Exception {
		String sql = "SELECT l.label_id,l.name,l.path from labels l, label_items li WHERE li.item_id=? AND li.label_id=l.label_id;";
		Stmt stmt = _db.prepare(sql);
		ArrayList<Label> labels = new ArrayList<Label>();
		
		try {
			stmt.bind(1, item.getId());
			while (stmt.step()) {
				Label label = populate(stmt);
				labels.add(label);
			}
			return labels;
		}
		finally {
			stmt.close();
		}
	}

	/**
	 * Prefix match on the first path.length() characters, so "/x" also matches "/xy".
	 */
	public List<Label> fetchForPath(String path) throws SQLite.Exception {

		String sql = "SELECT label_id, name, path FROM labels WHERE substr(path, 1, ?) = ?;";
		Stmt stmt = _db.prepare(sql);
		ArrayList<Label> labels = new ArrayList<Label>();

		try {
			stmt.bind(1, path.length());
			stmt.bind(2, path);
			while (stmt.step()) {
				labels.add(populate(stmt));
			}
		}
		finally {
			stmt.close();
		}
		return labels;
	}

	public void update(Label label) throws SQLite.Exception {
		String sql = "UPDATE labels SET name=?, path=? WHERE label_id=?;";
		Stmt stmt = _db.prepare(sql);

		try {
			stmt.bind(1, label.getName());
			stmt.bind(2, label.getPath());
			stmt.bind(3, label.getId());
			stmt.step();
			_dm.postDataChange(label, DataEvent.TYPE_CHANGE);
		}
		finally {
			stmt.close();
		}
	}
	
	
	/**
	 * Deletes the label row, then drops the label from the cache and posts the delete event.
	 */
	public void delete(Label label) throws SQLite.Exception {
		String sql = "DELETE FROM labels WHERE label_id=?";
		Stmt stmt = _db.prepare(sql);

		try {
			stmt.bind(1, label.getId());
			stmt.step();
			_dm.removeFromCache(label);
			_dm.postDataChange(label, DataEvent.TYPE_DELETE);
			
		}
		finally {
			stmt.close();
		}		
		
	}
	
	
	/**
	 * A cached Label for the id is returned unchanged, ignoring the name and path in the row.
	 */
	Label populate(Stmt stmt) throws SQLite.Exception {
		long label_id = stmt.column_long(0);

		Label label = (Label)_dm.getFromCache(Label.class, label_id);
		if (label != null) {
			return label;
		}

		label = new Label();
		label.setId(label_id);
		label.setName(stmt.column_string(1));
		label.setPath(stmt.column_string(2));

		_dm.addToCache(label);
		
		return label;
	}




}
