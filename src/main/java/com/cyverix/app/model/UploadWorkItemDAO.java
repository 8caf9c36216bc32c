package com.cyverix.app.model;

import SQLite.Database;
import SQLite.Stmt;

import java.util.ArrayList;
import java.util.List;

/**
 * The purpose of this class is to provide a data access mechanism to persist
 * the state of media file uploads pending, queued, and in process on behalf of
 * the uploader's application user. The application logic concerning the
 * relationship of uploader to pending, just queued, or in process uploads is
 * outside of the scope of this class.
 */
public class UploadWorkItemDAO {

    private DataModel _dm;
    private Database _db;
    
    /** Creates a UploadWorkItemDAO */
    UploadWorkItemDAO(DataModel dm) {
        _dm = dm;
        _db = _dm._db;
    }
    
    /**
     * Persists an upload work item and assigns its internal id.
     * 
     * @param wi
     * @throws SQLite.Exception
     */
    public void create(UploadWorkItem wi) throws SQLite.Exception {
        Stmt stmt = _db.prepare(
            "INSERT INTO uploads (item_id,platform_id,username,password) VALUES (?,?,?,?);");
        try {
            stmt.bind(1, wi.src.getId());
            stmt.bind(2, wi._nid);
            stmt.bind(3, wi._user);
            stmt.bind(4, wi._pswd);
            stmt.step();
            wi.setId(_db.last_insert_rowid());
        } finally {
            stmt.close();
        }
    }

    /**
     * Fetches and returns a list of all "pending" upload work items.
     * 
     * @return the upload work item list
     */
    public List<UploadWorkItem> fetchAll() throws SQLite.Exception {
        Stmt stmt = _db.prepare(
            "SELECT upload_id,item_id,platform_id,username,password FROM uploads ORDER BY upload_id ASC;");
        List<UploadWorkItem> l = new ArrayList<UploadWorkItem>();
        try {
            UploadWorkItem wi = null;
            while (stmt.step()) {
                if ((wi = populate(stmt)) != null) l.add(wi);
                else delete(stmt.column_long(0));
            }
        } finally {
            stmt.close();
        }
        return l;
    }
    
    /**
     * Stores the item's current platform id.
     * 
     * @param wi
     * @throws SQLite.Exception
     */
    public void updatePlatformId(UploadWorkItem wi) throws SQLite.Exception {
        Stmt stmt = _db.prepare("UPDATE uploads SET platform_id=? WHERE upload_id=?;");
        try {
            stmt.bind(1, wi._nid);
            stmt.bind(2, wi.getId());
            stmt.step();
        } finally {
            stmt.close();
        }
    }

    /**
     * 
     * @param wi
     * @throws SQLite.Exception
     */
    public void delete(UploadWorkItem wi) throws SQLite.Exception {
        delete(wi.getId());
    }

    /**
     * 
     * @param id
     * @throws SQLite.Exception
     */
    private void delete(long id) throws SQLite.Exception {
        Stmt stmt = _db.prepare("DELETE FROM uploads WHERE upload_id=?;");
        try {
            stmt.bind(1, id);
            stmt.step();
        } finally {
            stmt.close();
        }
    }
    
    /**
     * Builds an upload work item from the current row.
     * 
     * @param stmt
     * @return the work item, or null if its media item no longer exists
     * @throws SQLite.Exception
     */
    private UploadWorkItem populate(Stmt stmt) throws SQLite.Exception {
        Item item = _dm.getItems().fetch(stmt.column_long(1));
        if (item != null)
            return new UploadWorkItem(stmt.column_long(0), item, 
                stmt.column_int(2), stmt.column_string(3), stmt.column_string(4));
        else // ...item must have been deleted since last uploaded activity
            return null; // null means it needs to be purged
    }
}
