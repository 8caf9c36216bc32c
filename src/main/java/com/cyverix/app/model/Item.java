/*
 * Represents one media item as a string-keyed map of field values preset by the constructors, so
 * every typed getter finds its key and casts it to the type stored there. Setters go through save,
 * which records the changed key in _changes once the item has a non-zero id; items with id 0 track
 * nothing. The File for the path is cached under kFile, built lazily by getFile and dropped by
 * setPath. The copy constructor copies the keys listed in fields and resets the identity, so the
 * copy counts as new.
 */
package com.cyverix.app.model;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class Item extends HashMap<String, Object> implements Idable, Serializable {
    static final String kId = "item_id";
    static final String kPlatformId = "platform_id";
    static final String kPath = "path";
    static final String kTitle = "title";
    static final String kDescription = "description";
    static final String kTags = "tags";
    static final String kTime = "time";
    static final String kSize = "size";
    static final String kHeight = "height";
    static final String kWidth = "width";
    static final String kIsSaved = "is_saved";
    static final String kDateModified = "date_modified";
    static final String kFileModified = "file_modified";
    static final String kLoc = "loc";
    static final String kLocCity = "loc_city";
    static final String kLocState = "loc_state";
    static final String kLocZip = "loc_zip";
    static final String kLocCountry = "loc_country";
    static final String kIsClip = "is_clip";
    static final String kHasCredits = "has_credits";
    static final String kFile = "file";
    static final String kError = "error";
    static final String blank = "";

    /**
     * Keys changed through save while the id is non-zero; stays null until the first such change.
     */
    HashSet<String> _changes;

    /**
     * Numeric defaults must use the boxed type the getters cast to: kId and kSize hold Long (0L),
     * while kTime, kHeight, kWidth and kPlatformId hold Integer. A mismatch would make the casts
     * in getters such as getId or getSize throw ClassCastException.
     */
    Item() {
        put(kId, 0L);
        put(kPlatformId, -1);
        put(kPath, "");
        put(kTitle, "");
        put(kDescription, "");
        put(kTags, "");
        put(kTime, 0);
        put(kSize, 0L);
        put(kHeight, 0);
        put(kWidth, 0);
        put(kIsSaved, true);
        put(kDateModified, new java.util.Date());
        put(kFileModified, new java.util.Date());
        put(kLoc, "");
        put(kLocCity, "");
        put(kLocState, "");
        put(kLocZip, "");
        put(kLocCountry, "");
        put(kIsClip, false);
        put(kHasCredits, false);
    }

    
    /**
     * Takes the path, size and both dates from the file and caches the file itself under kFile.
     */
    Item(File file) {
        put(kId, 0L);
        put(kPlatformId, -1);
        put(kPath, file.getAbsolutePath());
        // The title drops only the last extension: "clip.mov" gives "clip", "a.b.mov" gives "a.b",
        // and a name with no dot is used whole.
        int di = file.getName().lastIndexOf('.');
        put(kTitle, (di >= 0) ? file.getName().substring(0, di) : file.getName());
        put(kDescription, "");
        put(kTags, "");
        put(kTime, 0);
        put(kSize, file.length());
        put(kHeight, 0);
        put(kWidth, 0);
        put(kIsSaved, true);
        put(kDateModified, new java.util.Date(file.lastModified()));
        put(kFileModified, new java.util.Date(file.lastModified()));
        put(kLoc, "");
        put(kLocCity, "");
        put(kLocState, "");
        put(kLocZip, "");
        put(kLocCountry, "");
        put(kIsClip, false);
        put(kHasCredits, false);
        put(kFile, file);
    }
    
    /**
     * Keys copied by the copy constructor. kFile and kError are not among them, so a copy rebuilds
     * its File from the new path and starts with no error.
     */
    static final String[] fields = {
        kId,
        kPlatformId,
        kPath,
        kTitle,
        kDescription,
        kTags,
        kTime,
        kSize,
        kHeight,
        kWidth,
        kIsSaved,
        kDateModified,
        kFileModified,
        kLoc,
        kLocCity,
        kLocState,
        kLocZip,
        kLocCountry,
        kIsClip,
        kHasCredits
    };

    /**
     * Copies the listed keys, then sets the id to 0 and the platform id to -1. Because the id is 0
     * when setPath runs, save records no change for the new path.
     */
    public Item(Item src, String path) {
        for (String field : fields) {
            put(field, src.get(field));
        }

        // make sure we have good values
        put(kId, 0L);
        put(kPlatformId, -1);
        setPath(path);
    }
    
    public long getId() {
        return (Long)get(kId);
    }
    /**
     * Uses put rather than save, so assigning an id is never recorded in _changes.
     */
    public void setId(long id) {
        put(kId, id);
    }

    public int getPlatformId() {
        return (Integer)get(kPlatformId);
    }
    public void setPlatformId(int id) {
        save(kPlatformId, id);
    }

    public String getPath() {
        return (String)get(kPath);
    }
    /**
     * Null becomes the empty string, and the cached File is removed so getFile builds a new one
     * from this path.
     */
    public void setPath(String s) {
        save(kPath, (s != null) ? s : blank);
        remove(kFile);
    }

    public String getTitle() {
        return (String)get(kTitle);
    }
    public void setTitle(String s) {
        save(kTitle, (s != null) ? s : blank);
    }

    public String getDescription() {
        return (String)get(kDescription);
    }
    public void setDescription(String s) {
        save(kDescription, (s != null) ? s : blank);
    }

    public String getTags() {
        return (String)get(kTags);
    }
    public void setTags(String s) {
        save(kTags, (s != null) ? s : blank);
    }

    public int getTime() {
        return (Integer)get(kTime);
    }
    public void setTime(int n) {
        save(kTime, n);
    }

    public long getSize() {
        return (Long)get(kSize);
    }
    public void setSize(long n) {
        save(kSize, n);
    }

    public int getHeight() {
        return (Integer)get(kHeight);
    }
    public void setHeight(int n) {
        save(kHeight, n);
    }

    public int getWidth() {
        return (Integer)get(kWidth);
    }
    public void setWidth(int n) {
        save(kWidth, n);
    }

    public boolean getIsSaved() {
        return (Boolean)get(kIsSaved);
    }
    public void setIsSaved(boolean b) {
        save(kIsSaved, b);
    }

    public java.util.Date getDateModified() {
        return (java.util.Date)get(kDateModified);
    }
    public void setDateModified(java.util.Date d) {
        save(kDateModified, d);
    }

    public java.util.Date getFileModified() {
        return (java.util.Date)get(kFileModified);
    }
    public void setFileModified(java.util.Date d) {
        save(kFileModified, d);
    }

    public String getLoc() {
        return (String)get(kLoc);
    }
    public void setLoc(String s) {
        save(kLoc, (s != null) ? s : blank);
    }
     public String getLocCity() {
        return (String)get(kLocCity);
    }
    public void setLocCity(String s) {
        save(kLocCity, (s != null) ? s : blank);
    }
    public String getLocState() {
        return (String)get(kLocState);
    }
    public void setLocState(String s) {
        save(kLocState, (s != null) ? s : blank);
    }
    public String getLocZip() {
        return (String)get(kLocZip);
    }
    public void setLocZip(String s) {
        save(kLocZip, (s != null) ? s : blank);
    }
    public String getLocCountry() {
        return (String)get(kLocCountry);
    }
    public void setLocCountry(String s) {
        save(kLocCountry, (s != null) ? s : blank);
    }


    public boolean getIsClip() {
        return (Boolean)get(kIsClip);
    }
    public void setIsClip(boolean b) {
        save(kIsClip, b);
    }

    public boolean getHasCredits() {
        return (Boolean)get(kHasCredits);
    }
    public void setHasCredits(boolean b) {
        save(kHasCredits, b);
    }

    /**
     * Builds a File from the path on first use and caches it under kFile until setPath clears it.
     */
    public File getFile() {
        File file = (File)get(kFile);

        if (file == null) {
            file = new File(getPath());
            put(kFile, file);
        }

        return file;
    }
    
    /**
     * kError has no default and is set with put, so getError returns null until an error is set,
     * and errors are never change-tracked.
     */
    public void setError(String s) {
        put(kError, s);
    }
    
    public String getError() {
        return (String)get(kError);
    }
    
    /**
     * The assertions require a non-null value and an existing entry, so save only replaces keys
     * that the constructors set; with assertions disabled, neither is checked. Changes are
     * recorded only once getId() is non-zero. For example, setTitle on a fresh item with id 0
     * updates the value but leaves _changes untouched.
     */
    void save(String key, Object val) {
        assert val != null;
        assert get(key) != null;

        put(key, val);

        if (getId() != 0) {
            if (_changes == null) {
                _changes = new HashSet<String>();
            }
            _changes.add(key);
        }
    }
}
