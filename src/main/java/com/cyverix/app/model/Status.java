/*
 * Presents the copy, clip and upload background queues as a three-row Swing list model, along with
 * a latest archive time. The inner listener forwards each queue's list events, and they are fired
 * again as a change of that queue's row, so one view can follow all three queues. The model also
 * registers with the application event hub and, through updateCommandState, enables
 * library-changing commands only while no queue has work.
 */
package com.cyverix.app.model;

import com.cyverix.app.Events;
import com.cyverix.app.qtplayer.ClipQueue;

import java.util.ArrayList;
import java.util.Map;

import javax.swing.AbstractListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Data carrier that contains information for the background operations
 * currently being performed by the application.
 */
public class Status extends AbstractListModel<BackgroundQueue> {

	ArrayList<BackgroundQueue> _items = new ArrayList<BackgroundQueue>();
	CopyQueue _copy = new CopyQueue(); 
	UploadQueue _upload = new UploadQueue();
	ClipQueue _clip = new ClipQueue();
	Listener _listener = new Listener();
	long _archiveTime; // latest archive date/time
	
	Status() {
		_archiveTime = System.currentTimeMillis();
		// Rows are added in the order copy, clip, upload, so getElementAt index 0 is copy, 1 is
		// clip and 2 is upload.
		_items.add(_copy);
		_items.add(_clip);
		_items.add(_upload);
		_copy.addListDataListener(_listener);
		_clip.addListDataListener(_listener);
		_upload.addListDataListener(_listener);
		// Register with the application event hub.
		Events.addListener(this);
	}
	
	/* ListModel */
	
	public int getSize() {
		return(_items.size());
	}
	
	public BackgroundQueue getElementAt(int i) {
		return(_items.get(i));
	}
	
	/* Standard */
	
	public CopyQueue getCopyQueue() {
		return(_copy);
	}
	
	public UploadQueue getUploadQueue() {
		return(_upload);
	}
	
	public ClipQueue getClipQueue() {
		return(_clip);
	}
	
	public long getArchiveTime() {
		return(_archiveTime);
	}
	
	public void setArchiveTime(long l) {
		_archiveTime = l;
		// The archive time belongs to no single queue, so the change covers every row, here 0 to
		// 2.
		fireContentsChanged(this, 0, _items.size() - 1);
	}
	
	public boolean hasActiveItems() {
		QueueStatus cqs = _copy.getStatus();
		QueueStatus uqs = _upload.getStatus();
		QueueStatus mqs = _clip.getStatus();
		// A nonzero queued or progress count in any of the three queues counts as activity.
		return(cqs.queued != 0 || cqs.progress != 0
				|| uqs.queued != 0 || uqs.progress != 0
				|| mqs.queued != 0 || mqs.progress != 0);
	}
	
	public void updateCommandState(Map m) {
		// As long as items are processing, we don't permit changing libraries.
		boolean act = hasActiveItems();
		m.put("commandFileNewLibrary", !act);
		m.put("commandFileDefaultLibrary", !act);
	}
	
	/* Standard */
	
	void contentChanged(ListDataEvent e) {
		BackgroundQueue q = (BackgroundQueue) e.getSource();
		// A source that is not one of the listed queues gives -1 and fires nothing.
		int i = _items.indexOf(q);
		if(i >= 0) {
			fireContentsChanged(this, i, i);
		}
	}
	
	class Listener implements ListDataListener {
		
		public void intervalAdded(ListDataEvent e) {
			contentChanged(e);
		}

		public void intervalRemoved(ListDataEvent e) {
			contentChanged(e);
		}

		public void contentsChanged(ListDataEvent e) {
			contentChanged(e);
		}
	}
}
