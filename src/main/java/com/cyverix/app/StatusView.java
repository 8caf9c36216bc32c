/*
 * Shows three background work queues (copy, clip and upload) in one vertical scroll pane, each as
 * a BQList stacked in its own layout row. A BQList wraps a queue that is also the ListModel of its
 * ZebraList, pairing a SummaryPanel (count, estimated time, byte progress bar) with a column
 * header and one rendered row per WorkItem. A 500 ms Swing timer makes every list sum its bytes
 * done, feed that sum to a RateMeter and redraw its summary; list data events from the queue
 * redraw the summary too. Clicks in the action column of upload rows change the item's status and
 * report it back to the queue. While shown, the view is registered with Events and stamps an
 * archive time on the shared Status.
 */
package com.cyverix.app;

import com.cyverix.app.model.BackgroundQueue;
import com.cyverix.app.model.DataModel;
import com.cyverix.app.model.QueueStatus;
import com.cyverix.app.model.Status;
import com.cyverix.app.model.UploadWorkItem;
import com.cyverix.app.model.WorkItem;
import com.cyverix.app.ui.ImageButton;
import com.cyverix.app.ui.TextPanel;
import com.cyverix.util.RateMeter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

/**
 * Scroll pane whose single view panel holds the three queue lists; it scrolls vertically only.
 */
public class StatusView extends JScrollPane {

	/**
	 * Fonts and colours shared by every nested panel and renderer below.
	 */
	static final Font _font = new Font("Verdana", Font.PLAIN, 12);
	static final Font _font12b = new Font("Verdana", Font.BOLD, 12);

	static final Color _230 = new Color(0xE6E6E6);
	static final Color _126 = new Color(0x7E7E7E);
	static final Color _96 = new Color(0x606060);
	static final Color _80 = new Color(0x505050);
	static final Color _green = new Color(0x39B54A);

	/**
	 * One list per queue taken from DataModel's Status, in the order they appear.
	 */
	BQList _import;
	BQList _clip;
	BQList _share;



	StatusView() {
		super(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		setBorder(null);

		getViewport().setBackground(_96);
		getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

		JPanel bg = new JPanel();
		// Three content rows plus a final growing row that absorbs spare height so the lists stay
		// packed at the top.
		bg.setLayout(new MigLayout("fill,ins 0, gap 0", "fill,grow", "[][][][grow]"));
		bg.setBackground(_96);

		Status st = DataModel.get().getStatus();
		_import = new BQList(st.getCopyQueue(), "IMPORTING", "Transferring", 0);
		_clip = new BQList(st.getClipQueue(), "CLIPPING", null, 0);
		_share = new BQList(st.getUploadQueue(), "SHARING", "Transferring", 392);

		bg.add(_import, "cell 0 0");
		bg.add(_clip, "cell 0 1");
		bg.add(_share, "cell 0 2");

		setViewportView(bg);

		// javax.swing.Timer fires on the event dispatch thread, so updateRate can touch the
		// components directly; each tick samples rates and refreshes all three summaries.
		Timer t = new Timer(500, new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				_import.updateRate();
				_clip.updateRate();
				_share.updateRate();
			}
		});
		t.start();
	}

	static class HeaderPanel extends JPanel {

		HeaderPanel() {
			// The 28-pixel inset and 256-pixel first column line up with the Name column in
			// LRenderer's layout.
			super(new MigLayout("fill,ins 0, gap 0", "28[256:256:][fill,grow]", "[20:20:]"));
			setBackground(_96);
			add(new TextPanel("Video", _96, _230, _font), "cell 0 0");
			add(new TextPanel("Status", _96, _230, _font), "cell 1 0");
		}

		@Override
		public void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setBackground(getBackground());
			g2.clearRect(0, 0, getWidth(), getHeight());

			g2.setColor(_126);
			// A one-pixel separator along the bottom edge, drawn before the children are painted.
			g2.drawLine(0, getHeight() - 1, getWidth() - 1, getHeight() - 1);

			paintChildren(g);
		}
	}

	/**
	 * Bar whose filled width is _done/_total of the inner width; it draws only the background
	 * until a positive total is set.
	 */
	static class Progress extends JPanel {

		long _total;
		long _done;
		BufferedImage _blue;


		Progress(Color bg) {
			super();
			setBackground(bg);
			_blue = Icons.asBufferedImage(Icons.getImage("gradient"));
		}

		@Override
		public void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			// The else branch divides by _total, so a zero or negative total draws just the
			// background colour.
			if (_total <= 0) {
				g2.setBackground(getBackground());
				g.clearRect(0, 0, getWidth(), getHeight());
			}
			else {
				g2.setBackground(Color.black);
				g.clearRect(0, 0, getWidth(), getHeight());

				// Multiplies before dividing, in long arithmetic; e.g. width 201, done 50, total
				// 200 gives bw = 200*50/200 = 50 pixels.
				int bw = (int) (((getWidth() - 1) * _done) / _total);
				// Tiles the gradient from x = 1, leaving one black pixel at the left, top and
				// bottom; with a 30-pixel image and bw 50 it draws widths 30 then 19, stretched to
				// the bar height.
				for (int x = 1; x < bw; x += _blue.getWidth()) {
					int w = bw - x;
					if (w > _blue.getWidth()) w = _blue.getWidth();
					g2.drawImage(_blue, x, 1, x + w, getHeight() - 1, 0, 0, w, _blue.getHeight(), null);
				}
			}
		}

		/**
		 * Repaints only on a change, so timer ticks with unchanged numbers cost nothing.
		 */
		public void setProgress(long total, long done) {
			if (total != _total || done != _done) {
				_total = total;
				_done = done;
				repaint();
			}
		}
	}

	static class SummaryPanel extends JPanel {

		TextPanel _total;
		Progress _p;



		SummaryPanel(String title) {
			// Columns hold the title, a right-aligned count text, then the progress bar filling
			// the rest.
			super(new MigLayout("fill,gap 0,ins 0", "28[100:100:][190:190:]18[grow]28", "13[14:14:]13"));
			setBackground(_126);
			TextPanel tp = new TextPanel(title, _126, _230, _font12b);
			add(tp, "cell 0 0");

			_total = new TextPanel("", _126, _230, _font12b);
			_total.setRightAligned(true);
			add(_total, "cell 1 0,growx");

			_p = new Progress(_126);
			add(_p, "cell 2 0,growx,h 12:12:12");
		}

		void setText(String txt) {
			_total.setText(txt);
		}

		void setProgress(long total, long done) {
			_p.setProgress(total, done);
		}

		void setColor(Color c) {
			_total.setForeground(c);
		}

		/**
		 * Only the count text takes the new font; _total is null until the constructor body
		 * assigns it, so any earlier call, such as one during superclass construction, is skipped.
		 */
		@Override
		public void setFont(Font font) {
			if (_total != null) {
				_total.setFont(font);
			}
		}
	}

	/**
	 * Selection model that ignores every change and always reports an empty selection, so rows are
	 * never drawn as selected.
	 */
	static class NullSelectionModel implements ListSelectionModel {

		public void setSelectionInterval(int index0, int index1) {
		}

		public void addSelectionInterval(int index0, int index1) {
		}

		public void removeSelectionInterval(int index0, int index1) {
		}

		public int getMinSelectionIndex() {
			return -1;
		}

		public int getMaxSelectionIndex() {
			return -1;
		}

		public boolean isSelectedIndex(int index) {
			return false;
		}

		public int getAnchorSelectionIndex() {
			return -1;
		}

		public void setAnchorSelectionIndex(int index) {
		}

		public int getLeadSelectionIndex() {
			return -1;
		}

		public void setLeadSelectionIndex(int index) {
		}

		public void clearSelection() {
		}

		public boolean isSelectionEmpty() {
			return true;
		}

		public void insertIndexInterval(int index, int length, boolean before) {
		}

		public void removeIndexInterval(int index0, int index1) {
		}

		public void setValueIsAdjusting(boolean valueIsAdjusting) {
		}

		public boolean getValueIsAdjusting() {
			return false;
		}

		public void setSelectionMode(int selectionMode) {
		}

		/**
		 * Reports single selection no matter what setSelectionMode was given.
		 */
		public int getSelectionMode() {
			return ListSelectionModel.SINGLE_SELECTION;
		}

		public void addListSelectionListener(ListSelectionListener x) {
		}

		public void removeListSelectionListener(ListSelectionListener x) {
		}
	}

	/**
	 * List that remembers which row the mouse hovers over in the action column, for LRenderer to
	 * highlight.
	 */
	static class ZebraList extends JList {

		private Color oddBackground;
		/**
		 * -1 means no row is hovered; LRenderer compares it with each row index.
		 */
		private int mouseIndex = -1;



		public ZebraList(ListModel dataModel) {
			super(dataModel);

			addMouseMotionListener(new MouseMotionAdapter() {

				@Override
				public void mouseMoved(MouseEvent e) {
					// The 540-600 x band is the same one hitTestAction accepts, so the highlight
					// marks exactly where a click takes effect.
					if (e.getX() > 540 && e.getX() < 600) {
						mouseIndex = locationToIndex(e.getPoint());
						repaint();
					}
					else {
						mouseIndex = -1;
						repaint();
					}
				}
			});

			// Clearing on exit keeps a highlight from sticking once the pointer leaves the list.
			addMouseListener(new MouseAdapter() {

				@Override
				public void mouseExited(MouseEvent e) {
					mouseIndex = -1;
					repaint();
				}
			});
		}

		public Color getOddBackground() {
			return oddBackground;
		}

		public void setOddBackground(Color oddBackground) {
			this.oddBackground = oddBackground;
		}

		@Override
		public String getToolTipText(MouseEvent e) {
			// locationToIndex returns -1 only when there is no row to pick; otherwise it gives the
			// nearest row.
			int ix = locationToIndex(e.getPoint());
			if (ix < 0)
				return null;
			WorkItem wi = (WorkItem) getModel().getElementAt(ix);
			boolean error = wi.getStatus() == WorkItem.Status.ERROR;
			// A tooltip appears only on failed upload items that carry an exception.
			if (wi instanceof UploadWorkItem && error && wi.error != null)
				return wi.error.getMessage();
			else
				return null;
		}
	}

	/**
	 * One panel reused for every row: each call re-fills its fields and returns itself, so no
	 * state may be assumed from a previous row.
	 */
	static class LRenderer extends JPanel implements ListCellRenderer {

		TextPanel _name;
		TextPanel _status;

		ImageButton _actionRetry;
		ImageButton _actionCancel;
		ImageButton _actionResume;
		ImageButton _actionEdit;
		ImageButton _actionView;

		/**
		 * The action button currently added in column 2, tracked so a different one can replace
		 * it.
		 */
		JPanel _curAction;



		LRenderer() {
			super(new MigLayout("fill,ins 0, gap 0", "28[256:256:][256:256:][fill,grow]", "[16:16:16]"));

			_name = new TextPanel("", _96, _230, _font);
			add(_name, "cell 0 0");

			_status = new TextPanel("", _96, _230, _font);
			add(_status, "cell 1 0");

			_actionRetry = new ImageButton(Icons.getImage("retry"), Icons.getImage("retry-h"), _230, "");
			_actionCancel = new ImageButton(Icons.getImage("cancel"), Icons.getImage("cancel-h"), _230, "");
			_actionResume = new ImageButton(Icons.getImage("resume"), Icons.getImage("resume-h"), _230, "");
			_actionEdit = new ImageButton(Icons.getImage("edit"), Icons.getImage("edit-h"), _230, "");
			_actionView = new ImageButton(Icons.getImage("view"), Icons.getImage("view-h"), _230, "");
		}

		static boolean hitTestAction(MouseEvent m) {
			// Accepts a single left click inside the same 540-600 band that ZebraList highlights.
			return m.getClickCount() == 1 && SwingUtilities.isLeftMouseButton(m) && m.getX() > 540 && m.getX() < 600;
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

			setComponentOrientation(list.getComponentOrientation());

			// Even rows use the list background and odd rows the odd background; the cast requires
			// the list to be a ZebraList.
			Color bg = (index % 2 == 0 ? list.getBackground() : ((ZebraList) list).getOddBackground());
			Color fg = list.getForeground();

			setBackground(bg);
			setForeground(fg);

			_name.setBackground(bg);
			_name.setForeground(fg);

			WorkItem wi = (WorkItem) value;
			boolean error = wi.getStatus() == WorkItem.Status.ERROR;

			// The destination file name is preferred; the source name is shown until a destination
			// exists.
			if (wi.dst != null) {
				_name.setText(wi.dst.getFile().getName());
			}
			else {
				_name.setText(wi.src.getFile().getName());
			}

			_status.setFont(error ? list.getFont().deriveFont(Font.BOLD) : list.getFont());
			_status.setText(formatStatus(wi));
			_status.setBackground(bg);
			_status.setForeground(fg);

			setEnabled(list.isEnabled());
			setFont(list.getFont());

			// Focus borders come from the look and feel, falling back to the plain focus border;
			// otherwise a one-pixel empty border keeps every row the same size.
			Border border = null;
			if (cellHasFocus) {
				if (isSelected) {
					border = UIManager.getBorder("List.focusSelectedCellHighlightBorder");
				}
				if (border == null) {
					border = UIManager.getBorder("List.focusCellHighlightBorder");
				}
			}
			else {
				border = new EmptyBorder(1, 1, 1, 1);
			}
			setBorder(border);


			// Action button for the item's current state
			ImageButton action = selectAction(wi);
			if (action != null) {
				if (((ZebraList) list).mouseIndex == index) {
					action.hilight(true);
				}
				else {
					action.hilight(false);
				}
				action.setColor(bg);

				// Removing the old button first keeps only one button in cell 2.
				if (!action.equals(_curAction)) {
					if (_curAction != null) {
						remove(_curAction);
					}
					_curAction = action;
				}
				// Added on every call; Swing detaches a component from its current parent before
				// adding it, so the button is not duplicated.
				add(_curAction, "cell 2 0");
			}
			else if (_curAction != null) {
				// _curAction stays set, so a later row needing the same button re-adds it above.
				remove(_curAction);
			}


			setOpaque(true);

			return this;
		}

		/**
		 * Only upload items get a button: retry on error, resume when cancelled, cancel while in
		 * progress, edit when finished with a bad location.
		 */
		private ImageButton selectAction(WorkItem wi) {
			if (wi instanceof UploadWorkItem) {
				switch (wi.getStatus()) {
				case ERROR:
					return _actionRetry;

				case CANCELLED:
					return _actionResume;

				case PROGRESS:
				case BAD_LOCATION_IN_PROGRESS:
					return _actionCancel;

				case BAD_LOCATION_DONE:
					return _actionEdit;
				}
			}
			return null;
		}

		private static String formatStatus(WorkItem wi) {
			String s = null;

			switch (wi.getStatus()) {
			case QUEUED:
				s = "Queued";
				break;

			case PROGRESS:
			case BAD_LOCATION_IN_PROGRESS:
				// Integer percentage, multiplied first; e.g. current 50 of total 200 gives "In
				// progress (25%)".
				s = String.format("In progress (%d%%)", wi.getCurrent() * 100 / wi.total);
				break;

			case ERROR:
				s = "Failed";
				break;

			case DONE:
			case BAD_LOCATION_DONE:
				s = "Successful";
				break;

			case CANCELLED:
				s = "Cancelled";
				break;

			default:
				s = "Unknown";
				break;
			}

			// The item's own message wins over the exception text; e.g. a failure becomes "Failed
			// (message)".
			String msg = wi.getErrorMessage();
			if (msg != null) {
				s += " (" + msg + ")";
			}
			else if (wi.error != null) {
				s += " (" + wi.error.getMessage() + ")";
			}
			return s;
		}
	}

	/**
	 * Panel for one queue; it listens to the queue's list data events to keep the summary current.
	 */
	static class BQList extends JPanel implements ListDataListener {

		BackgroundQueue _bq;
		TextPanel _total;
		ZebraList _list;
		RateMeter _meter = new RateMeter(16);

		SummaryPanel _summary;
		String _verb;


		BQList(BackgroundQueue bq, String title, String verb, int top) {
			// Rows: 38-pixel summary, 20-pixel header, growing list, 28-pixel spacer at the
			// bottom.
			super(new MigLayout("fill,ins 0,gap 0", "[fill,grow]", "[38:38:38][20:20:20][fill,grow][28:28:28]"));
			setBackground(_96);

			_bq = bq;
			_verb = verb;

			_summary = new SummaryPanel(title);
			add(_summary, "cell 0 0");

			add(new HeaderPanel(), "cell 0 1");

			// The queue itself is the list's model, so list changes come straight from it.
			_list = new ZebraList(bq);
			_list.setBackground(_80);
			_list.setOddBackground(_96);
			_list.setForeground(_230);
			_list.setFont(_font);
			_list.setCellRenderer(new LRenderer());
			_list.setSelectionModel(new NullSelectionModel());
			add(_list, "cell 0 2");
			_list.addMouseListener(new MouseAdapter() {

				@Override
				public void mouseClicked(MouseEvent e) {
					int ix = _list.locationToIndex(e.getPoint());
					if (ix >= 0) {
						WorkItem wi = (WorkItem) _list.getModel().getElementAt(ix);
						if (wi instanceof UploadWorkItem && LRenderer.hitTestAction(e)) {
							UploadWorkItem uwi = (UploadWorkItem) wi;
							// The click handling matches the button selectAction shows for the
							// same status.
							switch (wi.getStatus()) {
							case PROGRESS:
							case BAD_LOCATION_IN_PROGRESS:
								wi.setStatus(WorkItem.Status.CANCELLED);
								break;

							case ERROR:
							case CANCELLED:
								// Retry and resume both restart the item from zero and put it back
								// in the queue.
								wi.setCurrent(0);
								wi.setStatus(WorkItem.Status.QUEUED);
								break;

							case BAD_LOCATION_DONE:
								// Builds the edit page address from the site base URI and the
								// item's node id, then opens it in the browser.
								String uri = String.format("%snode/%d/edit?ref=ee-location-unknown", Main.getDrupalBaseUri(), uwi.getNid());
								Controller.openUrlInBrowser(uri);
								break;

							}
							// Runs for every upload click in the band, even for statuses no case
							// handles.
							_bq.updateStatus(wi);
						}
					}
				}

			});

			add(new TextPanel("", _96, _230, _font), "cell 0 3");

			// Registered last, after _summary exists, because each event calls updateControls.
			_bq.addListDataListener(this);
		}

		void updateControls() {
			long now = System.currentTimeMillis();
			QueueStatus st = _bq.getStatus();
			// The summary is blanked once 5000 ms have passed since the status end time; at end +
			// 4999 it still shows.
			if ((now - st.end) >= 5000) {
				_summary.setText("");
				_summary.setProgress(0, 0);
			}
			else {
				long rate = _meter.rate();
				// Remaining bytes over the meter's rate, formatted as seconds; e.g. 6,000,000 left
				// at 100,000 gives 60, shown as "1:00". A zero rate shows "0:00".
				int eta = (rate > 0) ? (int) ((st.bytes - st.bytesDone) / rate) : 0;
				String txt;
				if (_verb != null) {
					// Count minus queued counts started or finished items; e.g. count 5, queued 2
					// gives "Transferring 3 of 5 (1:00)".
					txt = String.format("%s %d of %d (%s)", _verb, st.count - st.queued, st.count, formatTime(eta));
				}
				else {
					txt = String.format("%d of %d (%s)", st.count - st.queued, st.count, formatTime(eta));
				}
				_summary.setText(txt);
				_summary.setColor(_230);
				_summary.setProgress(st.bytes, st.bytesDone);
				_summary.setFont(_font);
			}
		}

		/**
		 * Sums bytes handled so far: the full total for done items, the current position for
		 * in-progress ones and zero for the rest; that sum is added to the meter on each timer
		 * tick.
		 */
		void updateRate() {
			long done = 0;
			for (int i = 0; i < _bq.getSize(); i++) {
				WorkItem wi = _bq.getElementAt(i);
				WorkItem.Status st = wi.getStatus();
				if (st == WorkItem.Status.DONE) {
					done += wi.total;
				}
				else if (st == WorkItem.Status.PROGRESS || st == WorkItem.Status.BAD_LOCATION_IN_PROGRESS) {
					done += wi.getCurrent();
				}
			}
			_meter.add(done);

			updateControls();
		}

		/**
		 * Seconds to "m:ss", or "h:mm:ss" from one hour; e.g. 3725 gives "1:02:05" and 75 gives
		 * "1:15".
		 */
		static String formatTime(int t) {
			int m = t / 60; // to minutes
			int h = m / 60;
			if (h > 0) {
				return String.format("%d:%02d:%02d", h, m % 60, t % 60);
			}
			else {
				return String.format("%d:%02d", m, t % 60);
			}
		}

		public void intervalAdded(ListDataEvent e) {
			updateControls();
		}

		public void intervalRemoved(ListDataEvent e) {
			updateControls();
		}

		public void contentsChanged(ListDataEvent e) {
			updateControls();
		}
	}

	@Override
	public void addNotify() {
		// Stamps the archive time and registers with Events while the view is in a displayed
		// hierarchy.
		super.addNotify();
		DataModel.get().getStatus().setArchiveTime(System.currentTimeMillis());
		Events.addListener(this);
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		// Unregisters first, then stamps the archive time again as the view leaves.
		Events.removeListener(this);
		DataModel.get().getStatus().setArchiveTime(System.currentTimeMillis());
	}

	/**
	 * Ignores the given states and only refreshes the archive time.
	 */
	public void updateCommandState(Map states) {
		DataModel.get().getStatus().setArchiveTime(System.currentTimeMillis());
	}
}
