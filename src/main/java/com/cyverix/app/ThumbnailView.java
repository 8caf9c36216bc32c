/*
 * Shows Items as a wrapping grid or a single strip of thumbnails painted by ThumbCellRenderer, and
 * tracks the hovered index that the renderer reads for highlighting. Drags run through
 * ItemTransferHandler. exportAsDrag lazily creates one recognizer and listener pair and feeds it
 * the mouse event. The listener builds a Transferable through the factory and starts the drag.
 * dragDropEnd then calls exportDone, which moves the selection to the cell after the last dragged
 * item. _maxSelectedIndex is shared state, set when a drag starts and reset to -1 in exportDone.
 */
package com.cyverix.app;

import com.cyverix.app.model.DataModel;
import com.cyverix.app.model.DeviceItemsCollection;
import com.cyverix.app.model.Devices;
import com.cyverix.app.model.Item;
import com.cyverix.app.model.ItemTransferableFactory;
import com.cyverix.app.ui.TransparentWindow;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.TransferHandler;

/**
 * Thumbnail list of video items. This component supports drag and drop
 * via a TransferHandler, see ItemDragGestureListener.
 */
public class ThumbnailView extends JList {
    private ItemDragGestureRecognizer recognizer;
    private TransparentWindow dragWindow;
    private ItemTransferableFactory _itf;
    private int _mouseIndex = -1;     // index of item being hovered over
    /**
     * Highest selected index at drag start, or -1 when no drag is pending.
     */
    int _maxSelectedIndex = -1;

    public ThumbnailView(ItemTransferableFactory itf, boolean showSingleList) {
        _itf = itf;
        setBackground(new Color(0x60, 0x60, 0x60));
        if (showSingleList) {
            // a single row of thumbnails
            setLayoutOrientation(JList.VERTICAL_WRAP);
            setVisibleRowCount(1);
        } else {
            // thumbnails wrap into as many rows as needed
            setLayoutOrientation(JList.HORIZONTAL_WRAP);
            setVisibleRowCount(0);
        }
        // A 118x142 cell leaves room around the 95x71 thumbnail for the top margin, border, two
        // title lines and caption.
        setFixedCellWidth(ThumbCellRenderer.WIDTH + 23);
        setFixedCellHeight(ThumbCellRenderer.HEIGHT + 71);
        setCellRenderer(new ThumbCellRenderer());
        setDragEnabled(true);
        setTransferHandler(new ItemTransferHandler());
        addMouseListener(new MouseAdapter() {
            // Clears the hover so no cell stays highlighted after the pointer leaves the list.
            public void mouseExited(MouseEvent e) {
                _mouseIndex = -1;
                repaint();
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                // locationToIndex returns the nearest cell, so a point past the last cell still
                // highlights that cell.
                _mouseIndex = locationToIndex(e.getPoint());
                repaint();
            }
        });
        addKeyListener(new KeyAdapter() {
            // Arrow keys clear the hover so the keyboard selection is not mixed with a stale hover
            // highlight.
            public void keyPressed(KeyEvent e) {
                int key = e.getKeyCode();
                if (KeyEvent.VK_LEFT == key || KeyEvent.VK_RIGHT == key
                    || KeyEvent.VK_UP == key || KeyEvent.VK_DOWN == key) {
                    _mouseIndex = -1;
                }
            }
        });
    }

    public Dimension getMinimumSize() {
        // Lets enclosing layouts shrink the list almost to nothing.
        return new Dimension(1, 2);
    }

    public int getMouseIndex() {
        return _mouseIndex;
    }

    /**
     * Implementation of getToolTipText that only displays error text
     * when over a broken item.
     */
    public String getToolTipText(MouseEvent e) {
        // Returning null shows no tooltip, so only items with an error text get one.
        int index = locationToIndex(e.getPoint());
        if (index > -1) {
            ListModel model = getModel();
            Item item = (Item)model.getElementAt(index);
            if (item.getError() != null)
                return item.getError();
        }
        return null;
    }



    /**
     * Starts drags of the selected items, showing the drag image in a
     * transparent window where the platform has no drag image support.
     */
    private class ItemDragGestureListener extends DragSourceAdapter implements DragGestureListener {

        public void dragGestureRecognized(DragGestureEvent dge) {
            Object[] items = getSelectedValues();
            if (items == null || items.length == 0)
                return;
            // Remembered so exportDone can select the cell after the last dragged item.
            _maxSelectedIndex = getMaxSelectionIndex();
            BufferedImage bi = createDragImage(items);
            ListModel lm = ThumbnailView.this.getModel();
            Transferable transferable = null;
            // items from a device carry its root and whether its camera supports time configuration
            if (lm != null && lm instanceof DeviceItemsCollection) {
                File root = ((DeviceItemsCollection)lm).getRoot();
                DeviceItemsCollection coll = (DeviceItemsCollection)lm;
                boolean configurable = Devices.cameraSupportsTimeConfiguration(coll.getCameraType(), coll.getVersionMajor(), coll.getVersionMinor());
                transferable = _itf.createTransferable(items, root, configurable);
            } else {
                transferable = _itf.createTransferable(items);
            }
            // Where the platform supports drag images, the image is attached to the drag itself.
            // Otherwise a TransparentWindow shows it and dragMouseMoved moves it with the cursor.
            if (DragSource.isDragImageSupported()) {
                dge.startDrag(DragSource.DefaultCopyDrop, bi, new Point(16, 0), transferable, this);
            } else {
                dragWindow = new TransparentWindow(bi, 0, 0);
                dge.startDrag(DragSource.DefaultCopyDrop, null, new Point(0, 0), transferable, this);
            }
        }

        private BufferedImage createDragImage(Object items[]) {
            // items is non-empty here, because dragGestureRecognized returns early on an empty
            // selection.
            Item item = (Item) items[0]; // the drag image shows only the first item
            BufferedImage bi = new BufferedImage(ThumbCellRenderer.WIDTH, ThumbCellRenderer.HEIGHT, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2 = (Graphics2D) bi.getGraphics();
            // 0.8 alpha makes the drag image translucent.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
            g2.drawImage(DataModel.get().getThumbnails().get(item), 0, 0, null);
            g2.dispose();
            return bi;
        }

        public void dragDropEnd(DragSourceDropEvent dsde) {
            // Both outcomes reach exportDone: a successful drop passes the data and action, a
            // failed one passes null and NONE. Either way the selection moves.
            if (dragWindow != null)
                dragWindow.dispose();
            DragSourceContext dsc = dsde.getDragSourceContext();
            JComponent c = (JComponent) dsc.getComponent();
            ItemTransferHandler th = (ItemTransferHandler) c.getTransferHandler();
            if (dsde.getDropSuccess()) {
                th.exportDone(c, dsc.getTransferable(), dsde.getDropAction());
            } else {
                th.exportDone(c, null, TransferHandler.NONE);
            }
        }

        public void dragMouseMoved(DragSourceDragEvent e) {
            if (dragWindow != null) {
                // Keeps the fallback window 32 pixels to the right of the cursor.
                dragWindow.setLocation(e.getX() + 32, e.getY());
                dragWindow.repaint(1L);
            }
        }
    }

    /**
     * Deal with successfully recognized drags.
     */
    private static class ItemDragGestureRecognizer extends DragGestureRecognizer {

        ItemDragGestureRecognizer(DragGestureListener dgl) {
            // No component is bound at construction; gestured sets it for each drag.
            super(DragSource.getDefaultDragSource(), null, DnDConstants.ACTION_COPY, dgl);
        }

        /**
         * Called by exportAsDrag with the mouse event that began the drag; fires the gesture
         * directly, without waiting for motion.
         */
        void gestured(JComponent c, MouseEvent e, int srcActions, int action) {
            setComponent(c);
            setSourceActions(srcActions);
            appendEvent(e);
            fireDragGestureRecognized(action, e.getPoint());
        }

        /**
         * The recognizer does not listen to the component itself; gestures reach it only through
         * gestured.
         */
        protected void registerListeners(){}

        protected void unregisterListeners(){}
    }

    private class ItemTransferHandler extends TransferHandler {

        public void exportAsDrag(JComponent comp, InputEvent e, int action) {
            int srcActions = getSourceActions(comp);
            int dragAction = srcActions & action;

            // Only mouse-initiated exports can start a drag; any other event ends the export at
            // once.
            if (!(e instanceof MouseEvent)) {
                dragAction = NONE;
            }
            if (dragAction != NONE) {
                 // Created once and reused. The listener is also registered for drag-source motion
                 // so dragMouseMoved receives cursor movement.
                 if (recognizer == null) {
                     ItemDragGestureListener dgl = new ItemDragGestureListener();
                     recognizer = new ItemDragGestureRecognizer(dgl);
                     DragSource ds = recognizer.getDragSource();
                     ds.addDragSourceMotionListener(dgl);
                 }
                 recognizer.gestured(comp, (MouseEvent)e, srcActions, dragAction);
            } else {
                exportDone(comp, null, NONE);
            }
        }

        public int getSourceActions(JComponent c) {
            return COPY;
        }

        public void exportDone(JComponent source, Transferable data, int action) {
            super.exportDone(source, data, action);
            ListModel lm = ThumbnailView.this.getModel();
            int count = lm.getSize();
            // Selects the cell after the last dragged one, clamped to the last cell. With 5 items
            // and 4 as the highest, 4 + 1 >= 5 sets 3, so index 4 is selected. Without a drag, -1
            // selects index 0. With an empty model, -1 ends up selected, which clears the
            // selection.
            if (_maxSelectedIndex + 1 >= count) {
                _maxSelectedIndex = count - 2;
            }
            ThumbnailView.this.setSelectedIndex(_maxSelectedIndex + 1);
            _maxSelectedIndex = -1;
        }
    }

}
