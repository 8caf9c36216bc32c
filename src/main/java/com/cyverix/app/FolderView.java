/*
 * Builds a sidebar with three collapsible sections stacked in a six-row MigLayout grid: connected
 * cameras, library lists and background status queues, each a JList over a model taken from the
 * DataModel. Picking a row in any list makes that row's model the DataModel's selected folder and
 * clears the other two lists. selectedFolderChange does the reverse, moving the highlight when the
 * folder changes elsewhere. When a DataEvent carries a new Library, the library list is rebuilt
 * and its listener and drop target are attached again. Dropping camera items or library item ids
 * onto a library row imports them or adds them to that row's label.
 */
package com.cyverix.app;

import com.cyverix.app.dialogs.MessageBox;
import com.cyverix.app.model.AllItemsCollection;
import com.cyverix.app.model.BackgroundQueue;
import com.cyverix.app.model.DataEvent;
import com.cyverix.app.model.DataEventListener;
import com.cyverix.app.model.DataModel;
import com.cyverix.app.model.DeviceItemsCollection;
import com.cyverix.app.model.DeviceItemsFlavor;
import com.cyverix.app.model.DeviceItemsTransferData;
import com.cyverix.app.model.Devices;
import com.cyverix.app.model.ItemCollection;
import com.cyverix.app.model.Label;
import com.cyverix.app.model.LabelItemCollection;
import com.cyverix.app.model.Library;
import com.cyverix.app.model.LibraryItemsFlavor;
import com.cyverix.app.model.QueueStatus;
import com.cyverix.app.model.SelectedFolderListener;
import com.cyverix.app.model.Status;
import com.cyverix.app.ui.ImageCheckBox;
import com.cyverix.app.ui.ImagePanel;
import com.cyverix.app.ui.TextMeasurer;
import com.cyverix.app.ui.TextPanel;
import com.cyverix.util.Debug;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

/**
 * Registered with the DataModel for folder changes and data events, and with Events, all at the
 * end of the constructor.
 */
public class FolderView extends JPanel implements SelectedFolderListener, DataEventListener  {
	/**
	 * One shared instance is returned as every JFolderList's minimum size, so changing its fields
	 * would change the minimum of all lists at once.
	 */
	static Dimension _zero = new Dimension(0, 0);
	/**
	 * Pads unfocused LRenderer cells by one pixel on each side.
	 */
	static Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

	/**
	 * Gray used for the panel and both renderers, so cell backgrounds match the sidebar.
	 */
	static Color		_126 = new Color(126, 126, 126);
	static Color		_96 = new Color(96, 96, 96);
	static Color		_204 = new Color(204, 204, 204);
	static Font			_font10 = new Font("Verdana", Font.PLAIN, 10);
	static Font			_body = new Font("Verdana", Font.PLAIN, 11); 
	static Font			_heading = new Font("Verdana", Font.BOLD, 12); 
	
	DataModel _dm;
	Library _library;
	Devices _devices;
	Status _status;
	
	JList _d_list;
	JList _l_list;
	JList _s_list;
	
	JLabel _d_label;
	
	ImageCheckBox _chkDevices;
    ImageCheckBox _chkLibrary;
    ImageCheckBox _chkStatus;
	
	DropTarget _l_target;
	LibraryListener _llistener;
	
	public FolderView(DataModel desktop)
	{
		_dm = desktop;
		_library = desktop.getLibrary();
		_devices = desktop.getDevices();
		_status = desktop.getStatus();	
		setBackground(_126);
		// Column 0 holds the 16-pixel toggles and column 1 the content, which gets shrink priority
		// 101 so it gives up width before the toggles. Rows come in heading/list pairs (0-1
		// cameras, 2-3 lists, 4-5 status), with 8 pixels at the top and bottom and 12 pixels
		// between sections.
		setLayout(
				new MigLayout("gap 0,ins 4","[pref][fill,grow,shp 101]","8[][]12[][]12[][]8"));
		
		// Checked means the section is expanded; each click goes through processVisibilityEvent,
		// which flips the state and adds or removes the list.
		_chkDevices = new ImageCheckBox(Icons.getImage("minus"), Icons.getImage("plus"));
		add(_chkDevices, "w 16,h 16,cell 0 0");
		_chkDevices.setChecked(true);
		_chkDevices.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				processVisibilityEvent(
						evt, _chkDevices, _d_list, "cell 1 1", _d_label);
			}
		});
		add(new TextPanel("CAMERA", getBackground(), _204, _heading), "cell 1 0");
		
		// The camera list and the "No cameras detected" label share cell 1 1, and only one of them
		// is added at a time.
		_d_list = new JFolderList(_devices);
		_d_list.setBackground(getBackground());
		_d_list.setForeground(Color.WHITE);
		_d_list.setFont(_body);
		_d_list.setCellRenderer(new LRenderer());
		_d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_d_label = new JLabel("No cameras detected");
		_d_label.setBackground(getBackground());
		_d_label.setForeground(Color.WHITE);
		_d_label.setFont(_body.deriveFont(Font.ITALIC));
		
		// With zero devices the placeholder goes in. DevicesListener swaps it for the list when a
		// camera arrives.
		if(_devices.getSize() > 0) {
			add(_d_list, "cell 1 1");
		} else { 
			add(_d_label, "cell 1 1");
		}
	
		_chkLibrary = new ImageCheckBox(Icons.getImage("minus"), Icons.getImage("plus"));
		add(_chkLibrary, "w 16,h 16,cell 0 2");
		_chkLibrary.setChecked(true);
		_chkLibrary.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				processVisibilityEvent(
						evt, _chkLibrary, _l_list, "cell 1 3", null);
			}
		});
		add(new TextPanel("VIDEO LISTS", getBackground(), _204, _heading), "cell 1 2");
		
		// Must run after _chkLibrary exists, because initLibraryItems reads its checked state to
		// decide whether to add the list.
		initLibraryItems();

		_chkStatus = new ImageCheckBox(Icons.getImage("minus"), Icons.getImage("plus"));
		add(_chkStatus, "w 16,h 16,cell 0 4");
		_chkStatus.setChecked(true);
		_chkStatus.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				processVisibilityEvent(
						evt, _chkStatus, _s_list, "cell 1 5", null);
			}
		});
		add(new TextPanel("STATUS", getBackground(), _204, _heading), "cell 1 4");
		
		_s_list = new JFolderList(_status);
		_s_list.setBackground(getBackground());
		_s_list.setForeground(Color.WHITE);
		_s_list.setFont(_body);
		_s_list.setCellRenderer(new StatusRenderer());
		add(_s_list, "cell 1 5");

		// Each listener handles both model changes and selection for its list; choosing a row in
		// one list clears the other two.
		DevicesListener dlistener = new DevicesListener();
		_devices.addListDataListener(dlistener);
		_d_list.addListSelectionListener(dlistener);
		StatusListener slistener = new StatusListener();
		_status.addListDataListener(slistener);
		_s_list.addListSelectionListener(slistener);
		_dm.addSelectedFolderListener(this);
		
		setVisible(true);
		
		// Deferred so the first library row is selected after construction finishes; row 0 is the
		// one updateCommandState treats as not deletable.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				_l_list.setSelectedIndex(0);
			}
		});

		
		// Both registrations feed event(), which reacts only when the source is a Library.
		Events.addListener(this);
		_dm.addListener(this);
	}


	/**
	 * Expanding adds the list, or altContent instead when one is given and the model is empty.
	 * Collapsing removes both. For example, expanding the camera section with 0 devices adds
	 * _d_label. validate forces MigLayout to lay out the grid again after the add or remove.
	 */
	void expandCollapseList(JList list, boolean expand, String position, JComponent altContent) {
		if(expand) {
			if(altContent != null && list.getModel().getSize() <= 0) {
				add(altContent, position);
			} else {
				add(list, position);
			}
		} else {
			remove(list);
			if(altContent != null) {
				remove(altContent);
			}
		}
		
		validate();
		repaint();
	}
	
	/**
	 * Only a single left click toggles: a double click delivers clickCount 1 and then 2, so the
	 * section flips once.
	 */
	void processVisibilityEvent(MouseEvent evt, ImageCheckBox cb, JList list, String position, JComponent altContent) {
		if(evt.getClickCount() == 1 && SwingUtilities.isLeftMouseButton(evt)) {
			cb.setChecked(!cb.getChecked());
			expandCollapseList(list, cb.getChecked(), position, altContent);
		}
	}
	
	/**
	 * Forces the width to the parent's current width so the panel fills its column; a parent must
	 * already be set, because its bounds are read.
	 */
	public Dimension getPreferredSize() { 
		final Dimension ps = super.getPreferredSize();
		ps.width = getParent().getBounds().width;
		return ps;
	}
	public Dimension getMaximumSize() { 
		final Dimension ps = super.getMaximumSize();
		ps.width = getParent().getBounds().width;
		return ps;
	}

	public Dimension getMinimumSize() { 
		final Dimension ps = super.getMinimumSize();
		ps.width = getParent().getBounds().width;
		return ps;
	}

	/**
	 * Chooses the list by the folder's type. A list already showing that folder is skipped, so
	 * selection is not reset and the other lists are not cleared again.
	 */
	@Override
	public void selectedFolderChange(ListModel lastFolder, ListModel folder) {
		if(folder instanceof DeviceItemsCollection) {
			if(_d_list.getSelectedIndex() < 0 || _d_list.getSelectedValue() != folder) {
				_d_list.setSelectedValue(folder, true);
				_l_list.clearSelection();
				_s_list.clearSelection();
			}
		} else if(folder instanceof AllItemsCollection || folder instanceof LabelItemCollection) {
			if(_l_list.getSelectedIndex() < 0 || _l_list.getSelectedValue() != folder) {
				_l_list.setSelectedValue(folder, true);
				_d_list.clearSelection();
				_s_list.clearSelection();
			}
		} else if(folder instanceof BackgroundQueue) {
			if(_s_list.getSelectedIndex() < 0 ||  _s_list.getSelectedValue() != folder) {
				_s_list.setSelectedValue(folder, true);
				_d_list.clearSelection();
				_l_list.clearSelection();
			}
		} else {
			// Other folder types are only reported when assertions are enabled; otherwise they are
			// ignored.
			assert(false) : "No view for class: " + folder.getClass().getName();
		}
	}


	public void updateCommandState(Map<String, Boolean> enabledState) {
		// Index -1 (nothing selected) and row 0 both disable delete and rename; only label rows
		// below the first enable them.
		enabledState.put("commandDeleteLabel", _l_list.getSelectedIndex() > 0);
		enabledState.put("commandFileRenameLabel", _l_list.getSelectedIndex() > 0);
		
		// Repainting here also advances the StatusRenderer arrow frame and refreshes the queue
		// counts.
		_s_list.repaint();
	}

	
	@Override
	public void event(DataEvent evt) {
		if(evt.getSource() instanceof Library) {
			// Detaches from the old library before _library is replaced, so the old model no
			// longer drives the list.
			_library.removeListDataListener(_llistener);
			_library = (Library)evt.getSource();
			initLibraryItems();
		}
	}

	/**
	 * The collapse toggle's listener reads the _l_list field at click time, so it always acts on
	 * the list built here.
	 */
	private void initLibraryItems() {
		if(_l_list != null) {
			// The previous list is taken out of the grid before a new one is built for the current
			// _library.
			remove(_l_list);
		}
		_l_list = new JFolderList(_library);
		_l_list.setBackground(getBackground());
		_l_list.setForeground(Color.WHITE);
		_l_list.setFont(_body);
		_l_list.setCellRenderer(new LRenderer());
		_l_target = new DropTarget(_l_list, new DnDListener());
		// A collapsed section stays empty; expanding it later adds this new list.
		if(_chkLibrary.getChecked()) {
			add(_l_list, "cell 1 3");
		}
		_l_list.repaint();
		
		_llistener = new LibraryListener();
		_library.addListDataListener(_llistener);
		_l_list.addListSelectionListener(_llistener);
	
		// Selects row 0 on a later EDT pass, so the selected folder follows the new library.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				_l_list.setSelectedIndex(0);
			}
		});

		// Needed so the grid picks up the removed and added list.
		validate();
	}
	
	/**
	 * _canImport is worked out once in dragEnter from the supported flavors, reused by the later
	 * drag callbacks and drop, and cleared in dragExit.
	 */
	class DnDListener implements DropTargetListener {
		boolean _canImport;
		
		/**
		 * A move or copy passes, so a link-only action is rejected.
		 */
		private boolean actionSupported(int action) {
			return (0 != (action & (DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY))); 
		}
		private int getDropAction(DropTargetDragEvent evt) {
			return evt.getDropAction();
		}
		
		
		@Override
		public void dragEnter(DropTargetDragEvent evt) {
			int action = getDropAction(evt);
			Transferable t = evt.getTransferable();
			_canImport = t.isDataFlavorSupported(DeviceItemsFlavor.instance) || 
					t.isDataFlavorSupported(LibraryItemsFlavor.instance);
			
			if(_canImport && actionSupported(action)) {
				evt.acceptDrag(action);
			} else {
				evt.rejectDrag();
			}
		}

		
		@Override
		public void dragExit(DropTargetEvent evt) {
			_canImport = false;
		}

		@Override
		public void dragOver(DropTargetDragEvent evt) {
			int action = getDropAction(evt);
			if(_canImport && actionSupported(action)) {
				evt.acceptDrag(action);
			} else {
				evt.rejectDrag();
			}
		}

		
		@Override
		public void dropActionChanged(DropTargetDragEvent evt) {
			int action = getDropAction(evt);
			if(_canImport && actionSupported(action)) {
				evt.acceptDrag(action);
			} else {
				evt.rejectDrag();
			}
		}

		
		@Override
		public void drop(DropTargetDropEvent evt) {	
			int action = evt.getDropAction();
			if(_canImport && actionSupported(action)) {
				evt.acceptDrop(action);
			} else {
				evt.rejectDrop();
				return;
			}
			
	        // locationToIndex gives the nearest row, or -1 for an empty list. Row 0 and -1 are
	        // never treated as a label.
	        int index = _l_list.locationToIndex(evt.getLocation());
	        Debug.trace(String.format("DnDListener: drop(index=%d, action=%d)", index, action));
	        
			
			try {
				Transferable t = evt.getTransferable();
				
				if(t.isDataFlavorSupported(DeviceItemsFlavor.instance)) {
					Object o = t.getTransferData(DeviceItemsFlavor.instance);
					assert(o instanceof DeviceItemsTransferData);

					DeviceItemsTransferData titems = (DeviceItemsTransferData)o;

					// With index 0 or -1 the label stays null and the items are imported with no
					// label; rows above 0 are cast to LabelItemCollection.
					Label l = null;
					if(index > 0) {
						l = ((LabelItemCollection)_library.getElementAt(index)).getLabel();
					}
					
					// The move flag is true only for ACTION_MOVE; a copy drop passes false.
					Controller.commandFileImport(
							titems.getItems(), 
							l,  
							DnDConstants.ACTION_MOVE == action,
							titems.getCameraRoot(),
							titems.getSupportsTime());

					evt.dropComplete(true);
				}
				else if(t.isDataFlavorSupported(LibraryItemsFlavor.instance)) {
					
					Object o = t.getTransferData(LibraryItemsFlavor.instance);
					assert(o instanceof Long[]);

					// the label we are dropping on
					if(index > 0) {
						// Library items dropped on row 0 or outside the rows are accepted but not
						// added anywhere; each id is fetched and added to the target label.
						LabelItemCollection ic = (LabelItemCollection)_library.getElementAt(index);
						for(Long id : (Long[])o) {
							ic.add(DataModel.get().getItems().fetch(id));
						}
					}

					evt.dropComplete(true);
				}

			} catch (Throwable t) {
				t.printStackTrace();
				evt.dropComplete(false);
			}
		}
				
	}
	
	/**
	 * A zero minimum size lets the grid shrink a list down to nothing.
	 */
	class JFolderList extends JList {
		JFolderList(ListModel dataModel) {
			super(dataModel);
			setSelectionBackground(new Color(125, 184, 219));
		}
		
		public Dimension getMinimumSize() { return _zero; }
	}
	
	/**
	 * One panel is reused for every status row and paints itself. The TextPanels and ImagePanel
	 * are never added as children; they only hold the text, colors, font and icon for
	 * paintComponent.
	 */
	static class StatusRenderer extends JPanel implements ListCellRenderer {
		/**
		 * Busy-indicator frames, cycled every 200 ms while a queue shows progress.
		 */
		static BufferedImage _arrows[] = {
			Icons.asBufferedImage(Icons.getImage("arrow1")),
			Icons.asBufferedImage(Icons.getImage("arrow2")),
			Icons.asBufferedImage(Icons.getImage("arrow3")),
			Icons.asBufferedImage(Icons.getImage("arrow4"))
		};
		
		TextPanel _text;
		ImagePanel _image;
		TextPanel _count;
		BufferedImage _done;
		BufferedImage _error;
		BufferedImage _problem;
		
		StatusRenderer() {
			setBackground(_126);
			
			_done = Icons.asBufferedImage(Icons.getImage("status-done"));
			_error = Icons.asBufferedImage(Icons.getImage("status-error"));
			_problem = Icons.asBufferedImage(Icons.getImage("status-problem"));
			
			_text = new TextPanel("", _126, Color.white, _font10);
			_image = new ImagePanel(_arrows[0], _126);
			// Built with a frame, then cleared so no icon shows until a status chooses one.
			_image.setImage(null);
			_count = new TextPanel("", _126, Color.white, _font10);
		}
	
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			Color bg = isSelected ? list.getSelectionBackground() : list.getBackground();
			Color fg = isSelected ? list.getSelectionForeground() : list.getForeground();
			
			BackgroundQueue q = (BackgroundQueue)value;
			_text.setText(q.getName());
			_text.setBackground(bg);
			_text.setForeground(fg);
			_text.setFont(list.getFont());
			
			QueueStatus qs = q.getStatus();
			
			// Clear the count once the queue has finished more than 5 seconds ago
			if(DataModel.get().getStatus().getArchiveTime() > qs.end + 5000) {
				qs.count = 0;
			}
			
			_count.setFont(list.getFont());
			_count.setBackground(bg);
			_count.setForeground(fg);
			_image.setImage(null);

			_count.setText(" ");
			// Shows completed items, e.g. count 10 with queued 3 gives "(7 of 10)". The icon is
			// chosen in order: error, then bad location, then all bytes done, then progress
			// arrows.
			if(qs.count > 0) {
				_count.setText(String.format("(%d of %d)", (qs.count - qs.queued), qs.count));
				
				if(qs.error > 0) {
					_image.setImage(_error);
					_count.setForeground(Color.red);
				} else if(qs.bad_location > 0 ) {
					_image.setImage(_problem);
					_count.setForeground(Color.yellow);
				} else if(qs.bytes == qs.bytesDone) {
					_image.setImage(_done);
				} else if(qs.progress > 0) {
					// At 1000 ms the frame is (1000/200) % 4 = 1, the second arrow; the frame only
					// advances when the list repaints.
					int idx = (int)( (System.currentTimeMillis()/200)%_arrows.length);
					_image.setImage(_arrows[idx]);
				}
			}
			
			setOpaque(true);
			return this;
		}
		
		
		/**
		 * Fixed 18-pixel rows; width 0 lets the list stretch the cell.
		 */
		public Dimension getMinimumSize() { return new Dimension(0, 18); }
		public Dimension getPreferredSize() { return new Dimension(0, 18); }
		
		/**
		 * Clears with the text background, draws the name vertically centered at x 0, draws the
		 * count right-aligned 3 pixels from the edge on the same baseline, and puts the icon 2
		 * pixels left of the count.
		 */
		protected void paintComponent(Graphics g) {
			Graphics2D g2 = (Graphics2D)g;
	
			g2.setBackground(_text.getBackground());
			g2.clearRect(0, 0, getWidth(), getHeight());

			g2.setColor(_text.getForeground());
			TextLayout tl = TextMeasurer.fit(_text.getText(), _text.getFont(), g2, getWidth(), false);
			float y = ((getHeight() - tl.getAscent() - tl.getDescent())/2) + tl.getAscent();
			tl.draw(g2, 0, y);
	
			TextLayout ct = TextMeasurer.fit(_count.getText(), _count.getFont(), g2, getWidth(), false);
			
			g2.setColor(_count.getForeground());
			float x = getWidth() - ct.getAdvance() - 3;
			ct.draw(g2, x, y);
			
			if(_image.getImage() != null) {
				BufferedImage image = _image.getImage();
				g2.drawImage(image, Math.round(x - image.getWidth() - 2), 
						Math.round(getHeight() - image.getHeight())/2, null);
			}
		}		
		
	}
	
	/**
	 * Two-cell row, fixed at 16 pixels high. The name cell grows three times as fast as the count
	 * cell and ends in an ellipsis when too long.
	 */
	static class LRenderer extends JPanel implements ListCellRenderer {
		TextPanel _text;
		TextPanel _count;
		String _name;
		String _tooltip;

		LRenderer() {
			super(new MigLayout("fill,ins 0,gap 0", "[fill,grow 3][grow 1]", "[16:16:16]"));
			_text = new TextPanel("", _126, Color.white, _font10);
			_text.setEllipsis(true);
			add(_text, "cell 0 0");
			_count = new TextPanel("", _126, Color.white, _font10);
			add(_count, "cell 1 0,al right");
		}
		
		/**
		 * JList configures the renderer for the cell under the mouse before asking it for text, so
		 * this returns that row's tooltip.
		 */
		@Override
		public String getToolTipText() {
			return _tooltip;
		}
		
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index,
				boolean isSelected, boolean cellHasFocus) {
			
			setComponentOrientation(list.getComponentOrientation());
			Color bg = isSelected ? list.getSelectionBackground() : list.getBackground();
			Color fg = isSelected ? list.getSelectionForeground() : list.getForeground();

			setBackground(bg);
			ItemCollection ic = (ItemCollection)value;
			_name = ic.getName();
			// Falls back to the name when the collection has no tooltip of its own.
			_tooltip = (ic.getTooltip() == null) ? ic.getName() : ic.getTooltip();
			_text.setText(_name);
			_text.setForeground(fg);
			_text.setBackground(bg);
			_text.setFont(list.getFont());
			_count.setText("(" + ic.getSize() + ")");
			_count.setForeground(fg);
			_count.setBackground(bg);
			_count.setFont(list.getFont());

			setEnabled(list.isEnabled());
						
			// A focused selected cell uses the focus-selected border, or the plain focus border
			// when the look and feel has none. Unfocused cells get the one-pixel empty border.
			Border border = null;
			if (cellHasFocus) {
				if (isSelected) {
					border = UIManager.getBorder("List.focusSelectedCellHighlightBorder");
	            }
	            if (border == null) {
	                border = UIManager.getBorder("List.focusCellHighlightBorder");
	            }
			} else {
				border = noFocusBorder;
			}

			setBorder(border);
			setOpaque(true);
			return this;
		}
	}
	
	class StatusListener implements ListDataListener, ListSelectionListener {
		@Override
		public void intervalAdded(ListDataEvent evt) { }
		@Override
		public void intervalRemoved(ListDataEvent evt) { }
		@Override
		public void contentsChanged(ListDataEvent evt) { }
		
		@Override
		public void valueChanged(ListSelectionEvent evt) {
			// The >= 0 check ignores events from clearSelection, so clearing this list from
			// another list never sets a null folder.
			if(_s_list.getSelectedIndex() >= 0) {
				_dm.setSelectedFolder((ListModel)_s_list.getSelectedValue());
				_d_list.clearSelection();
				_l_list.clearSelection();
			}
		}
	}

	class LibraryListener implements ListDataListener, ListSelectionListener {
		@Override
		public void intervalAdded(ListDataEvent evt) { }
		
		@Override
		public void intervalRemoved(ListDataEvent evt) {			
			// If the selected label is no longer in the library, selection falls back to row 0.
			ListModel folder = _dm.getSelectedFolder();
			if(folder instanceof LabelItemCollection) {
				int index = _library.getIndexOf((LabelItemCollection)folder);

				if(index < 0) {
					_l_list.setSelectedIndex(0);
				}
			}
		}
		
		@Override
		public void contentsChanged(ListDataEvent evt) {
			ListModel folder = _dm.getSelectedFolder();
			if(folder instanceof LabelItemCollection) {
				int index = _library.getIndexOf((LabelItemCollection)folder);
				// Moves the highlight to the selected label's new row when the library reorders,
				// only for indexes inside the list.
				if(index != _l_list.getSelectedIndex() && index >= 0 && index <= (_l_list.getModel().getSize() - 1)) {
					_l_list.setSelectedIndex(index);
				}
			}
			
			_l_list.repaint();
		}
		
		@Override
		public void valueChanged(ListSelectionEvent evt) {
			if(_l_list.getSelectedIndex() >= 0) {
				_dm.setSelectedFolder((ListModel)_l_list.getSelectedValue());
				_d_list.clearSelection();
				_s_list.clearSelection();
			}
		}
	}
	
	class DevicesListener implements ListDataListener, ListSelectionListener  {
		
		@Override
		public void intervalAdded(ListDataEvent evt) {
			// A list without this panel as parent means the section is collapsed or the
			// placeholder is showing; both cases end with the list shown expanded.
			if (_d_list.getParent() != FolderView.this) {
				if (!_chkDevices.getChecked()) {
					_chkDevices.setChecked(true);
					expandCollapseList(_d_list, true, "cell 1 1", _d_label);
				} else {
					remove(_d_label);
					add(_d_list, "cell 1 1");
				}
			}
	
			// Select the newly added camera on a later pass on the EDT.
			final int index = evt.getIndex0();
			
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					_d_list.setSelectedIndex(index);
				}
			});
			
			// Only the first row of the added interval is checked for camera time.
			DeviceItemsCollection ic = 
					(DeviceItemsCollection)_devices.getElementAt(evt.getIndex0());
			
			if(Devices.cameraSupportsTimeConfiguration(ic.getCameraType(), ic.getVersionMajor(), ic.getVersionMinor()) && !ic.timeOk()) {
				final File root = ic.getRoot();
				final String camName = ic.getName();
				
				// The modal question runs on a later EDT pass, after this listener has returned.
				EventQueue.invokeLater(new Runnable() {
					@Override
					public void run() {
						if(MessageBox.showYesNo("Set Camera Time", "The time on your " + camName + 
								" camera does not appear to be set correctly. Would you like to set it now?")) {
							Controller.commandToolsSetCameraTime(root, camName);
						}
					}
				});
			}

		}
		
		@Override
		public void intervalRemoved(ListDataEvent evt) {
			// The last camera removed swaps in the placeholder only when the section is expanded;
			// a collapsed section stays empty.
			if (_devices.getSize() <= 0 && _chkDevices.getChecked()) {
				remove(_d_list);
				add(_d_label, "cell 1 1");
			}
			
			ListModel folder = _dm.getSelectedFolder();
			if(folder instanceof DeviceItemsCollection) {
				int index = _devices.getIndexOf((DeviceItemsCollection)folder);

				if(index < 0) {
					// If the selected camera is gone, selection moves to the first library row,
					// not to another camera.
					_l_list.setSelectedIndex(0);
				}
			}

			repaint();
		}
		
		@Override
		public void contentsChanged(ListDataEvent evt) {
			_d_list.repaint();
		}
		
		@Override
		public void valueChanged(ListSelectionEvent evt) {
			// Same rule as the other lists: -1 from clearSelection is ignored.
			if(_d_list.getSelectedIndex() >= 0) {
				_dm.setSelectedFolder((ListModel)_d_list.getSelectedValue());
				_l_list.clearSelection();
				_s_list.clearSelection();
			}
		}
	}
	
}
