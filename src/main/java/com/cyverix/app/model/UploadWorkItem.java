package com.cyverix.app.model;

import com.cyverix.app.Main;
import com.cyverix.app.UserSettings;

/**
 * Models the data associated with uploading an {@link Item} file to the
 * "platform".
 */
public class UploadWorkItem extends WorkItem implements Idable {

    /**
     * Private/Internal unique identifier. Generated and maintained by
     * {@link UploadWorkItemDAO}.
     */
    long _id;

    /** "Platform"/External node id (nid). Generated and maintained by server API. */
    int _nid;

    /**
     * Shareable platform user username. To be associated with the item on
     * upload.
     */
    String _user;

    /**
     * Shareable platform user password. To be associated with the item on
     * upload.
     */
    String _pswd;
    
    /** "Platform" rest URI. */
    final String restUri;

    /**
     * Creates an untracked UploadWorkItem (with internal id of 0).
     *
     * @param item to be shared
     */
    public UploadWorkItem(Item item) {
        this(0, item, item.getPlatformId(), 
            UserSettings.getDecryptedString("cyverix.username", null), 
            UserSettings.getDecryptedString("cyverix.password", null));
    }

    /**
     * Public constructor
     *
     * @param id private/internal id of upload item
     * @param item to be shared
     * @param nid platform id of node which item refers to
     * @param user the shareable platform username to be associated with this
     *            upload item
     * @param pswd the shareable platform password to be associated with this
     *            upload item
     */
    public UploadWorkItem(long id, Item item, int nid, String user, String pswd) {
        super(item, null, null, WorkItem.Op.UPLOAD, 
                item.getSize() + (item.getSize() / 10) /* file + md5 */ );
        _id = id;
        _nid = nid;
        _user = user;
        _pswd = pswd;
        restUri = Main.getRestBaseUri2();
    }

    /** Returns unique internal identifier. */
    public long getId() {
        return _id;
    }

    /** Sets unique internal identifier. */
    public void setId(long id) {
        _id = id;
    }
    
    /** Returns unique external "Platform" node identifier. */
    public long getNid() {
        return _nid;
    }
}
