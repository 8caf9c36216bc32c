package com.cyverix.app.model;

/**
 * A video list of a library: its id in the labels table, its name and the
 * root path of the library it belongs to.
 */
public final class Label implements Idable {
	private long _id;
	private String _name;
	private String _path;

	public Label() {
	}

	public long getId() {
		return _id;
	}

	public void setId(long id) {
		_id = id;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getPath() {
		return _path;
	}

	public void setPath(String path) {
		_path = path;
	}

	@Override
	public String toString() {
		return _name;
	}
}
