/*
 * Renders each list entry as a fixed-size thumbnail cell with a border, badge, up to two centred
 * title lines and a size/duration caption. getListCellRendererComponent copies one Item's state
 * into fields: its thumbnail from the data model, title, error, shared flag, caption, and the
 * hover index read from the owning ThumbnailView. paintComponent then draws only from those
 * fields. The list must be a ThumbnailView and the values must be Items, because both are cast
 * without checks. The warning and uploaded badges are loaded on first use into static fields
 * shared by every instance.
 */
package com.cyverix.app;

import com.cyverix.app.model.DataModel;
import com.cyverix.app.model.Item;
import com.cyverix.app.ui.TextMeasurer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

class ThumbCellRenderer extends JPanel implements ListCellRenderer {
    /**
     * Size of the thumbnail box in pixels; ThumbnailView derives its fixed cell size from these.
     */
    public static final int WIDTH = 95;
    public static final int HEIGHT = 71;
    /**
     * Binary unit thresholds used by formatFileSize.
     */
    static final int KB = 1024;
    static final int MB = 1048576;
    static final int GB = 1073741824;
    static final AffineTransformOp _ato = new AffineTransformOp(new AffineTransform(), AffineTransformOp.TYPE_BILINEAR);
    /**
     * Badge images, loaded lazily on first paint that needs them.
     */
    static BufferedImage _sharedImage;
    static BufferedImage _errorImage;
    int _index;
    BufferedImage _bi;
    String _title;
    String _caption;
    String _error;
    boolean _focused;
    boolean _selected;
    boolean _shared;
    /**
     * Index of the hovered cell, or -1 when no cell is hovered; compared with _index to pick the
     * hover style.
     */
    int _mouseIndex = -1;

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        setBackground(new Color(0x60, 0x60, 0x60));
        setForeground(Color.white);
        setFont(list.getFont());
        // The same panel paints every cell, so each call reassigns every per-cell field before
        // returning.
        _index = index;
        _focused = cellHasFocus;
        _selected = isSelected;
        _mouseIndex = ((ThumbnailView) list).getMouseIndex();
        Item item = (Item) value;
        // Only a positive platform id marks the item as shared; zero or negative does not.
        _shared = item.getPlatformId() > 0;
        _error = item.getError();
        _bi = DataModel.get().getThumbnails().get(item);
        _title = item.getTitle();
        // The duration is appended only for a positive time; for example, size 2500000 and time 75
        // give "2.38 MB - 1 min".
        if (item.getTime() > 0) {
            _caption = String.format("%s - %s", formatFileSize(item.getSize()), formatDuration(item.getTime()));
        } else {
            _caption = formatFileSize(item.getSize());
        }
        setOpaque(true);
        return this;
    }

    public void paintComponent(Graphics g) {
        // A copy is used so colour and font changes do not leak into the caller's Graphics; it is
        // disposed at the end.
        Graphics2D g2 = (Graphics2D) g.create();
        Rectangle bounds = getBounds();
        // The cell's top 15 pixels are left as margin, so the thumbnail and text start at y = 15.
        Rectangle area = new Rectangle(0, 15, bounds.width, bounds.height);
        g2.setColor(getBackground());
        g2.fill(area);
        // Centres the thumbnail horizontally; in a 118-pixel cell the offset is (118 - 95) / 2 =
        // 11.
        int offset = (area.width - WIDTH) / 2;
        if (_bi != null) {
            // The thumbnail is first scaled into a 95x71 RGB image and then drawn. Without a
            // thumbnail, no image and no badge is painted, only the background and border.
            BufferedImage newImage = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
            Graphics ng = newImage.getGraphics();
            ng.drawImage(_bi, 0, 0, WIDTH, HEIGHT, null);
            ng.dispose();
            g2.drawImage(newImage, area.x + offset, area.y, WIDTH, HEIGHT, null);
            // The error badge takes precedence over the shared badge; either sits 5 pixels in from
            // the thumbnail's bottom-right corner.
            if (_error != null) {
                if (_errorImage == null) {
                    _errorImage = Icons.asBufferedImage(Icons.getImage("videoWarning-thumb"));
                }
                int x = area.x + offset + WIDTH - _errorImage.getWidth() - 5;
                int y = area.y + HEIGHT - _errorImage.getHeight() - 5;
                g2.drawImage(_errorImage, x, y, _errorImage.getWidth(), _errorImage.getHeight(), null);
            } else if (_shared) {
                if (_sharedImage == null) {
                    _sharedImage = Icons.asBufferedImage(Icons.getImage("uploaded"));
                }

                int x = area.x + offset + WIDTH - _sharedImage.getWidth() - 5;
                int y = area.y + HEIGHT - _sharedImage.getHeight() - 5;
                g2.drawImage(_sharedImage, x, y, _sharedImage.getWidth(), _sharedImage.getHeight(), null);
            }
        }
        // Selected cells get a two-pixel blue border, whose inner rectangle is 93x69 (WIDTH-2 by
        // HEIGHT-2). Hovered cells get a border in the foreground colour, and other cells a grey
        // one.
        if (_selected) {
            g2.setColor(new Color(0x7d, 0xb8, 0xdb));
            g2.drawRect(area.x + offset, area.y, WIDTH, HEIGHT);
            g2.drawRect(area.x + offset + 1, area.y + 1, 93, 69);
        } else if (_mouseIndex == _index) {
            g2.setColor(getForeground());
            g2.drawRect(area.x + offset, area.y, WIDTH, HEIGHT);
        } else {
            g2.setColor(new Color(0x7e, 0x7e, 0x7e));
            g2.drawRect(area.x + offset, area.y, WIDTH, HEIGHT);
        }
        g2.setFont(getFont());
        if (!_selected && _mouseIndex != _index) {
            g2.setColor(new Color(0xc0, 0xc0, 0xc0));
        } else {
            g2.setColor(getForeground());
        }
        int y = area.y + HEIGHT;
        int w;
        // title width: cell width less a third of the margin around the thumbnail
        w = bounds.width - (bounds.width - WIDTH) / 3;
        TextLayout layout = TextMeasurer.fit(_title, g2.getFont(), g2, w, false);  // first line
        // Centres the line on its visible advance, which ignores trailing whitespace.
        int textStart = Math.round((bounds.width - layout.getVisibleAdvance()) / 2);
        layout.draw(g2, area.x + textStart ,
                    y + layout.getAscent());
        y += layout.getAscent() + layout.getDescent() + layout.getLeading();   // increment for next line
        // fit laid out only a prefix of the title, so the rest goes onto a second line.
        if (layout.getCharacterCount() < _title.length()) {
            String remainder = _title.substring(layout.getCharacterCount()); // second line
            layout = TextMeasurer.fit(remainder, g2.getFont(), g2, w, true);
            TextLayout ellipsis = null;
            // If the second line still cannot hold the remainder, "..." is drawn after it.
            // Centring then uses the combined width of both.
            if (layout.getCharacterCount() < remainder.length()) {
                ellipsis = TextMeasurer.fit("...", g2.getFont(), g2, w, false);
            }
            textStart = Math.round((bounds.width - layout.getAdvance() - (ellipsis==null ? 0 : ellipsis.getVisibleAdvance())) / 2);
            int nextTextStart = (int)(textStart + layout.getAdvance());
            layout.draw(g2, area.x + textStart, y + layout.getAscent());
            if (ellipsis != null) {
                ellipsis.draw(g2, area.x + nextTextStart, y + layout.getAscent());
            }
            y += layout.getAscent() + layout.getDescent() + layout.getLeading();
        }
        // The caption is centred below however many title lines were drawn; its baseline sits one
        // string-bounds height below y.
        Rectangle2D captionBounds = g2.getFont().getStringBounds(_caption, g2.getFontRenderContext());
        Dimension dim = new Dimension((int) Math.ceil(captionBounds.getWidth()), (int) Math.ceil(captionBounds.getHeight()));
        int captionStart = (bounds.width - dim.width) / 2;
        g2.drawString(_caption, area.x + captionStart, y + dim.height);
        g2.dispose();
    }

    /**
     * The comparisons are strict, so exactly 1024 prints "1024 bytes" while 1536 prints "1.50 KB".
     */
    static String formatFileSize(long size) {
        if (size > GB) {
            return String.format("%.2f GB", (double) size / (double) GB);
        }
        if (size > MB) {
            return String.format("%.2f MB", (double) size / (double) MB);
        }
        if (size > KB) {
            return String.format("%.2f KB", (double) size / (double) KB);
        } else {
            return String.format("%d bytes", size);
        }
    }

    /**
     * time is in seconds. Under one minute it prints seconds. Under 120 minutes it prints
     * truncated minutes, so 7199 gives "119 min". From two hours on, minutes are rounded by the
     * seconds, carrying into the hour: 10799 (2 h 59 min 59 s) gives "3 hr 0 min".
     */
    static String formatDuration(int time) {
        int minutes = time / 60;
        int seconds = time % 60;
        int minutesOfHour = minutes % 60;
        int hours = minutes / 60;
        if (minutes <= 0) {
            return String.format("%d sec", seconds);
        }
        if (minutes >= 120) {
            return String.format("%d hr %d min", seconds < 30 || minutesOfHour < 59 ? hours : hours + 1, seconds < 30 ? minutesOfHour : (minutesOfHour + 1) % 60);
        } else {
            return String.format("%d min", minutes);
        }
    }
}
