package com.cyverix.app.qtplayer;

import com.cyverix.app.Icons;
import com.cyverix.app.UserSettings;
import com.cyverix.app.VideoCanvas;
import com.cyverix.app.model.BackgroundQueue;
import com.cyverix.app.model.DataModel;
import com.cyverix.app.model.Item;
import com.cyverix.app.model.LabelItemCollection;
import com.cyverix.app.model.WorkItem;
import com.cyverix.media.TranscodingException;
import com.cyverix.util.Debug;

import java.awt.image.BufferedImage;

public class ClipQueue extends BackgroundQueue {

	// clipping
	static final double CREDITS_DELAY = 3.0;
	static final int TITLE_X = 18; // x padding on the left margin
	static final int TITLE_Y1 = 37; // y pos of the first line of title
	static final int TITLE_Y2 = 63; // y pos of the second line of title
	static final int BY_X = 31; // x pos of "by"
	static final int BY_Y = 96; // y pos of "by"
	static final int MAX_CLIP_DELAY = 600000; // ms to wait for a clip to complete

	public ClipQueue() {
		super("Clipping");
	}

	/**
	 * Make a clip from the given source item. The parameters allow a label to
	 * be applied to the clip and set its title. The given start and stop times
	 * denote the range of the clip.
	 */
	public void add(Item item, String title, String label, double start,
			double stop, boolean creds) {
		int[] index = new int[1];
		Item clip = new Item(item, DataModel.get()
				.getSuggestedClipPath(item, title, index));
		// getSuggestedClipPath fills index[0]: 0 keeps the title, 1 appends " clip", and higher
		// values append the number, e.g. 3 gives "title clip 3".
		if (0 == index[0]) {
			clip.setTitle(title);
		} else if (1 == index[0]) {
			clip.setTitle(title + " clip");
		} else {
			clip.setTitle(title + " clip " + index[0]);
		}
		clip.setIsClip(true);
		// we don't want to consecutively credit clips
		if (creds && item.getIsClip() && item.getHasCredits()) {
			// A range that starts before CREDITS_DELAY (3.0 s) of a credited clip already holds
			// the source's credits, so new credits are dropped. From 3.0 s onward they are kept.
			creds = start >= CREDITS_DELAY;
		}
		// get lower case extension
		String ext = item.getPath().substring(
				item.getPath().lastIndexOf('.') + 1).toLowerCase();
		// The clip counts as credited when new credits are added or when it inherits them from the
		// first 3 seconds of a credited source.
		clip.setHasCredits(creds || item.getIsClip() && item.getHasCredits()
				&& start < CREDITS_DELAY);
		// The extension is lower-cased, so "MOV" and "mov" pick the same logo. A path without a
		// dot yields the whole lower-cased path.
		add(new ClipWorkItem(item, clip, label, start, stop, creds, title, ext));
	}

	/**
	 * Process a clip request.
	 */
	public void process(WorkItem work) {
		// short pause before starting
		try {
			Thread.sleep(700);
		} catch (InterruptedException e) {
		}
		ClipWorkItem item = (ClipWorkItem) work;
		item.setStatus(WorkItem.Status.PROGRESS);
		Debug.trace("Processing " + item.dst.getPath());
		String credits = "";
		if (item.creds) {
			StringBuilder b = new StringBuilder(item.cliptitle);
			// " By: " is only appended for a non-empty username, so the credits can be the bare
			// title.
			if (null != item.username && !"".equals(item.username))
				b.append(" By: ").append(item.username);
			credits = b.toString();
		}
		try {
			int result = VideoCanvas.saveClipToMovie(item.src.getPath(),
					item.dst.getPath(), (float) item.start, (float) item.stop,
					credits, item);
			// Polls every 500 ms for up to MAX_CLIP_DELAY (600000 ms, 10 minutes). A flag still at
			// 0 on timeout falls into the error branch.
			long timeout = System.currentTimeMillis() + MAX_CLIP_DELAY;
			while (0 == item.clipCompleteFlag
					&& System.currentTimeMillis() < timeout) {
				Thread.sleep(500);
				updateStatus(item);
			}
			if (-1 == item.clipCompleteFlag) {
				item.setStatus(WorkItem.Status.CANCELLED);
				updateStatus(item);
			} else if (0 != result || 1 != item.clipCompleteFlag) {
				item.setErrorMessage("Error in clipping");
				throw new TranscodingException(result);
			}
			// record the size of the written clip
			item.dst.setSize(item.dst.getFile().length());
		} catch (Throwable e) {
			item.error = e;
			item.setErrorMessage(e.getMessage());
			item.setStatus(WorkItem.Status.ERROR);
			updateStatus(item);
			e.printStackTrace();
		}
	}

	/**
	 * Finish a ClipWorkItem.
	 */
	public void finish_on_dispatch(WorkItem work) {
		ClipWorkItem item = (ClipWorkItem) work;
		// Cancelled clips get no database record and no label.
		if (!WorkItem.Status.CANCELLED.equals(work.getStatus())) {
			try {
				// add the clip to the database
				DataModel dm = DataModel.get();
				dm._itemDao.create(item.dst);
				// do we have a label to attach?
				if (null != item.label && "".compareTo(item.label) != 0) {
					// attach label
					LabelItemCollection l = dm.getLibrary().create(item.label);
					if (null != l) {
						l.add(item.dst);
					}
				}
				item.setStatus(WorkItem.Status.DONE);
				updateStatus(item);
			} catch (Throwable t) {
				item.error = t;
				item.setStatus(WorkItem.Status.ERROR);
				updateStatus(item);
			}
		}
	}

	/**
	 * Represents a clip request.
	 */
	public static class ClipWorkItem extends WorkItem {
		// public members
		public final double start;
		public final double stop;
		public final boolean creds;
		public final String format;
		public final BufferedImage logo;
		public final String cliptitle;
		public final String username;
		public int clipCompleteFlag = 0;

		/**
		 * Create a new clip request.
		 */
		ClipWorkItem(Item s, Item d, String l, double start, double stop,
				boolean creds, String cliptitle, String fmt) {
			// The total is the clip length in ms, e.g. start 2.5 and stop 10.0 give 7500.
			super(s, d, l, WorkItem.Op.EDIT, Math.round((stop - start) * 1000));
			this.start = start;
			this.stop = stop;
			this.creds = creds;
			this.format = fmt;
			if ("mov".equals(fmt)) {
				logo = Icons.asBufferedImage(Icons.getImage("logo-20-hd"));
			} else {
				logo = Icons.asBufferedImage(Icons.getImage("logo-20"));
			}
			this.cliptitle = cliptitle;
			this.username = UserSettings.getDecryptedString(
					"cyverix.username", "");
		}

		/**
		 * Set current progress for this clip item.
		 * 
		 * @param d
		 *            Fraction of the clip completed.
		 */
		public void percentDone(float d) {
			Debug.trace("Clipping percent done: " + d);
			// Non-positive fractions leave progress unchanged. With the 7500 ms total, 0.4 sets
			// current to 3000.
			if (d > 0f)
				setCurrent((long) (d * total));
		}
	}
}
