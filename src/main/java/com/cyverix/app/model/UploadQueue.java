package com.cyverix.app.model;

import com.caucho.hessian.client.HessianProxyFactory;
import com.migcomponents.migbase64.Base64;
import com.cyverix.apiv2.Apiv2Exception;
import com.cyverix.apiv2.CyverixEngine;
import com.cyverix.app.Lookup;
import com.cyverix.app.TopFrame;
import com.cyverix.app.UserSettings;
import com.cyverix.app.dialogs.MessageBox;
import com.cyverix.app.dialogs.SignIn;
import com.cyverix.util.Debug;
import com.cyverix.util.Platform;

import java.awt.EventQueue;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Background queue that uploads media items to the platform in chunks.
 */
public class UploadQueue extends BackgroundQueue {

    /**
     * One MiB (1,048,576 bytes) per chunk. Every chunk is at most this size, so the later casts of
     * chunksize to int cannot overflow. A 2.5 MiB file is sent as 1 MiB, 1 MiB and 524,288 bytes.
     */
    static final int CHUNKSIZE = 1 * 1024 * 1024;

    UploadQueue() {
        super("Sharing");
        // re-schedule any uploads persisted from a previous run
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    UploadWorkItemDAO dao = DataModel.get()._uploadDao;
                    // Each persisted row is deleted before add() because add() creates the row
                    // again. Skipping the delete would leave two rows for the same item.
                    for (UploadWorkItem wi : dao.fetchAll()) {
                        dao.delete(wi);
                        add(wi);
                    }
                } catch (SQLite.Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Add a work item to the queue.
     */
    @Override
    public void add(WorkItem wi) {
        assert (wi instanceof UploadWorkItem);
        // The item is queued even if persisting it fails; the failure is only printed.
        super.add(wi);
        
        try {
            DataModel.get()._uploadDao.create((UploadWorkItem) wi);
        } catch (SQLite.Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the persisted upload list in sync with the item's status.
     * 
     * @param wi the changed work item
     */
    @Override
    void notifyChange(WorkItem wi) {
        super.notifyChange(wi);
        if (wi instanceof UploadWorkItem) {
            WorkItem.Status st = wi.getStatus();
            // Terminal statuses drop the persisted row, so a restart does not resume these items.
            if (st == WorkItem.Status.DONE || st == WorkItem.Status.CANCELLED ||
                st == WorkItem.Status.ERROR || st == WorkItem.Status.BAD_LOCATION_DONE) {
                try {
                    DataModel.get()._uploadDao.delete((UploadWorkItem) wi);
                } catch (SQLite.Exception e) {
                    e.printStackTrace();
                }
            } else if (st == WorkItem.Status.QUEUED) {
                // A return to QUEUED from a terminal status is a retry. Its row was deleted on
                // reaching that status, so it is created again here. A first queuing goes through
                // add() instead.
                st = wi.getPreviousStatus();
                if (st == WorkItem.Status.CANCELLED || st == WorkItem.Status.ERROR ||
                    st == WorkItem.Status.BAD_LOCATION_DONE) { // retry
                    try {
                        DataModel.get()._uploadDao.create((UploadWorkItem) wi);
                    } catch (SQLite.Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Uploads the item's file chunk by chunk.
     * 
     * @param item the upload work item
     */
    @Override
    public void process(WorkItem item) {
        // caution: item is shared w/ UI
        final UploadWorkItem uwi = (UploadWorkItem) item;
        // The error is cleared so that finish_on_dispatch only sees an error from this run.
        uwi.setStatus(WorkItem.Status.PROGRESS);
        uwi.error = null;
        HttpURLConnection conn = null; // aws s3 connection
        try {
            HessianProxyFactory factory = new HessianProxyFactory();
            CyverixEngine proxy = (CyverixEngine) factory.create(CyverixEngine.class, uwi.restUri);
            Map<String, Object> map = getMetadata(uwi.src);
            Map<String, Object> reply = null;
            int nid = uwi._nid;
            // A nid of zero or less creates a new node. finish_on_dispatch sets it to 0 after a
            // re-login, so the retry starts a fresh node.
            if (nid <= 0) { // new upload
                reply = proxy.createNode(uwi._user, uwi._pswd, map);
            } else { // update of existing upload
                reply = proxy.updateNode(uwi._user, uwi._pswd, nid, map);
            }
            // If the reply has neither key, nid keeps the value it was sent with.
            if (reply.containsKey("nid")) { // new upload
                nid = (Integer) reply.get("nid");
            } else if (reply.containsKey(".error")) {
                item.setErrorMessage("Server error");
                throw (Apiv2Exception) reply.get(".error");
            }
            // a missing or undefined 'source' in the reply means a bad location; the
            // media is still uploaded, but the item is flagged so the location can be
            // reviewed when the upload is complete
            if (reply.containsKey("source")) {
                Integer source = (Integer) reply.get("source");
                if (source == null || CyverixEngine.GEO_SOURCE_UNDEFINED.equals(source)) {
                    item.setStatus(WorkItem.Status.BAD_LOCATION_IN_PROGRESS);
                    updateStatus(item); // UI status update
                }
            }
            // The new platform id is written to the database on the UI thread; the in-memory value
            // changes immediately.
            if (uwi._nid != nid) { // this requires a platform id update...
                uwi._nid = nid;
                EventQueue.invokeLater(new Runnable() {
                    public void run() { // database update on the UI thread
                        try {
                            DataModel.get()._uploadDao.updatePlatformId(uwi);
                        } catch (SQLite.Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // now we are going to break up the upload into "Chunks" and upload
            // each chunk to s3...
            long offset = 0L;
            long length = uwi.src.getFile().length();
            // Cancellation is checked between every network step. The continue statements go back
            // to this condition, which is then false, so the loop ends.
            while (!isCancelled(uwi) && offset < length) {
                long chunksize = Math.min(length - offset, CHUNKSIZE);
                // Hashing advances progress by about a tenth of the bytes read, before the upload
                // adds the full chunk.
                byte[] md5 = getMd5(uwi, offset, chunksize);
                if (isCancelled(uwi)) continue; // out of loop
                reply = proxy.getChunkUploadUrl(uwi._user, uwi._pswd, nid, offset, md5);
                if (reply.containsKey(".error"))
                    throw (Apiv2Exception) reply.get(".error");
                if (isCancelled(uwi)) continue; // out of loop
                // An empty reply means the server needs nothing for this chunk. Progress still
                // advances by the full chunk so the bar stays consistent.
                if (reply.isEmpty()) { // nothing to upload for this chunk
                    item.setCurrent(item.getCurrent() + chunksize);
                    updateStatus(item);
                } else {
                    conn = openS3Connection(reply, md5, chunksize);
                    uploadChunk(uwi, offset, chunksize, conn.getOutputStream());
                    
                    if (isCancelled(uwi)) continue; // out of loop
                    // Reading the response code completes the PUT request. Any status other than
                    // 200 fails the whole item.
                    if (conn.getResponseCode() != 200)
                        throw new Exception(String.format(
                            "Server error (HTTP code: %1$d \"%2$s\")",
                            conn.getResponseCode(), conn.getResponseMessage()));

                    // The connection is released after each chunk. The finally block only covers
                    // one left open by an exception.
                    conn.disconnect(); // s3 done, notify server api...

                    if (isCancelled(uwi)) continue; // out of loop
                    reply = proxy.completeChunkUpload(uwi._user, uwi._pswd, nid, offset, md5);
                    if (reply.containsKey(".error"))
                        throw (Apiv2Exception) reply.get(".error");
                }
                // The offset moves on only once a chunk is confirmed or skipped.
                offset += chunksize;
            }
        } catch (IOException e) {
            Debug.printStackTrace(e);
            uwi.setErrorMessage("Network connection error");
            uwi.error = e;
        } catch (Throwable t) {
            Debug.printStackTrace(t);
            uwi.setErrorMessage(t.getMessage());
            uwi.error = t;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Sets the final status of a processed item; on an authorization failure
     * offers to sign in and re-queues the item.
     */
    @Override
    public void finish_on_dispatch(WorkItem item) {
        UploadWorkItem uwi = (UploadWorkItem) item;
        WorkItem.Status st = WorkItem.Status.ERROR;
        // Error and cancel keep -1, so the item's platform id is reset without updating the local
        // database.
        int nid = -1;
        if (uwi.error != null) {
            // Only an Apiv2Exception whose reason is "unauthorized" counts. The dialog and the
            // sign-in are short-circuited, so each runs only if the step before it succeeded.
            boolean loginfail = (uwi.error instanceof Apiv2Exception) ?
                "unauthorized".equals(((Apiv2Exception) uwi.error)._reason) : false;
            if (loginfail 
                    && MessageBox.showYesNo("Authentication Error", 
                            "You must be logged into CyveRix.com to use this feature. Would you "+
                            "like to login now?")
                    && SignIn.show()) {
                TopFrame topFrame = TopFrame.getActiveFrame();
                if (topFrame != null) {
                    topFrame.updateWebPane();
                    topFrame.updateLoggedInUser();
                }
                // The credentials are re-read after signing in so the retry uses the new login.
                uwi._user = UserSettings.getDecryptedString("cyverix.username", null);
                uwi._pswd = UserSettings.getDecryptedString("cyverix.password", null);
                // Progress restarts from zero because the retry begins a new node from the first
                // chunk.
                item.setCurrent(0L);
                st = WorkItem.Status.QUEUED;
                nid = 0;
            }
        } else if (isCancelled(uwi)) {
            st = WorkItem.Status.CANCELLED;
        } else if (isBadLocation(uwi)) {
            nid = uwi._nid;
            st = WorkItem.Status.BAD_LOCATION_DONE;
            uwi.setErrorMessage(String.format("Unknown location"));
        } else {
            nid = uwi._nid;
            st = WorkItem.Status.DONE;
        }
        uwi.src.setPlatformId(nid);
        // Only a real platform id is saved to the local item database.
        if (nid > 0) { // update the local database...
            try {
                DataModel.get().getItems().update(item.src);
            } catch (Exception e) {
                Debug.printStackTrace(e);
            }
        }
        item.setStatus(st);
        updateStatus(item);
    }
    
    /**
     * Builds the node metadata sent to the server for an item.
     * 
     * @param item the media item
     * @return the metadata map
     */
    private static Map<String, Object> getMetadata(Item item) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("contentType", "video/x-msvideo");
        map.put("title", item.getTitle());
        map.put("dateShot", item.getDateModified());
        map.put("filesize", item.getFile().length());
        map.put("lengthSeconds", item.getTime());
        // custom fields
        map.put("locName", item.getLoc());
        map.put("locCity", item.getLocCity());
        map.put("locState", Lookup.getStateCode(item.getLocState()));
        map.put("locPostalCode", item.getLocZip());
        map.put("locCountry", Lookup.getCountryCode(item.getLocCountry()));
        // The description key is sent only when it has text.
        if (!isNullOrEmpty(item.getDescription()))
            map.put("description", item.getDescription());
        // Tags are split on commas. An empty or null tag string is sent as an empty array, not
        // omitted.
        map.put("tags", isNullOrEmpty(item.getTags()) ? 
            new String[]{ } : item.getTags().split("\\,"));
        map.put("isClip", item.getIsClip());
        map.put("hasCredits", item.getHasCredits());
        
        // client platform
        map.put("clientPlatform", 
            Platform.isMac() ? "Mac OS X" : 
                Platform.isWindows() ? "Win" : "*nix");
        map.put("clientOsVersion", Float.toString(Platform.getOsVersion()));
        map.put("clientJavaVersion", Float.toString(Platform.getJavaVersion()));
        map.put("clientProcessor", Platform.getProcessor());
        return map;
    }
    
    /**
     * Opens a PUT connection for uploading one chunk to s3.
     * 
     * @param map the chunk upload reply from the server
     * @param md5 the chunk's md5 digest
     * @param chunksize the chunk length in bytes
     * @return the prepared connection
     * @throws Exception
     */
    private static HttpURLConnection openS3Connection(Map<String, Object> map, byte[] md5, 
            long chunksize) throws Exception {
        // The URI and headers all come from the server's chunk reply: uri, contentType, timestamp
        // and authorization.
        Debug.trace("Method: PUT; URI: \"%1$s\"", map.get("uri"));
        HttpURLConnection conn = (HttpURLConnection) new URL(
            (String) map.get("uri")).openConnection();
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setRequestMethod("PUT");
        conn.setRequestProperty("CONTENT-TYPE", (String) map.get("contentType"));
        conn.setRequestProperty("X-Amz-Date", (String) map.get("timestamp"));
        conn.setRequestProperty("Authorization", (String) map.get("authorization"));
        // Content-MD5 is the Base64 of the raw 16-byte digest, not a hex string.
        conn.setRequestProperty("Content-MD5", Base64.encodeToString(md5, false));
        // Fixed-length streaming sends the body without buffering it in memory. The body written
        // must be exactly chunksize bytes.
        conn.setFixedLengthStreamingMode((int) chunksize);
        // Zero means no connect timeout.
        conn.setConnectTimeout(0);
        conn.setDoOutput(true);
        return conn;
    }

    /**
     * Writes one chunk of the item's file to the given stream.
     * 
     * @param item
     * @param offset
     * @param chunksize
     * @param os
     */
    private void uploadChunk(WorkItem item, long offset, long chunksize, 
            OutputStream os) throws Exception {
        long tlast = System.currentTimeMillis(), tcurr = tlast;
        RandomAccessFile ras = null;
        try {
            ras = new RandomAccessFile(item.src.getFile(), "r");
            // A file shorter than the offset fails with an EOFException instead of seeking past
            // the end.
            if (ras.length() < offset) 
                throw new EOFException("EOF reached while positioning to " +
                        "the start of chunk");
            ras.seek(offset);
            // upload chunk in little chunks
            byte[] buf = new byte[1024];
            int cs = (int) chunksize; // remaining bytes for chunk
            int n = 0;
            while (!isCancelled(item) && cs > 0 && 
                    (n = ras.read(buf, 0, Math.min(buf.length, cs))) > 0) {
                 os.write(buf, 0, n);
                 os.flush(); 
                 item.setCurrent(item.getCurrent() + n);
                 // update the status at most every 100 milliseconds
                 if ((tcurr = System.currentTimeMillis()) - tlast >= 100) {
                     updateStatus(item);
                     tlast = tcurr;
                 }
                 cs -= n;
            }
        } finally {
            if (ras != null)
                try { ras.close(); } catch (IOException e) { /* ignored */ }
        }
    }

    /**
     * Computes the md5 digest of one chunk of the item's file.
     * 
     * @param item
     * @param offset
     * @param chunksize
     * @return the md5 digest
     */
    private byte[] getMd5(WorkItem item, long offset, long chunksize) throws Exception {
        long tlast = System.currentTimeMillis(), tcurr = tlast;
        RandomAccessFile ras = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            ras = new RandomAccessFile(item.src.getFile(), "r");
            if (ras.length() < offset) 
                throw new EOFException("EOF reached while positioning to " +
                    "the start of chunk");
            ras.seek(offset);
            // calculate md5 in little chunks
            byte[] buf = new byte[64 * 1024];
            int cs = (int) chunksize; // remaining bytes for chunk
            int n = 0;
            while (!isCancelled(item) && cs > 0 && 
                    (n = ras.read(buf, 0, Math.min(buf.length, cs))) > 0) {
                md5.update(buf, 0, n);
                // Progress advances by a tenth of each read; a full 65,536-byte read adds 6,553.
                item.setCurrent(item.getCurrent() + (n / 10)); // "10%" of progress...
                // update the status at most every 100 milliseconds
                if ((tcurr = System.currentTimeMillis()) - tlast >= 100) {
                    updateStatus(item);
                    tlast = tcurr;
                }
                cs -= n;
            }
            // On cancellation this digest covers only part of the chunk. The caller checks
            // isCancelled before using it.
            return md5.digest();
        } finally {
            if (ras != null)
                try { ras.close(); }  catch (IOException e) { /* ignored */ }
        }
    }
    
    private static boolean isCancelled(WorkItem wi) {
        return wi.getStatus() == WorkItem.Status.CANCELLED;
    }

    private static boolean isBadLocation(WorkItem wi) {
        return wi.getStatus() == WorkItem.Status.BAD_LOCATION_IN_PROGRESS;
    }

    private static boolean isNullOrEmpty(String s) {
        return s == null || "".equals(s);
    }
}
