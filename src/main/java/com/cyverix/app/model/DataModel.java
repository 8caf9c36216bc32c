package com.cyverix.app.model;

import SQLite.Database;
import SQLite.Stmt;
import SQLite.TableResult;

import com.cyverix.app.Main;
import com.cyverix.app.UserSettings;
import com.cyverix.app.dialogs.LibraryVeryLarge;
import com.cyverix.app.dialogs.MessageBox;
import com.cyverix.app.qtplayer.Thumbnails;
import com.cyverix.util.Debug;

import java.awt.EventQueue;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.WeakHashMap;

import javax.swing.ListModel;

public class DataModel {
	///////////////////////////////////////////////////////////////////////////////////////
	// Static Section
	//

	static //package-private
	final String SCHEMA_VERSION_KEY = "schema-version";
	static //package-private
	final int SCHEMA_VERSION_MIN = 158;
	static //package-private
	final int SCHEMA_VERSION = 159;
	static final int THUMBNAIL_WIDTH = 90;
	static final int THUMBNAIL_HEIGHT = 90;
	static final String[] _validExtensions = new String[] { ".avi", ".mpeg",
			".wmv", ".mov", ".mp4" };
	private static DataModel _the;
	private static boolean _checkLibrarySize = true;

	public static DataModel get() {
		return _the;
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Library
	//
	public String getRoot() {
		synchronized(this) {
			return _root;
		}
	}

	public String getData() {
		return _data;
	}

	private Library _library;
	
	public Library getLibrary() {
		synchronized(this) {
			// Built lazily. If construction fails, the error is logged, null is returned, and the
			// next call tries again.
			if (_library == null) {
				try {
					_library = new Library(this, _root);
				} catch (LibraryFailureException e) {
					Debug.printStackTrace(e);
				}
			}
			return _library;			
		}
	}

	public void setLibrary(String lib)
	throws LibraryFailureException {
		if (!lib.endsWith(File.separator))
			lib += File.separator;
		if (!new File(lib).exists()) {
			throw new LibraryFailureException(
					"The directory " + lib + " does not exist.",
					LibraryFailureException.TYPE_NOT_FOUND);
		}

		if (getStatus().hasActiveItems())
			throw new LibraryFailureException(
					"The library folder cannot be changed while videos are being copied, clipped or shared.",
					LibraryFailureException.TYPE_ACTIVE_ITEMS);

		synchronized(this) {
			// _root is switched before the new Library is built and restored if construction
			// throws. A failed switch therefore keeps the old root and library, and the old
			// library is cleared only after the new one exists.
			String oldRoot = _root;
			_root = lib;
			Library temp = null;
			try {
				temp = new Library(this, lib);
			}
			catch (LibraryFailureException e) {
				_root = oldRoot;
				throw e;
			}
			if (temp != null) {
				if (_library != null) {
					_library.clear();
				}
				_library = temp;
			}
		}

		// Settings, the recent-libraries list and listeners are updated only after a successful
		// switch.
		UserSettings.putString("cyverix.current-library", lib);
		arrangeRecentLibraries(lib);
		postDataChange(_library, DataEvent.TYPE_CHANGE);
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Devices
	//

	private Devices _devices;

	public Devices getDevices() {
		if (_devices == null)
			_devices = new Devices(this);
		return _devices;
	}


	/////////////////////////////////////////////////////////////////////////////////////
	// Status
	//
	private Status _status;

	public Status getStatus() {
		if (_status == null)
			_status = new Status();
		return _status;
	}

	private String _root;
	private String _data;

	// /////////////////////////////////////////////////////////////////////////////////////
	// Database support
	//

	Database _db;// todo: make accessible to other DAOs

	public ItemDAO _itemDao; // todo: make accessible to only model classes
	LabelDAO _labelDao;
	UploadWorkItemDAO _uploadDao;
	Thumbnails _thumbnails;
	
	public Thumbnails getThumbnails() {
		return _thumbnails;
	}

	public ItemDAO getItems() {
		return _itemDao;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////
	// Initialization/constructor
	//
	public static void init(String data, String root) throws SQLite.Exception {
		if (!root.endsWith(File.separator)) {
			root += File.separator;
		}
		_the = new DataModel(data, root);
	}
	
	//todo: allow access to DAO classes
	public String getProperty(String key) throws SQLite.Exception {
		// Settings access is confined to the event dispatch thread. Returns null when the key is
		// absent.
		assert EventQueue.isDispatchThread();
		Stmt st = _db.prepare("SELECT value FROM settings WHERE name=?;");
		try {
			st.bind(1, key);
			return st.step() ? st.column_string(0) : null;
		}
		finally {
			st.close();
		}
	}

	public int getIntProperty(String key, int defaultValue) throws SQLite.Exception {
		try {
			// Integer.parseInt throws NumberFormatException on null, so a missing key also yields
			// defaultValue.
			return Integer.parseInt(getProperty(key));
		}
		catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	public void putProperty(String key, String value) throws SQLite.Exception {
		assert EventQueue.isDispatchThread();
		// A null value deletes the setting rather than storing NULL.
		if (value == null) {
			Stmt st = _db.prepare("DELETE FROM settings WHERE name=?;");
			try {
				st.bind(1, key);
				st.step();
			}
			finally {
				st.close();
			}
		}
		else {
			// The replace relies on the unique index settings_name_key on name.
			Stmt st = _db.prepare("INSERT OR REPLACE INTO settings (name, value) VALUES (?,?);");
			try {
				st.bind(1, key);
				st.bind(2, value);
				st.step();
			}
			finally {
				st.close();
			}
		}
	}

	public void putIntProperty(String key, int value) throws SQLite.Exception {
		putProperty(key, Integer.toString(value));
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// File scanning
	

	public static boolean endsWithValidExtension(String path) {
		// The extension match ignores case, so ".MOV" is accepted.
		path = path.toLowerCase();
		for (String ext : _validExtensions) {
			if (path.endsWith(ext))
				return true;
		}
		return false;
	}

	public static boolean isDataFile(File fp) {
		return !fp.isHidden() && fp.isFile()
				&& endsWithValidExtension(fp.getAbsolutePath());
	}

	public static boolean isDataFolder(File fp) {
		return !fp.isHidden() && fp.isDirectory();
	}
    
	static String cleanupFilename(String filename) {
		// Each listed character is replaced with '_'; all other characters, including spaces, are
		// kept.
		for (char badChar : "`'\"/\\%$*&?<>:".toCharArray()) {
			filename = filename.replace(badChar, '_');
		}
		return filename;
	}

	public String getSuggestedLibraryPath(Item suggestor, String suggestion, int seqStart, int[] seqPtr) {
		String oldname = suggestor.getFile().getName();
		String ext;
		String name;
		int di = oldname.lastIndexOf('.');
		// di > 0 means a name that only begins with a dot, such as ".mov", is treated as having no
		// extension.
		if (di > 0) {
			ext = oldname.substring(di);
			name = oldname.substring(0, di);
		} else {
			ext = "";
			name = oldname;
		}
		if (suggestion != null && suggestion.length() > 0) {
			name = cleanupFilename(suggestion);
		}
		String suggest = name + ext;
		File dest = new File(_root, suggest);
		// seqPtr is in/out: numbering starts after seqPtr[0], and it ends holding the number used.
		// For example, with seqPtr[0] = 1 and "Trip.mov" taken, "Trip - 2.mov" is tried next. A
		// positive seqStart forces numbering even when the plain name is free.
		if (seqStart > 0 || dest.exists()) {
			int seq = seqPtr[0] + 1;
			do {
				seqPtr[0] = seq;
				suggest = String.format("%s - %d%s", name, seq++, ext);
				dest = new File(_root, suggest);
			} while (dest.exists());
		}

		return dest.getAbsolutePath();
	}

	public String getSuggestedClipPath(Item suggestor, String suggestion, int[] seqPtr) {
		String oldname = suggestor.getFile().getName();
		String ext;
		int di = oldname.lastIndexOf('.');
		if (di > 0) {
			ext = oldname.substring(di);
		} else {
			ext = "";
		}
		String name = cleanupFilename(suggestion);
		int seq = 0;
		String suggest;
		File dest;
		do {
			// The candidates run "name", "name clip", "name clip 2", and so on. seqPtr[0] receives
			// the sequence number of the chosen name. suggestion must not be null.
			seqPtr[0] = seq;
			if (seq == 0) {
				suggest = name;
			} else if (seq == 1) {
				suggest = name + " clip";
			} else {
				suggest = name + " clip " + seq;
			}
			++seq;
			dest = new File(_root, suggest + ext);
		} while (dest.exists());
		return dest.getAbsolutePath();
	}

	public void adjustFilename(Item item) {
		int[] seqPtr = new int[1];
		// Starting at 1 makes the first numbered candidate " - 2".
		seqPtr[0] = 1;
		String suggest = getSuggestedLibraryPath(item, item.getTitle(), 0,
				seqPtr);
		File dest = new File(suggest);
		// The path and the database row change only when the rename succeeds; otherwise the item
		// is left as it was.
		if (item.getFile().renameTo(dest)) {
			item.setPath(suggest);
			try {
				_itemDao.update(item);
			} catch (SQLite.Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static List<String> scanFS(File root) throws LibraryFailureException {// todo:
																		// can
																		// re-introduce
																		// ProgressMonitor,
																		// if we
																		// host
																		// this
																		// op on
																		// a
																		// worker
																		// thread.

		_checkLibrarySize = (UserSettings.getBoolean(
				"cyverix.warn-large-library", true)) && !(Main.getDefaultContentDir()).equals(root);

		return scanFolder(root, new ArrayList<String>(), 0);
	}

	//returns as eventual value of recurse -> scanFS
	static //package-private
	ArrayList<String> scanFolder(File folder, ArrayList<String> fileStore,
			int triggerFileCount) throws LibraryFailureException {
		final int fileCountLimit = 500;
		String[] filenames = folder.list();
		if (filenames == null) // a folder that cannot be read is skipped
			return fileStore;
		for (String filename : filenames) {
			// Every entry is counted, including hidden and non-video ones, before it is filtered.
			++triggerFileCount;
			if (triggerFileCount > fileCountLimit && _checkLibrarySize) {
				boolean proceed;
				// The dialog offers the default library as an option only when no library has been
				// loaded yet.
				if (_the._library != null)
					proceed = LibraryVeryLarge.showContinueCancel("Library Selection Warning", "This folder contains more than " + fileCountLimit +
							" files. Continue loading?");
				else
					proceed = LibraryVeryLarge.showContinueUseDefault("Library Selection Warning", "This folder contains more than " + fileCountLimit +
							" files. Continue loading or use default library location?");
				if (!proceed)
					throw new LibraryFailureException("This folder contains more than " + fileCountLimit +
							" files.", LibraryFailureException.TYPE_VERY_LARGE);
				// Once the user agrees to continue, no further prompt appears for the rest of this
				// scan. Declining throws instead, which aborts the whole scan.
				_checkLibrarySize = false;
			}
			File child = new File(folder, filename);
			if (isDataFile(child)) {
				fileStore.add(child.getAbsolutePath());
			} else if (isDataFolder(child)) {
				// The count is passed by value, so entries counted inside a subfolder are not
				// carried back to the parent after the call returns.
				fileStore = scanFolder(child, fileStore, triggerFileCount);
			}
		}
		return fileStore;
	}

	private boolean isValidVersion()
	throws SQLite.Exception {
		return getIntProperty(SCHEMA_VERSION_KEY, Integer.MAX_VALUE) != Integer.MAX_VALUE;
	}

	private boolean isInitialized()
	throws SQLite.Exception {
		TableResult tr = _db
				.get_table("SELECT count(*) FROM sqlite_master WHERE type IN('table') AND name NOT LIKE 'sqlite_%';");
		// Counts user tables only; SQLite's own sqlite_ tables are excluded.
		return tr.nrows <= 0 ? false : Integer
				.parseInt(((String[]) tr.rows.get(0))[0]) > 0;
	}

	private void initialize() throws SQLite.Exception {
		_db.exec(
				"create table items ("
						+ "item_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "platform_id INTEGER DEFAULT -1,"
						+ "path TEXT NOT NULL,"
						+ "title TEXT NOT NULL DEFAULT '',"
						+ "description TEXT NOT NULL DEFAULT '',"
						+ "tags TEXT NOT NULL DEFAULT '',"
						+ "time TEXT,"
						+ "size INTEGER," //current file size -- store last imported size in settings?
						+ "is_saved TEXT,"
						+ "date_modified TIMESTAMP,"
						+ "file_modified TIMESTAMP,"
						+ "loc TEXT NOT NULL DEFAULT '',"
						+ "loc_city TEXT NOT NULL DEFAULT '',"
						+ "loc_state TEXT NOT NULL DEFAULT '',"
						+ "loc_zip TEXT NOT NULL DEFAULT '',"
						+ "loc_country TEXT NOT NULL DEFAULT '',"
						+ "is_clip INTEGER,"
						+ "has_credits INTEGER"
						+ ");", null);
		_db.exec("CREATE UNIQUE INDEX items_path_key ON items (path);", null);
		_db.exec("create table labels ("
						+ "label_id INTEGER PRIMARY KEY,"
						+ "name TEXT NOT NULL"
						+ ");", null);
		_db.exec("CREATE UNIQUE INDEX labels_name_key ON labels (name);", null);
		_db.exec("create table label_items ("
						+ "label_id INTEGER NOT NULL," 
						+ "item_id INTEGER NOT NULL"
						+ ");", null);
		_db.exec(
				"CREATE INDEX label_items_key ON label_items (label_id);", null);
		_db.exec(
				"CREATE TRIGGER items_cleanup AFTER DELETE ON items\n"
						+ "FOR EACH ROW\n"
						+ "BEGIN\n"
						+ "DELETE FROM label_items WHERE item_id=old.item_id;\n"
						+ "END;", null);
		_db.exec(
				"CREATE TRIGGER labels_cleanup AFTER DELETE ON labels\n"
						+ "FOR EACH ROW\n"
						+ "BEGIN\n"
						+ "DELETE FROM label_items WHERE label_id=old.label_id;\n"
						+ "END;", null);		
		_db.exec("CREATE TABLE settings ("
				+ "name TEXT NOT NULL," + "value TEXT"
				+ ");", null);		
		_db.exec("CREATE UNIQUE INDEX settings_name_key ON settings (name);", null);
		Debug.trace("Table created.");
		//put all subsequent schema changes in methods labeled upgradeXxx.
		//add every one of those methods here, with whatever preconditions,
		//then add to upgrade() as a case with target expected version - 1.
		upgradeTo156();
		upgradeTo157();
		upgradeTo158();
		upgradeTo159();
		Debug.trace("Table complete, adding version.");
		putIntProperty(SCHEMA_VERSION_KEY, SCHEMA_VERSION);
		Debug.trace("Version added.  Table complete.");
	}
	
	private void upgradeTo156()
	throws SQLite.Exception {
		Debug.trace("Updating to 156.");
		_db.exec(
				"create table uploads ("
						+ "upload_id INTEGER PRIMARY KEY,"//only default uploads exist, must always have id
						+ "item_id INTEGER NOT NULL,"//must always have existing item
						+ "platform_id INTEGER DEFAULT -1,"//platform_id
						+ "username TEXT DEFAULT '',"//platform username
						+ "password TEXT DEFAULT ''"//platform password
						+ ");", null);
		Debug.trace("Updating to 156 complete");
	}
	
	private void upgradeTo157()
	throws SQLite.Exception {
		Debug.trace("Updating to 157");
		_db.exec(
				"ALTER TABLE items "
						+ "ADD COLUMN height INTEGER;", null);
		Debug.trace("Updating to 157 part 1 complete");
		_db.exec(
				"ALTER TABLE items "
						+ "ADD COLUMN width INTEGER;", null);
		Debug.trace("Updating to 157 complete");
	}

	private void upgradeTo158()
	throws SQLite.Exception {
		Debug.trace("Updating to 158");
		Debug.trace("Path = '%s'", _root);
		// The root is spliced into SQL string literals, so single quotes are doubled. _root always
		// ends with a separator, so a stored "a.mov" under "/lib/" becomes "/lib/a.mov".
		String root = _root.replace("'", "''");
		String sql = String.format("UPDATE items SET path = '%s'||path WHERE path IS NOT NULL", root);
		_db.exec(sql, null);
		Debug.trace("Updating to 158 part 1 complete");
		sql = String.format("ALTER TABLE labels "
				+ "ADD COLUMN path TEXT NOT NULL DEFAULT '%s'", root);
		_db.exec(sql, null);
		Debug.trace("Updating to 158 complete");
	}

	private void upgradeTo159()
	throws SQLite.Exception {
		String username = getProperty("cyverix.username");
		String password = getProperty("cyverix.password");
		final String usernameEnc = UserSettings.encryptString(username);
		final String passwordEnc = UserSettings.encryptString(password);
		putProperty("cyverix.username", usernameEnc);
		putProperty("cyverix.password", passwordEnc);
	}
	
	private boolean isCompatible()
	throws SQLite.Exception {
		// A stored version above SCHEMA_VERSION means the schema is newer than this code. A
		// missing version reads as Integer.MAX_VALUE, so it also counts as incompatible.
		return SCHEMA_VERSION >= getIntProperty(SCHEMA_VERSION_KEY, Integer.MAX_VALUE);
	}
	
	private void upgrade()
	throws SQLite.Exception {
		int version;
		// Each pass reads the stored version again and applies exactly one step, then writes
		// version + 1. For example, a stored 156 runs upgradeTo157, upgradeTo158 and upgradeTo159
		// and stops at 159. A missing or non-numeric version reads as Integer.MAX_VALUE and skips
		// the loop. Any other version below 159, not 155 to 158, throws.
		while ((version = getIntProperty(SCHEMA_VERSION_KEY, Integer.MAX_VALUE)) < SCHEMA_VERSION) {
			switch (version) {
			case 155: //todo: make sure upgrade routines don't modify files
				upgradeTo156();			break;
			case 156:
				upgradeTo157();			break;
			case 157:
				upgradeTo158();			break;
			case 158:
				upgradeTo159();			break;
			
			default:
				throw new SQLite.Exception("Unexpected schema version " + version);
			}
			putIntProperty(SCHEMA_VERSION_KEY, version + 1);
		}
	}

	private DataModel(String data, String root) throws SQLite.Exception {
		_data = data;
		_root = root;

		File check = new File(_data);
		// mkdir creates only the last level of the data folder, whereas mkdirs creates the whole
		// library path.
		check.mkdir();

		check = new File(_root);
		check.mkdirs();

		try {
			Debug.trace("SQLite DB version:" + Database.version());
			File dbpath = new File(_data, "metadata.db");
			boolean dbExisted = dbpath.exists();
			_db = new Database();
			_db.open(dbpath.getAbsolutePath(), 0);
			// A brand-new file, or one whose settings hold a numeric schema version, is kept. Any
			// other existing file is deleted and reopened empty, so isInitialized then builds the
			// full schema.
			if (!dbExisted || isValidVersion()) {
				;
			}
			else {
				// existing database without a schema version: recreate it
				_db.close();
				dbpath.delete();
				dbpath = new File(_data, "metadata.db");
				_db = new Database();
				_db.open(dbpath.getAbsolutePath(), 0);
			}
			// initialize() writes SCHEMA_VERSION itself, so the upgrade() call below finds nothing
			// to do on a fresh database.
			if (!isInitialized()) {
				initialize();
			}
			_db.exec("PRAGMA synchronous = OFF;", null);
			upgrade();
			if (!isCompatible()) {
				MessageBox.showInfo(Main.APPLICATION, "You have launched an outdated version of CyveRix Desktop. Please install latest version from http://www.camapp.example ");
				System.exit(-1);
			}
		}
		catch (SQLite.Exception ex) {
			if (_db != null) {
				try {
					_db.close();
				}
				catch (SQLite.Exception ignore) {
				}
				finally {
					_db = null;
				}
			}
			throw ex;
		}

		// These are created only after the database opened and upgraded without an exception.
		_thumbnails = new Thumbnails(this, _data);
		_itemDao = new ItemDAO(this);
		_labelDao = new LabelDAO(this);
		_uploadDao = new UploadWorkItemDAO(this);
		
		// Registration must precede any addToCache or getFromCache call for these classes.
		registerIdable(Item.class);
		registerIdable(Label.class);
	}

	///////////////////////////////////////////////////////////////////////////////////////
	// Events
	//

	HashSet<DataEventListener> _listeners = new HashSet<DataEventListener>();

	public void addListener(DataEventListener l) {
		_listeners.add(l);
	}

	public void removeListener(DataEventListener l) {
		_listeners.remove(l);
	}

	public void fireDataEvent(Object source, int type, Object param) {
		DataEvent e = new DataEvent(source, type, param);
		// Listeners are copied first, so a listener may add or remove listeners while the event is
		// being dispatched.
		DataEventListener a[] = _listeners.toArray(new DataEventListener[_listeners.size()]);
		for (DataEventListener listener : a) {
			listener.event(e);
		}
	}

	public void postDataChange(final Object source, final int type) {
		postDataChange(source, type, null);
	}

	public void postDataChange(final Object source, final int type, final Object param) {
		// Always delivered later on the event dispatch thread, even when called from it.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				fireDataEvent(source, type, param);
			}
		});
	}

	/////////////////////////////////////////////////////////////////////////////////////////
	// Item Cache -- need to reflect all REPLACES. Otherwise lots of bad stuff
	// will happen
	//

	HashMap<Class, HashMap<Long, WeakReference<Idable>>> _cache = new HashMap<Class, HashMap<Long, WeakReference<Idable>>>();

	void registerIdable(Class c) {
		_cache.put(c, new HashMap<Long, WeakReference<Idable>>());
	}

	void addToCache(Idable i) {
		assert EventQueue.isDispatchThread();
		Class c = i.getClass();
		assert _cache.containsKey(c);
		// Each id may be cached only once per class. The class must have been registered through
		// registerIdable first.
		assert !_cache.get(c).keySet().contains(i.getId());

		_cache.get(c).put(i.getId(), new WeakReference<Idable>(i));
	}

	void removeFromCache(Idable i) {
		assert EventQueue.isDispatchThread();
		Class c = i.getClass();
		assert _cache.containsKey(c);

		_cache.get(c).remove(i.getId());
		
		if (i instanceof Item) {
			// An Item's thumbnail is evicted together with the item.
			_thumbnails.removeFromCache((Item) i);
		}
	}

	Idable getFromCache(Class c, long id) {
		assert EventQueue.isDispatchThread();
		assert _cache.containsKey(c);

		WeakReference<Idable> wr = _cache.get(c).get(id);
		if (wr != null) {
			if (wr.get() != null)
				return wr.get();

			// referent has been collected -- remove from cache
			_cache.get(c).remove(id);
		}

		return null;
	}

	// /////////////////////////////////////////////////////////
	// SelectFolder support item model for ListModel presentation
	//

	WeakHashMap<Long, Idable> _wh;
	ListModel _selectedFolder;
	HashSet<SelectedFolderListener> _listenersSFL = new HashSet<SelectedFolderListener>();

	public ListModel getSelectedFolder() {
		return _selectedFolder;
	}

	public void setSelectedFolder(ListModel lmdl) {
		if (lmdl == _selectedFolder)
			return;
		ListModel lmdlOld = _selectedFolder;
		_selectedFolder = lmdl;
		fireSelectedFolderChange(lmdlOld, _selectedFolder);
	}

	void fireSelectedFolderChange(ListModel lmdlOld, ListModel lmdlNew) {
		Debug.trace("selected folder change: " + lmdlNew);
		SelectedFolderListener a[] = _listenersSFL.toArray(new SelectedFolderListener[_listenersSFL.size()]);
		for (SelectedFolderListener l : a) {
			l.selectedFolderChange(lmdlOld, lmdlNew);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////
	// SelectFolderListener
	//
	public void addSelectedFolderListener(SelectedFolderListener listener) {
		_listenersSFL.add(listener);
	}

	public void removeSelectedFolderListener(SelectedFolderListener listener) {
		_listenersSFL.remove(listener);
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Recent libraries
	//
	private void arrangeRecentLibraries(String lib) {
		List<String> ss = UserSettings.getStringList("cyverix.library-dirs", null);
		boolean changed = false;
		if (ss == null) {
			ss = new ArrayList<String>();
			ss.add(lib);
			changed = true;
		} else { // move to top
			// A library that is already first, or that is the default content folder, leaves the
			// list untouched.
			if (!ss.get(0).equals(lib) && !(Main.getDefaultContentDir().getAbsolutePath() + File.separator).equals(lib)) {
				if (ss.contains(lib))
					ss.remove(lib);

				// The same folder stored without its trailing separator is also removed, to avoid
				// a duplicate entry.
				if (lib.endsWith(File.separator)) {
					String l2 = lib.substring(0, lib.length() - 1);
					if (ss.contains(l2))
						ss.remove(l2);
				}
				// The list holds at most four entries: with four present, the fourth is dropped
				// before lib is inserted at the front.
				if (ss.size() >= 4) {
					ss.remove(3);
				}
				ss.add(0, lib);
				changed = true;
			}
		}
		if (changed) {
			UserSettings.putStringList("cyverix.library-dirs", ss);
			postDataChange(ss, DataEvent.TYPE_CHANGE);
		}
	}
}
