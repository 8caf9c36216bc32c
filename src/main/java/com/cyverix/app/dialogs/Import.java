/*
 * Shows a dialog that collects metadata for imported videos: a target list taken from the library,
 * title, a date choice, tags, description, location and a delete-source flag. The static show
 * method builds the instance, sets the checkbox and sticky folder, then runs DialogBase.show,
 * which calls getContent, getButtons and getHeader to build the layout. The Import button saves
 * the folder, delete flag and location fields to UserSettings and closes with true. Info then
 * copies the control values. Both combo boxes use their last entry as an editable free-entry item,
 * and the date combo turns its editor red when typed text does not parse.
 */
package com.cyverix.app.dialogs;

import com.cyverix.app.Lookup;
import com.cyverix.app.UserSettings;
import com.cyverix.app.model.AllItemsCollection;
import com.cyverix.app.model.DataModel;
import com.cyverix.app.model.ItemCollection;
import com.cyverix.app.model.Label;
import com.cyverix.app.model.Library;
import com.cyverix.app.ui.HintTextArea;
import com.cyverix.util.Misc;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * Import downloaded files from device.
 *
 */
public class Import extends DialogBase
{
    /**
     * Shows the dialog.
     *
     * @param folder Folder associated with the files, or null
     * @param deleteSource true to delete the source files, false otherwise
     * @param shotDate The date the video was shot, or null if none available to
     * use as an option in the dialog
     * @param allowDateShot If shotDate is null, setting allowDateShot to true
     * also offers the "Date shot" option, so the user can skip providing the
     * correct date shot via string entry.
     * @return Information gathered in the dialog, or null if the user canceled
     */
    public static Info show(Label folder, boolean deleteSource, Date shotDate,
        boolean allowDateShot)
    {
        // The constructor already sets the hints, restores the saved location and fills the date
        // choices, so only the per-call state is set here.
        Import dlg = new Import(shotDate, allowDateShot);
        dlg._deleteSource.setSelected(deleteSource);
        // This must be set before show runs, because getHeader reads _stickyFolder to preselect a
        // list. With no folder, the last list saved by the Import button is used, with an empty
        // default.
        dlg._stickyFolder = folder != null ? folder.getName() :
            UserSettings.getString(STICKY_FOLDER_KEY, "");

        // DialogBase.show returns true only after close(true), which only the Import button calls
        // here. The controls keep their values after dispose, so Info can still read them.
        if(dlg.show("Import"))
            return new Info(dlg);

        return null;
    }

    /* (non-Javadoc)
     * @see
     * com.cyverix.app.dialogs.DialogBase#getButtons()
     */
    protected List<JButton> getButtons()
    {
        // Import is added first, so DialogBase makes it the default button. On Windows it is also
        // reversed to the end.
        List<JButton> buttons = new ArrayList<JButton>();

        buttons.add(buttonImport(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Settings are written only on Import, so Cancel leaves the saved folder, flag
                    // and location unchanged. When the editable last entry is in use, the selected
                    // item can be text the user typed.
                    UserSettings.putString(STICKY_FOLDER_KEY, (String)
                        _libraryFolders.getSelectedItem());
                    UserSettings.putBoolean(DELETE_SOURCE_KEY,
                        _deleteSource.isSelected());
                    UserSettings.putString(LOC_PLACE_KEY,
                        _editPlace.getText());
                    UserSettings.putString(LOC_CITY_KEY,
                        _editCity.getText());
                    UserSettings.putString(LOC_STATE_KEY,
                        _editState.getText());
                    UserSettings.putString(LOC_ZIP_KEY,
                        _editZip.getText());
                    UserSettings.putString(LOC_COUNTRY_KEY,
                        _editCountry.getText());
                    close(true);
                }
            }));

        // buttonCancel passes a null listener, so createButton makes it call close(false). show
        // then gets false and the static show returns null.
        buttons.add(buttonCancel());

        return buttons;
    }

    /* (non-Javadoc)
     * @see
     * com.cyverix.app.dialogs.DialogBase#getHeader()
     */
    protected JPanel getHeader()
    {
        // Two columns with trailing-aligned labels, and the combo is fixed at 280 pixels wide.
        JPanel header = new JPanel(
            new MigLayout("fill, ins 20 2 2 2, wrap 2", "[align trailing][]"));

        header.add(new JLabel("List:"));
        header.add(_libraryFolders, "width 280!");

        String newFolderName = "New List...";
        Library library = DataModel.get().getLibrary();
        // Collections are listed in library order, skipping AllItemsCollection.
        for(int i = 0; i < library.getSize(); ++i)
        {
            ItemCollection folder = library.getElementAt(i);
            if(folder instanceof AllItemsCollection)
                continue;
            String name = folder.getName();
            // A collection named exactly like the sentinel is skipped, so "New List..." appears
            // once, as the last item.
            if(newFolderName.compareTo(name) == 0)
                continue;

            _libraryFolders.addItem(name);
            // The match ignores case. If several names match, the last one added stays selected.
            // With no match, the combo keeps its default selection, the first item added.
            if(_stickyFolder.compareToIgnoreCase(name) == 0)
                _libraryFolders.setSelectedItem(name);
        }

        // The sentinel is always last, and both the editable check below and the listener rely on
        // that position.
        _libraryFolders.addItem(newFolderName);
        if(_stickyFolder.compareToIgnoreCase(newFolderName) == 0)
            _libraryFolders.setSelectedItem(newFolderName);

        // The combo is editable only when the sentinel is selected. For example, with three lists
        // plus the sentinel, getItemCount is 4, and selecting index 3 gives 4 == 3 + 1.
        _libraryFolders.setEditable(_libraryFolders.getItemCount() ==
            _libraryFolders.getSelectedIndex() + 1);

        _libraryFolders.addActionListener(new AbstractAction()
            {
                /** Called when new list is selected. */
                public void actionPerformed(ActionEvent e)
                {
                    JComboBox cb = (JComboBox)e.getSource();

                    // The index is -1 when the editor holds typed text that is not in the list.
                    // The editable state is then left alone, so typing can continue.
                    if(cb.getSelectedIndex() >= 0)
                    {
                        if(cb.getItemCount() == cb.getSelectedIndex() + 1)
                        {
                            cb.setEditable(Boolean.TRUE);
                            // Selecting all of the text means the user's typing replaces the "New
                            // List..." text.
                            cb.getEditor().selectAll();
                        }
                        else
                        {
                            cb.setEditable(Boolean.FALSE);
                        }
                    }
                }
            });

        return header;
    }

    /* (non-Javadoc)
     * @see
     * com.cyverix.app.dialogs.DialogBase#getContent()
     */
    protected JPanel getContent()
    {
        // first row always contains the message
        _cpane.add(getMemo(), "span 2 1, alignx center, width 500!");

        // With wrap 2, each label is followed by its control, and the control goes into the
        // growing second column. Each label must therefore be added before its control.
        _cpane.add(new JLabel("Title:"));
        initEdit(_editTitle);

        _cpane.add(new JLabel("Date:"));
        _dateChoice.setFont(_font12);
        _cpane.add(_dateChoice, "growx");

        _cpane.add(new JLabel("Tags:"));
        initEdit(_editTags);

        _cpane.add(new JLabel("Description:"));
        // The description is styled here rather than through initEdit, because the scroll pane is
        // what goes into the panel, not the text area.
        _editDescription.setFont(_font12);
        _editDescription.setHintForeground(s_hintForeground);
        _editDescription.setHintBackground(s_hintBackground);
        _editDescription.setLineWrap(Boolean.TRUE);
        _editDescription.setWrapStyleWord(Boolean.TRUE);
        _editDescription.setRows(2);
        _editDescriptionScrollPane.setVerticalScrollBarPolicy(
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        _cpane.add(_editDescriptionScrollPane, "growx");

        _cpane.add(new JLabel("Place:"));
        initEdit(_editPlace);

        _cpane.add(new JLabel("City:"));
        initEdit(_editCity);

        _cpane.add(new JLabel("State / Province:"));
        initEdit(_editState);

        _cpane.add(new JLabel("Zip / Postal Code:"));
        initEdit(_editZip);

        _cpane.add(new JLabel("Country:"));
        initEdit(_editCountry);

        // The empty label fills the label column, so the checkbox lands in the control column.
        _cpane.add(new JLabel(""));
        _cpane.add(_deleteSource);

        return _cpane;
    }

    /**
     * Creates the memo label.
     *
     * @return The label
     */
    private static JComponent getMemo()
    {
        // getFontCssString puts the default label font first in the body style, so the memo
        // matches the rest of the dialog's text.
        String html = String.format(
            "<html><body style='padding: 14 10 10 10; %1$s'><center><b>" +
            "Add Description:</b><br>Add Description to all downloaded " +
            "videos? (optional)<br></center></body></html>", getFontCssString());
        JComponent comp = Misc.createReadOnlyLabel(html);
        comp.setFocusable(Boolean.FALSE);
        return comp;
    }

    /**
     * Initializes (adds) one edit control.
     *
     * @param edit The control to initialize
     */
    private void initEdit(final HintTextArea edit)
    {
        // Adds to _cpane, so this call also places the control right after the label that came
        // before it.
        _cpane.add(edit, "growx");

        edit.setFont(_font12);
        edit.setHintForeground(s_hintForeground);
        edit.setHintBackground(s_hintBackground);
        // Gives the multi-line HintTextArea the look of a single text field.
        edit.setBorder(UIManager.getBorder("TextField.border"));
    }

    /**
     * Determines whether or not the specified date is in the range
     * expected for today.
     *
     * @param shotDate The date to test or null for false
     * @return true if in range, false otherwise
     */
    private boolean dateIsInRange(Date shotDate)
    {
        // Null counts as out of range. The constructor checks null separately to choose its date
        // entries.
        if(shotDate == null)
            return false;

        // if the shot date is not within a day of now, there's a problem
        Calendar cal = GregorianCalendar.getInstance();
        // The window runs from 24 hours before now to 24 hours after, with both ends excluded by
        // after and before.
        cal.add(Calendar.DATE, -1);
        Date yesterday = cal.getTime();
        cal.add(Calendar.DATE, 2);
        Date tomorrow = cal.getTime();

        return shotDate.after(yesterday) && shotDate.before(tomorrow);
    }

    /**
     * Constructor.
     */
    private Import(Date shotDate, boolean allowDateShot)
    {
        // Set hints
        _editTitle.setHint("Name your experience");
        _editTags.setHint(
            "Keywords to help people find your video (separate with commas)");
        _editDescription.setHint("Tell us more about your experience...");
        _editPlace.setHint("Name of mountain, park, or area (ex: Whistler)");

        // Set deleteSource text
        _deleteSource.setText(
            "Delete imported files from the device after successful transfer");

        // Restore saved location and set auto-completes
        _editPlace.setText(UserSettings.getString(LOC_PLACE_KEY, null));
        _editCity.setText(UserSettings.getString(LOC_CITY_KEY, null));
        _editState.setText(UserSettings.getString(LOC_STATE_KEY, null));
        _editState.addToAutocompleteStrings(Lookup.getStateNames());
        _editZip.setText(UserSettings.getString(LOC_ZIP_KEY, null));
        _editCountry.setText(UserSettings.getString(LOC_COUNTRY_KEY, null));
        _editCountry.addToAutocompleteStrings(Lookup.getCountryNames());

        // Date choices
        final String dateShot = "Date shot";

        // There are three cases. With no date, Date imported comes first, and Date shot is offered
        // only if allowDateShot is set. With a date in range, Date shot comes first and so is the
        // default selection. With a date out of range, Date imported comes first, followed by Date
        // shot annotated with the camera's date.
        if(dateIsInRange(shotDate) || shotDate == null)
        {
            if(shotDate == null)
            {
                _dateChoice.addItem(DATE_IMPORTED);
                if(allowDateShot)
                    _dateChoice.addItem(dateShot);
            }
            else
            {
                _dateChoice.addItem(dateShot);
                _dateChoice.addItem(DATE_IMPORTED);
            }
        }
        else
        {
            // user's camera date is out of range
            String shotDateString = s_dateFormat.format(shotDate);
            // The entry still starts with "Date shot", so the listener's startsWith test and
            // Info.getDate treat it as the shot date.
            String dateShotIncorrectString = dateShot +
                " (current camera date is " + shotDateString + ")";
            _dateChoice.addItem(DATE_IMPORTED);
            _dateChoice.addItem(dateShotIncorrectString);
        }

        // This free-entry item is always last, and the listener detects it by position.
        _dateChoice.addItem("Enter date (mm/dd/yyyy)...");

        _dateChoice.addActionListener(new AbstractAction()
            {
                // Called when date is selected
                public void actionPerformed(ActionEvent e)
                {
                    JComboBox cb = (JComboBox)e.getSource();
                    int idx = cb.getSelectedIndex();

                    // A non-negative index means an item was picked from the list. An index of -1
                    // means typed text was committed in the editor.
                    if(idx >= 0)
                    {
                        if(cb.getItemCount() == idx + 1)
                        {
                            cb.setEditable(Boolean.TRUE);
                            // The foreground is reset because earlier bad input may have left it
                            // red.
                            cb.getEditor().getEditorComponent().
                                setForeground(Color.black);
                            cb.getEditor().selectAll();
                        }
                        else
                        {
                            cb.setEditable(Boolean.FALSE);
                        }
                    }
                    else
                    {
                        String text = (String)cb.getSelectedItem();
                        // Fixed choices are never checked as dates.
                        if(text == null || text.startsWith(dateShot) ||
                           DATE_IMPORTED.equals(text))
                        {
                            cb.getEditor().getEditorComponent().
                                setForeground(Color.black);
                        }
                        else
                        {
                            try
                            {
                                // s_dateFormat is non-lenient, so out-of-range fields, such as
                                // month 13, throw. Dates before the epoch or after now are also
                                // rejected. The thrown exception sends these to the same red path.
                                Date dt = s_dateFormat.parse(text);
                                if(dt.before(new Date(0)) || dt.after(new Date()))
                                    throw new Exception();

                                cb.getEditor().getEditorComponent().
                                    setForeground(Color.black);
                            }
                            catch(Exception ignored)
                            {
                                cb.getEditor().getEditorComponent().
                                    setForeground(Color.red);
                            }
                        }
                    }
                }
            });
    }

    /**
     * Import Info.
     */
    public static final class Info
    {
        public Info(Import imp)
        {
            // Each value is copied as it stands. Date keeps the raw combo string, and getDate
            // interprets it later.
            Folder = (String)imp._libraryFolders.getSelectedItem();
            Title = imp._editTitle.getText();
            Date = (String)imp._dateChoice.getSelectedItem();
            Tags = imp._editTags.getText();
            Description = imp._editDescription.getText();
            Place = imp._editPlace.getText();
            City = imp._editCity.getText();
            State = imp._editState.getText();
            Zip = imp._editZip.getText();
            Country = imp._editCountry.getText();
            DeleteSource = imp._deleteSource.isSelected();
        }

        /**
         * Gets the date.
         *
         * @return null if the date shot was chosen, otherwise the entered
         * date, or the current date if none was entered or it is invalid
         */
        public Date getDate()
        {
            // The prefix test covers both the plain "Date shot" entry and the annotated one that
            // shows the camera date. A null return means use the shot date.
            if(Date != null && Date.startsWith("Date shot"))
                return null;

            // The current time is the fallback for "Date imported", for text that does not parse
            // and for out-of-range dates.
            Date date = new Date();

            if(DATE_IMPORTED.equals(Date))
                return date;

            try
            {
                Date dt = s_dateFormat.parse(Date);
                // These are the same bounds the date listener uses. The placeholder "Enter date
                // (mm/dd/yyyy)..." does not parse, so it also yields now.
                if(!dt.before(new Date(0)) && !dt.after(date))
                    date = dt;
            }
            catch(Exception ignored)
            {
            }

            return date;
        }

        public final String Folder, Title, Date, Tags, Description, Place, City,
            State, Zip, Country;
        public final boolean DeleteSource;
    }

    private static final String STICKY_FOLDER_KEY =
        "cyverix.import.sticky-folder";

    private static final String DELETE_SOURCE_KEY =
        "cyverix.import.delete-source-checkbox";

    private static final String DATE_SHOT = "Date shot";
    /**
     * The listener and Info.getDate compare against this value exactly, so changing the displayed
     * text changes how the choice is read.
     */
    private static final String DATE_IMPORTED = "Date imported";

    public static final String LOC_PLACE_KEY = "cyverix.import.location.place";
    public static final String LOC_CITY_KEY = "cyverix.import.location.city";
    public static final String LOC_STATE_KEY = "cyverix.import.location.state";
    public static final String LOC_ZIP_KEY = "cyverix.import.location.zip";
    public static final String LOC_COUNTRY_KEY =
        "cyverix.import.location.country";

    private final JPanel _cpane = new JPanel(new MigLayout("fill, ins 2, wrap 2",
        "[align trailing][grow]"));
    /**
     * Every HintTextArea starts with one row and 24 columns. Description is set to two rows in
     * getContent.
     */
    private static final int s_cols = 24, s_rows = 1;
    private static final java.awt.Color
        s_hintForeground = new java.awt.Color(0x666666),
        s_hintBackground = new java.awt.Color(0xEFEFEF);
    private static final java.awt.Font _font12 = new java.awt.Font("Verdana",
        java.awt.Font.PLAIN, 12);

    private static final SimpleDateFormat s_dateFormat = new SimpleDateFormat(
        "MM/dd/yyyy");
    /**
     * Non-lenient parsing makes values such as 02/30 fail instead of rolling over into the next
     * month. The listener and getDate count on this.
     */
    static
    {
        s_dateFormat.setLenient(false);
    }

    /**
     * Filled in getHeader from the library, and the "New List..." sentinel is added last.
     */
    private final JComboBox
        _libraryFolders = new JComboBox();

    private final HintTextArea
        _editTitle = new HintTextArea(s_rows, s_cols),
        _editTags = new HintTextArea(s_rows, s_cols),
        _editDescription = new HintTextArea(s_rows, s_cols),
        _editPlace = new HintTextArea(s_rows, s_cols),
        _editCity = new HintTextArea(s_rows, s_cols),
        _editState = new HintTextArea(s_rows, s_cols),
        _editZip = new HintTextArea(s_rows, s_cols),
        _editCountry = new HintTextArea(s_rows, s_cols);

    private final JComboBox
        _dateChoice = new JComboBox();

    private final JScrollPane
        _editDescriptionScrollPane = new JScrollPane(_editDescription);

    private final JCheckBox
        _deleteSource = new JCheckBox();

    /**
     * Replaced by the static show before the header is built.
     */
    private String _stickyFolder = "";
}
