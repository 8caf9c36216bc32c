package com.cyverix.app.model;

/**
 * Base class for all media operation types such as copy, move and upload.
 * 
 * <p>
 * Provides the ability to make observations about the status and progress of
 * the processing the work item represents.
 * 
 * <p>
 * Progress is reported as a <b>current</b> value counting towards a fixed
 * <b>total</b>, so that all operations can be visualized consistently (e.g.
 * with progress bars).
 */
public class WorkItem {
    
    /**
     * Media operation work item type
     */
    public enum Op {
        /** Copies a {@link Item} from {@link WorkItem#src} to {@link WorkItem#dst} */
        COPY,
        /** Moves a {@link Item} from {@link WorkItem#src} to {@link WorkItem#dst} */
        MOVE,
        /** Uploads a {@link Item} from {@link WorkItem#src} */
        UPLOAD,
        /** Edits media metadata of a {@link Item} {@link WorkItem#src} */
        EDIT
    }
    
    /**
     * Observable operation status
     */
    public enum Status {
        /** A media operation is queued and waiting to start */
        QUEUED,
        /** A media operation is in progress */
        PROGRESS,
        /** A media operation is done */
        DONE,
        /** A media operation is cancelled */
        CANCELLED,
        /** An error occurred during processing */
        ERROR,
        /** A media operation is in progress but has bad location */
        BAD_LOCATION_IN_PROGRESS,
        /** A media operation is done but has bad location */
        BAD_LOCATION_DONE
    }
    
    /** Always the "source" of a media operation; a local media file in need of processing */
    public final Item src;

    /** The "destination" of a media operation, if any */
    public final Item dst;
    
    /** Space is provided for UI specific metadata but not maintained nor maintainable by WorkItem */
    public final String label;
    
    /** The operation this regards */
    public final Op op;

    /** Internal synchronized status */
    private Status _status;
    
    /** Internal synchronized previous status */
    private Status _previous;
    
    /** Internal synchronized last modified date timestamp */
    private long _modified;

    /** Internal synchronized status queued time */
    private long _time;
    
    /** Internal synchronized error message, if any... */
    private String _errorMessage = null;
    
    /** The value the progress reaches when the operation is complete */
    public final long total;
    
    /** Internal value for the current progress of the operation */
    private long _current;
    
    /** The error that may or may not have caused the operation to fail. */
    public Throwable error;

    /**
     * Returns the synchronized operation status.
     */
    public Status getStatus() {
        // All mutable state is guarded by this instance's monitor, because the queue thread and
        // the UI share the item.
        synchronized (this) {
            return _status;
        }
    }

    /**
     * Returns the immediately previous status.
     */
    Status getPreviousStatus() {
        synchronized (this) {
            return _previous;
        }
    }

    /**
     * Sets the synchronized operation status and updates the last modified
     * time; queuing also clears the error message.
     */
    public void setStatus(Status status) {
        synchronized (this) {
            // The previous status is recorded on every call, even when the status does not change.
            // notifyChange relies on it to recognise a retry.
            _previous = _status;
            _status = status;
            _modified = System.currentTimeMillis();
            // Queuing stamps the queued time and clears the error message on both this item and
            // src.
            if (status == Status.QUEUED) {
                _time = _modified;
                _errorMessage = null;
                src.setError(_errorMessage);
            }
        }
    }
    
    /**
     * Returns when this operation was last queued.
     */
    long getQueuedTime() {
        synchronized (this) {
            return _time;
        }
    }

    /**
     * Returns when the status of this operation was last changed programmatically.
     */
    public long getModified() {
        synchronized (this) {
            return _modified;
        }
    }

    /**
     * Returns the current synchronized value of the operation progress.
     */
    public long getCurrent() {
        synchronized (this) {
            return _current;
        }
    }

    /**
     * Sets the current synchronized value of the operation progress and
     * updates the last modified time.
     */
    public void setCurrent(long current) {
        synchronized (this) {
            // Each call to setCurrent is atomic, but a caller's getCurrent() plus n followed by
            // setCurrent is not.
            _modified = System.currentTimeMillis();
            _current = current;
        }
    }
    
    /**
     * Returns the error message, if any. 
     */
    public String getErrorMessage() {
        synchronized (this) {
            return _errorMessage;
        }
    }

    /** 
     * Sets the error message.
     */
    public void setErrorMessage(String msg) {
        synchronized (this) {
            _errorMessage = msg;
            // The error message is mirrored onto the source item so it shows wherever the item is
            // displayed.
            src.setError(_errorMessage);
        }
    }

    /**
     * Creates a queued WorkItem with src and dst media, a UI label and the
     * total progress value of the operation.
     */
    public WorkItem(Item src, Item dst, String label, Op op, long total) {
        // src must be assigned and non-null before the setStatus call below, because queuing calls
        // src.setError.
        this.src = src;
        this.dst = dst;
        this.label = label;
        this.op = op;
        this.total = total;
        // A new item starts QUEUED with a null previous status, and its queued time is its
        // creation time.
        setStatus(WorkItem.Status.QUEUED);
    }
}
