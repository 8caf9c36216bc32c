/*
 * Builds a two-section side panel that shows and edits the metadata of one Item: title, date and
 * time, tags, description and location fields. Each editable field is an anonymous MetaTextArea or
 * MetaDateChooser subclass. Its save override compares the edited value with the item and, when
 * they differ, writes it into the item and persists it through saveItem. Saves fire when a field
 * loses focus, when the date chooser's date property changes, and from setItem, which flushes
 * every field to the previous item before loading the next. Title typing is also pushed live to
 * the PlaybackView, and both sections fade or darken when the panel is disabled.
 */
package com.cyverix.app;

import com.toedter.calendar.JDateChooser;
import com.cyverix.app.dialogs.MessageBox;
import com.cyverix.app.model.DataModel;
import com.cyverix.app.model.Item;
import com.cyverix.app.qtplayer.PlaybackView;
import com.cyverix.app.ui.HintTextArea;
import com.cyverix.app.ui.ImagePanel;
import com.cyverix.app.ui.TextPanel;
import com.cyverix.util.Debug;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import net.miginfocom.swing.MigLayout;

public class MetadataPanel extends JPanel {

	/**
	 * Autocomplete words that the constructor adds to the tags field.
	 */
	static final String[] SUGGESTIONS = { "motocross" };

	static SimpleDateFormat _df = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
	static SimpleDateFormat _df_short = new SimpleDateFormat("MM/dd/yyy");

	/**
	 * setItem loads blank and blankDate into the fields when it receives a null item.
	 */
	private static final String blank = "";
	private static final Date blankDate = new Date(0);

	static Font _font = new Font("Verdana", Font.PLAIN, 11);
	static Color _fg = new Color(192, 192, 192);
	/**
	 * Alpha 0 makes this fully transparent, so labels and the date chooser let the section's
	 * background image show through.
	 */
	static Color _bg = new Color(255, 255, 255, 0);
	MetaTextArea _title;
	MetaDateChooser _date, _time;
	MetaTextArea _tags;
	MetaTextArea _desc;

	MetaTextArea _place;
	MetaTextArea _city;
	TextPanel _cityLabel;
	MetaTextArea _state;
	TextPanel _stateLabel;
	MetaTextArea _zip;
	TextPanel _zipLabel;
	MetaTextArea _country;

	static MetaTextArea _lastMetaTextArea = null;

	/**
	 * The item being edited. When it is null, every save override returns without writing
	 * anything.
	 */
	Item _item;
	PlaybackView _view;

	public MetadataPanel(final PlaybackView view) {
		// One column at least 288 px wide. The rows are the about section (245 px, which may push)
		// and the fixed 173 px location section.
		super(new MigLayout("fill,ins 0,gap 0", "[288:288:]", "[245:245:push][173:173:173]"));
		_view = view;
		Image image = Icons.getImage("meta-back");
		JPanel about = new PanelWithBackground(image, Color.black,
				new MigLayout("fill,ins 0,gap 0", "7[38:38:][fill,grow]", "12[8:8:8]12[17:17:]6[28:28:]6[28:28:]6[32:32]6[15:15]6[39:39]24"));
		about.add(new FadedImagePanel(Icons.getImage("meta-about")), "cell 0 0,span 2");
		about.add(new TextPanel("Title:", _bg, _fg, _font), "cell 0 1");
		_title = new MetaTextArea(1, 0, "Name your experience") {
			@Override
			void save(String str) {
				// The title is trimmed, and null counts as empty. If there is no item or the title
				// is unchanged, the method returns early, so no update and no filename change
				// happen.
				String s = (str == null) ? blank : str.trim();
				if (_item == null || _item.getTitle().equals(s)) {
					return;
				}
				// An empty title is never stored, and the setText below restores the item's old
				// title. For example, typing only spaces gives s = "", which skips setTitle, and
				// the field then shows the previous title again. A non-empty title is shown back
				// trimmed.
				if (s.length() > 0) {
					_item.setTitle(s);
					// The filename is adjusted only after the database update succeeds.
					if (saveItem())
						DataModel.get().adjustFilename(_item);
				}
				_title.setText(_item.getTitle());
			}
		};
		// Every insert, removal or attribute change resends the whole current title text to the
		// view, so the displayed title follows typing before any save.
		_title.getDocument().addDocumentListener(new DocumentListener() {

			void notifyView(DocumentEvent e) {
				Document document = e.getDocument();
				try {
					// Reading from 0 to getLength() stays within the document, so the ignored
					// exception is not expected here.
					String text = document.getText(0, document.getLength());
					_view.setTitledisplay(text);
				} catch (BadLocationException e1) {
					// ignore
				}

			}

			public void insertUpdate(DocumentEvent e) {
				notifyView(e);
			}

			public void removeUpdate(DocumentEvent e) {
				notifyView(e);
			}

			public void changedUpdate(DocumentEvent e) {
				notifyView(e);
			}
		});
		about.add(wrap(_title), "cell 1 1,wmax 240,hmin pref+3");
		// The panel starts showing the current moment; setItem later replaces it.
		_date = new MetaDateChooser(new Date(), "MM/dd/yyyy") {
			@Override
			void save(Date d) {
				if (_item == null) {
					return;
				}
				// Date.equals compares millisecond values, so any difference in the combined date
				// and time triggers a write.
				Date item_date = _item.getDateModified();
				if (!item_date.equals(d)) {
					_item.setDateModified(d);
					saveItem();
				}
			}
		};
		// The chooser spans both columns because it draws its own Date: and Time: labels.
		about.add(_date, "cell 0 2,sx 2,sy 2,growx");
		about.add(new TextPanel("Tags:", _bg, _fg, _font), "cell 0 4,aligny top");
		_tags = new MetaTextArea(3, 0, "Keywords to help people find your video (separate with commas)") {
			@Override
			void save(String str) {
				if (_item == null) {
					return;
				}
				// Unlike the title, tags are stored untrimmed. equals is called on the item's
				// value, so that getter must not return null here.
				if (!_item.getTags().equals(str)) {
					_item.setTags(str);
					saveItem();
				}
			}
		};
		_tags.addToAutocompleteStrings(Arrays.asList(SUGGESTIONS));
		// growy 1 here and growy 3 on the description split any extra height 1:3 between the two
		// fields.
		about.add(wrap(_tags), "cell 1 4,wmax 240,growy 1");
		about.add(new TextPanel("Description:", _bg, _fg, _font), "cell 0 5,span 2");
		_desc = new MetaTextArea(7, 0, "Tell us more about your experience...") {
			@Override
			void save(String str) {
				if (_item == null) {
					return;
				}
				if (!_item.getDescription().equals(str)) {
					_item.setDescription(str);
					saveItem();
				}
			}
		};
		about.add(wrap(_desc), "cell 1 6,wmax 240,growy 3");
		add(about, "cell 0 0,grow,al right");

		JPanel locations = new PanelWithBackground(image, Color.black,
				new MigLayout("fill,ins 0,gap 0", "7[90:90:90][fill,grow]", "12[8:8:8]12[17:17:push]6[17:17:]6[17:17:]6[17:17:]6[17:17:]push"));
		locations.add(new FadedImagePanel(Icons.getImage("meta-location")), "cell 0 0,span 2");
		locations.add(new TextPanel("Place:", _bg, _fg, _font), "cell 0 1");
		_place = new MetaTextArea(1, 0, "Name of park or area") {
			@Override
			void save(String s) {
				if (_item == null) {
					return;
				}
				if (!_item.getLoc().equals(s)) {
					_item.setLoc(s);
					saveItem();
				}
			}
		};
		locations.add(wrap(_place), "cell 1 1,wmax 188");
		locations.add(new TextPanel("Country:", _bg, _fg, _font), "cell 0 2");
		// The country and state fields get autocomplete lists from Lookup and no hint text.
		_country = new MetaTextArea(1, 0, "", Lookup.getCountryNames()) {
			@Override
			void save(String s) {
				if (_item == null) {
					return;
				}
				if (!_item.getLocCountry().equals(s)) {
					_item.setLocCountry(s);
					saveItem();
				}
			}
		};
		locations.add(wrap(_country), "cell 1 2,wmax 188");
		_stateLabel = new TextPanel("State/Province:", _bg, _fg, _font);
		locations.add(_stateLabel, "cell 0 3");
		_state = new MetaTextArea(1, 0, "", Lookup.getStateNames()) {
			@Override
			void save(String s) {
				if (_item == null) {
					return;
				}
				if (!_item.getLocState().equals(s)) {
					_item.setLocState(s);
					saveItem();
				}
			}
		};
		locations.add(wrap(_state), "cell 1 3,wmax 188");

		_cityLabel = new TextPanel("City:", _bg, _fg, _font);
		locations.add(_cityLabel, "cell 0 4");
		_city = new MetaTextArea(1, 0, "") {
			@Override
			void save(String s) {
				if (_item == null) {
					return;
				}
				if (!_item.getLocCity().equals(s)) {
					_item.setLocCity(s);
					saveItem();
				}
			}
		};
		locations.add(wrap(_city), "cell 1 4,wmax 188");
		_zipLabel = new TextPanel("Postal Code:", _bg, _fg, _font);
		locations.add(_zipLabel, "cell 0 5");
		_zip = new MetaTextArea(1, 0, "") {
			@Override
			void save(String s) {
				if (_item == null) {
					return;
				}
				if (!_item.getLocZip().equals(s)) {
					_item.setLocZip(s);
					saveItem();
				}
			}
		};
		locations.add(wrap(_zip), "cell 1 5,wmax 188");
		add(locations, "cell 0 1,grow,al right");
	}

	/**
	 * Both scrollbar policies are NEVER, so the field sits in a viewport that never shows
	 * scrollbars.
	 */
	static JScrollPane wrap(Component component) {
		JScrollPane scrollPane = new JScrollPane(component, JScrollPane.VERTICAL_SCROLLBAR_NEVER,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		return scrollPane;
	}

	/**
	 * Keeps a recoloured copy of the header image, made once through Icons.adjustHSB, to paint in
	 * place of the normal image while its section is disabled.
	 */
	static class FadedImagePanel extends ImagePanel {
		BufferedImage _disabledImage;

		FadedImagePanel(Image image) {
			super(image);
			_disabledImage = Icons.asBufferedImage(image);
			Icons.adjustHSB(_disabledImage, 0.01f, 1);
		}

		@Override
		protected void paintComponent(Graphics g) {
			// This checks the parent section's enabled state, which MetadataPanel.setEnabled sets
			// on each section.
			if (getParent().isEnabled()) {
				super.paintComponent(g);
			} else {
				Graphics2D g2d = (Graphics2D) g;
				// In the disabled state it fills the clip with the inherited _color, then draws
				// the faded copy by hand.
				g2d.setColor(_color);
				g2d.fill(g2d.getClipBounds());

				Rectangle bounds = getBounds();

				// draw the faded image centered over the background color
				if (_disabledImage != null) {
					AffineTransformOp op = new AffineTransformOp(new AffineTransform(), g2d.getRenderingHints());
					// Centring example: with a bounds width of 200 and an image width of 120, x =
					// (200 - 120) / 2 = 40. An image wider than the panel gives a negative offset.
					int x = (bounds.width - _disabledImage.getWidth()) / 2;
					int y = (bounds.height - _disabledImage.getHeight()) / 2;
					g2d.drawImage(_disabledImage, op, x, y);
				}
			}
		}
	}

	static class PanelWithBackground extends JPanel {
		/**
		 * A dark overlay with alpha 219 of 255, laid over the whole section while the
		 * MetadataPanel is disabled.
		 */
		static final Color _disabledOverlay = new Color(15, 15, 16, 219);

		BufferedImage _image;

		PanelWithBackground(Image image, Color background, LayoutManager layout) {
			super(layout);
			_image = Icons.asBufferedImage(image);
			setBackground(background);
			setOpaque(true);
		}

		@Override
		protected void paintComponent(Graphics g) {
			// Fills the background colour, draws the image unscaled at the origin, and then paints
			// the children.
			if (getBackground() != null) {
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			g.drawImage(_image, 0, 0, null);
			paintChildren(g);
		}

		@Override
		public void paint(Graphics g) {
			// The normal painting runs first, so the disabled overlay also covers the child fields
			// and labels.
			super.paint(g);
			if (!getParent().isEnabled()) {
				g.setColor(_disabledOverlay);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		}
	}

	static class MetaTextArea extends HintTextArea {
		static final Color _hintB = new Color(192, 192, 192);
		static final Font _font = new Font("Verdana", Font.PLAIN, 11);

		MetaTextArea(int rows, int cols, String hint) {
			this(rows, cols, hint, null);
		}

		/**
		 * Sets the hint text and styling, then the autocomplete list, then the focus listener that
		 * triggers saving.
		 */
		MetaTextArea(int rows, int cols, String hint, List<String> suggestions) {
			super(rows, cols);
			setHint(hint);
			setHintBackground(_hintB);
			setFont(_font);
			addToAutocompleteStrings(suggestions);
			addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					// Losing focus is the save trigger for text fields. The full current text is
					// passed on, and each override decides whether anything changed.
					save(getText());
					Debug.trace("focusLost in MetaTextArea");
				}
			});
			addKeyListener(new KeyAdapter() {
				@Override
				public void keyTyped(KeyEvent e) {
				}
			});
		}

		/**
		 * The base method does nothing; the anonymous subclasses in the MetadataPanel constructor
		 * supply the real behaviour.
		 */
		void save(String s) {
		}
	}

	public void setItem(Item item) {
		// give previous item a chance to save
		if (_item != null) {
			_title.save(_title.getText());
			_date.save(_date.getDate());
			_tags.save(_tags.getText());
			_desc.save(_desc.getText());

			_place.save(_place.getText());
			_city.save(_city.getText());
			_state.save(_state.getText());
			_zip.save(_zip.getText());
			_country.save(_country.getText());
		}

		boolean exists = item != null;
		_item = item;
		if (exists) {
			_title.setText(item.getTitle());
			// During setDate the chooser fires a date change that saves again. Because _item is
			// already the new item, that save compares against the new item's own date.
			_date.setDate(item.getDateModified());
			_tags.setText(item.getTags());
			_desc.setText(item.getDescription());

			_place.setText(item.getLoc());
			_city.setText(item.getLocCity());
			_state.setText(item.getLocState());
			_zip.setText(item.getLocZip());
			_country.setText(item.getLocCountry());
			// City, state and postal code labels turn red only when the item's error is exactly
			// "Unknown location".
			if ("Unknown location".equals(_item.getError())) {
				_cityLabel.setForeground(Color.RED);
				_stateLabel.setForeground(Color.RED);
				_zipLabel.setForeground(Color.RED);
			} else {
				_cityLabel.setForeground(_fg);
				_stateLabel.setForeground(_fg);
				_zipLabel.setForeground(_fg);
			}
		} else {
			_title.setText(blank);
			_date.setDate(blankDate);
			_tags.setText(blank);
			_desc.setText(blank);

			_place.setText(blank);
			_city.setText(blank);
			_state.setText(blank);
			_zip.setText(blank);
			_country.setText(blank);
		}
		// Fields are editable only while an item is loaded. With null they stay blank and
		// disabled.
		_title.setEnabled(exists);
		_date.setEnabled(exists);
		_tags.setEnabled(exists);
		_desc.setEnabled(exists);
		_place.setEnabled(exists);
		_city.setEnabled(exists);
		_state.setEnabled(exists);
		_zip.setEnabled(exists);
		_country.setEnabled(exists);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		_title.setEnabled(enabled);
		_date.setEnabled(enabled);
		_tags.setEnabled(enabled);
		_desc.setEnabled(enabled);
		_place.setEnabled(enabled);
		_city.setEnabled(enabled);
		_state.setEnabled(enabled);
		_zip.setEnabled(enabled);
		_country.setEnabled(enabled);
		Component[] children = getComponents();
		for (Component component : children) {
			component.setEnabled(enabled);
		}
	}

	/**
	 * Returns true when the update succeeds. On failure it prints the stack trace, shows a message
	 * and returns false, while the in-memory item keeps the new value.
	 */
	boolean saveItem() {
		try {
			DataModel.get().getItems().update(_item);
			return true;
		} catch (SQLite.Exception e) {
			e.printStackTrace();
			MessageBox.showInfo("Error", "Your change to this video's details could not be saved.");
			return false;
		}
	}

	/**
	 * Edits a day with a date chooser and a time of day with a spinner, and combines them in
	 * getDate. It saves when the chooser's date property changes and when the spinner's text field
	 * loses focus.
	 */
	static class MetaDateChooser extends JPanel implements PropertyChangeListener {
		JDateChooser _chooser;
		JSpinner _time;
		FocusAdapter saver = new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				save(getDate());
			}
		};

		MetaDateChooser(Date date, String format) {
			setLayout(new MigLayout("fill,ins 0,gap 0", "[38:38:][fill,grow]", "[28:28:]0[28:28:]"));
			setForeground(_fg);
			setBackground(_bg);
			_chooser = new JDateChooser(date, format);
			_chooser.addPropertyChangeListener(this);
			_chooser.getDateEditor().getUiComponent().setFont(_font);
			// The latest selectable day is fixed at the moment this chooser is built.
			_chooser.setMaxSelectableDate(new Date());
			_chooser.setForeground(_fg);
			_chooser.setBackground(_bg);
			add(new TextPanel("Date:", _bg, _fg, _font), "cell 0 0");
			add(_chooser, "cell 1 0");
			add(new TextPanel("Time:", _bg, _fg, _font), "cell 0 1");

			_time = new JSpinner();
			_time.setForeground(_fg);
			_time.setBackground(_bg);
			SpinnerDateModel model = new SpinnerDateModel();
			model.setValue(date);
			// The spinner arrows step the SECOND field, while the editor shows hours, minutes and
			// AM/PM.
			model.setCalendarField(Calendar.SECOND);
			_time.setModel(model);
			JSpinner.DateEditor editor = new JSpinner.DateEditor(_time, "h:mm a");
			_time.setEditor(editor);
			JFormattedTextField textField = editor.getTextField();
			textField.setFont(_font);
			textField.setColumns(10);
			textField.setHorizontalAlignment(JFormattedTextField.LEADING);
			textField.addFocusListener(saver);
			add(_time, "cell 1 1, hmin pref+2");
		}

		public Date getDate() {
			// With no day chosen, the result is now. Otherwise the day and time are combined and
			// then clamped to now. For example, today plus 11:00 PM, read at 3 PM, is in the
			// future, so now is returned.
			Date date = _chooser.getDate();
			Date time = (Date) _time.getModel().getValue();
			Date now = new Date();
			Date result = now;
			if (date != null) {
				result = combineDateAndTime(date, time);
			}
			return result.after(now) ? now : result;
		}

		public void setDate(Date date) {
			// The spinner is updated first because the chooser's setDate fires a date change that
			// calls getDate. That call must already see the new time.
			_time.getModel().setValue(date);
			_chooser.setDate(date);
		}

		void save(Date d) {
		}

		private Date combineDateAndTime(Date date, Date time) {
			// Copies the 12-hour HOUR, MINUTE, SECOND and AM_PM from the time onto the day,
			// keeping the day's milliseconds. For example, day 10:15:30.250 AM and time 2:40:00 PM
			// give 2:40:00.250 PM on that day.
			Calendar day = GregorianCalendar.getInstance();
			Calendar timeCal = GregorianCalendar.getInstance();
			day.setTime(date);
			timeCal.setTime(time);
			day.set(Calendar.HOUR, timeCal.get(Calendar.HOUR));
			day.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
			day.set(Calendar.SECOND, timeCal.get(Calendar.SECOND));
			day.set(Calendar.AM_PM, timeCal.get(Calendar.AM_PM));
			return day.getTime();
		}

		public void propertyChange(PropertyChangeEvent evt) {
			// Only "date" events whose new value is a Date trigger a save, so clearing the chooser
			// to null saves nothing.
			if (evt.getNewValue() instanceof Date && evt.getPropertyName().equals("date")) {
				save(getDate());
			}
		}
	}

}
