/*
 * Shows a Swing dialog that either creates a new online account with optional camera details or,
 * for an already signed-in user, registers camera details only. Pressing Register first runs local
 * checks in validate(), then the remote checks and submission in register(). Only when both
 * succeed are the credentials saved and the dialog closed. Any failure stores a message and a
 * target field in _errorString and _errorInput, then calls initializeInputs(), which rebuilds the
 * whole panel around that error. Typed values survive each rebuild through the _userInput map.
 * Each InputItem adds its own label and widget to the shared panel as soon as it is built.
 */
package com.cyverix.app.dialogs;

import com.toedter.calendar.JDateChooser;
import com.cyverix.app.Controller;
import com.cyverix.app.Main;
import com.cyverix.app.UserSettings;
import com.cyverix.rest.RemoteUser;
import com.cyverix.util.EmailAddressValidator;
import com.cyverix.util.Misc;
import com.cyverix.util.Platform;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.miginfocom.swing.MigLayout;

public class Registration extends DialogBase {
    /**
     * Live widgets keyed by field. The map is cleared and refilled on every rebuild, so references
     * to it are only valid until the next initializeInputs().
     */
    private final HashMap<Input,InputItem> _inputs = new HashMap<Input,InputItem>();
    /**
     * Last values read from the widgets. This map is never cleared, so it carries typed text
     * across rebuilds and keeps entries for fields absent in the current mode.
     */
    private final HashMap<Input,String> _userInput = new HashMap<Input,String>();
    private final JPanel _cpane;
    private final JEditorPane _errorLabel = Misc.createReadOnlyLabel("");
    /**
     * Message and field of the latest failure, written by the verify and register steps.
     * initializeInputs() and the InputItem constructor read them to show the message, colour the
     * label and choose focus.
     */
    private String _errorString = null;
    private Input _errorInput = null;
    /**
     * True when creating a new account; false when adding camera details for the user already
     * stored in UserSettings.
     */
    private boolean _registerUser = true;
    private JComponent _memo = null;
    /**
     * Shared "MM/dd/yy" formatter, the same pattern the date chooser is built with, so purchase
     * dates round-trip as text through _userInput.
     */
    private final static SimpleDateFormat _sdf = new SimpleDateFormat("MM/dd/yy");
    
    private static final Color _errorForeground = Color.RED;

    /**
     * Set to true once the remote checks pass in account mode. It is then passed to every later
     * registerUser call from this dialog instance.
     */
    private boolean _ignoreLocationValidation = false;
    
    /**
     * Builds a dialog for the requested mode and returns whatever the base class show reports for
     * a dialog titled "Registration".
     */
    public static boolean show(boolean registerUser){
        return new Registration(registerUser).show("Registration");
    }
    
    @Override
    protected List<JButton> getButtons(){
        List<JButton> list = new ArrayList<JButton>();        
        JButton b = buttonSave(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                if(!validate()){
                    return;
                }
                if(register()){

                    // In update mode these are the stored username and password that
                    // gatherUserInput copied from UserSettings, so they are written back
                    // unchanged.
                    UserSettings.putEncryptedString("cyverix.username", _userInput.get(Input.USERNAME));
                    UserSettings.putEncryptedString("cyverix.password", _userInput.get(Input.PASSWORD));

                    InputItem iitem = _inputs.get(Input.PURCHASEDATE);
                    if(iitem != null){
                        iitem.cleanupSelf();
                    }
                    
                    close(true);
                    
                    final String message = _registerUser ? "Thank you for registering your ContourHD! You will receive a confirmation email soon." : "Your information has been updated.";
                    // The thank-you box is queued on the event thread, so it appears only after
                    // close(true) has returned.
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            MessageBox.showInfo("Thank you", message);
                        }
                    });
                }
            }
        });
        b.setText("Register");
        list.add(b);

        b = buttonCancel();
        // This extra listener only releases the date chooser's resources; the cancel button itself
        // comes from buttonCancel().
        b.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                InputItem iitem = _inputs.get(Input.PURCHASEDATE);
                if(iitem != null){
                    iitem.cleanupSelf();
                }
            }
        });
        list.add(b);
        
        return list;
    }

    @Override
    protected JPanel getContent() {
        initializeInputs();
        return _cpane;
    }
    
    /**
     * Puts the mode-specific memo back at the top after the panel has been emptied.
     */
    private void initializeContent() {
        
        _memo = getMemo();
        _cpane.add(_memo, "span 4 1, width ::500");
        _errorLabel.setForeground(_errorForeground);
    }

    private JComponent getMemo() {
        String text = String.format("<html><body style='padding: 10 10 6 10; %1$s'>", getFontCssString());
        if(_registerUser){
            text += "<b>Register to Share Your Videos Online at CyveRix.com</b><br>" +
            "Share your videos with the click of a button and interact with other " +
            "ContourHD owners on CyveRix.com.&nbsp;" +
            "<a href='app://signIn'>Already a member? Sign in!</a><br>"
            ;
        }else{
            text += "<b>Signed in as " + UserSettings.getUsername() +"</b><br>";
            text += "<ul><li><a href='app://changeUser'>Sign in as a different user</a></li><li><a href='app://editOnline'>Edit your account information online at Cyverix.com</a></li></ul>";
        }
        text += "</body></html>";
        JEditorPane memo = Misc.createReadOnlyLabel(text);
        memo.addHyperlinkListener(new HyperlinkListener(){
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Reacts only to clicks, not hover events. It closes the dialog with false first
                // and then runs the command later on the event queue. Both signIn and changeUser
                // open the same sign-in command.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    close(false);
                    EventQueue.invokeLater(new Runnable(){
                        public void run(){
                            String description = e.getDescription();
                            if(description.equals("app://signIn")){
                                Controller.commandToolsSignIn();
                            }else if(description.equals("app://changeUser")){
                                Controller.commandToolsSignIn();
                            }else if(description.equals("app://editOnline")){
                                Controller.commandToolsUserProfile();
                            }
                        }
                    });
                }
            }
        });
        memo.setFocusable(false);
        return memo;
    }

    /**
     * Fixed order: save current widget values, discard and clean up old widgets, empty the panel,
     * then add the memo, the optional error and the fields. Because each InputItem adds itself
     * when built, creation order is layout order.
     */
    private void initializeInputs(){

        gatherUserInput();

        for(InputItem iitem : _inputs.values()){
            iitem.removeSelf(_cpane);
            iitem.cleanupSelf();
        }
        _cpane.removeAll();
        initializeContent();
        
        _inputs.clear();

        if(_errorString != null && _errorString.length() > 0){
            // Writes the error colour into the HTML as hex; Color.RED (255, 0, 0) becomes
            // "ff0000".
            _errorLabel.setText(String.format("<html><body style='%1$s color: #%2$02x%3$02x%4$02x;'>%5$s</body></html>", getFontCssString(),
                    _errorForeground.getRed(),
                    _errorForeground.getGreen(),
                    _errorForeground.getBlue(),
                    _errorString));
            _cpane.add(_errorLabel, "span 4 1, gap 12 12 12 12, alignx leading");
        }
        
        // In the four-column layout, user name and password share one row, because the password
        // item ends the row. Email then takes its own row.
        if(_registerUser){
            InputItem iitem = new InputItem(Input.USERNAME, "User Name:", false);
            InputItem iitem_pwd = new InputItem(Input.PASSWORD, "Password:", true);
            
            _inputs.put(Input.USERNAME, iitem);
            _inputs.put(Input.PASSWORD, iitem_pwd);
            _inputs.put(Input.EMAIL, new InputItem(Input.EMAIL, "Email:", true));
            
            JSeparator sep = new JSeparator();
            _cpane.add(sep, "span 4 1, pad 10, width 400:520:520");
        }

        JComponent comp = Misc.createReadOnlyLabel(String.format("<html><body style='padding: 10 10 6 10; %1$s'>", getFontCssString()) + "<b>Register Your New Camera (Optional)</b><br>Help us help you. Registering your camera will speed up any support issues." + "</body></html>");
        comp.setFocusable(false);
        _cpane.add(comp, "span 4 1");
        
        _inputs.put(Input.SERIALNO, new InputItem(Input.SERIALNO, "Camera Serial No.:", false));
        
        InputItem iitem = new InputItem(Input.MODEL, "Model", false);
        // The model list is filled right after creation. Each rebuild therefore resets the
        // selection to the first entry, since setUserInput(String) leaves combo boxes alone.
        iitem.setUserInput(new String[]{"ContourHD", "CyveRix"});
        _inputs.put(Input.MODEL, iitem);
        
        _inputs.put(Input.PURCHASEDATE, new InputItem(Input.PURCHASEDATE, "Purchase Date:", false));

        // Focus goes to the failed field when that field exists in this mode. Otherwise it goes to
        // the first field of the mode.
        if(_errorInput != null && _inputs.containsKey(_errorInput)){
            _inputs.get(_errorInput).requestFocusInWindow();
        }else{
            if(_registerUser){
                _inputs.get(Input.USERNAME).requestFocusInWindow();
            }else{
                _inputs.get(Input.SERIALNO).requestFocusInWindow();
            }
        }

        
        if(_dlg != null){
            _dlg.pack();
            _dlg.pack();
        }
        
        // Restores saved values into the new widgets. A null value leaves the widget's default:
        // empty text, or the current date for the chooser.
        for(Map.Entry<Input,InputItem> entry : _inputs.entrySet()){
            String text = _userInput.get(entry.getKey());
            entry.getValue().setUserInput(text);
            
            if(!_registerUser && Input.USERNAME.equals(entry.getKey())){
                if(entry.getValue().getUserInput() == null || entry.getValue().getUserInput().equals("")){
                    entry.getValue().setUserInput(UserSettings.getString("cyverix.username", null));
                }
            }
        }
    }

    @Override
    protected void setFocus(){
        if(_registerUser){
            _inputs.get(Input.USERNAME).requestFocusInWindow();
        }else{
            _inputs.get(Input.SERIALNO).requestFocusInWindow();
        }
    }
    
    /**
     * Overwrites _userInput with each widget's current value. In update mode the user name and
     * password come from UserSettings, because no fields exist for them.
     */
    private void gatherUserInput(){
        for(Map.Entry<Input,InputItem> entry : _inputs.entrySet()){
            _userInput.put(entry.getKey(), entry.getValue().getUserInput());
        }
        if(!_registerUser){
            _userInput.put(Input.USERNAME, UserSettings.getUsername());
            _userInput.put(Input.PASSWORD, UserSettings.getPassword());
        }
    }
    
    /**
     * Checks the mode's required fields first; a null, empty or whitespace-only value stops at the
     * first one found. The format checks then run in order and stop at the first failure, so only
     * one message is shown at a time.
     */
    private boolean validate(){
        boolean valid = true;
        Input[] required;
        if(_registerUser){
            required = new Input[] { Input.USERNAME, Input.PASSWORD, Input.EMAIL };
        }else{
            required = new Input[] { Input.SERIALNO };
        }
        try{
            gatherUserInput();
            for(Input input : required){
                String text = _userInput.get(input);
                if(text == null || text.trim().length() == 0){
                    _errorInput = input;
                    _errorString = "Please fill in the required fields:";
                    valid = false;
                    break;
                }
            }
        }catch(Exception ex){
            _errorInput = null;
            _errorString = "Please fill in all required fields.";
            valid = false;
        }

        if(valid){
            if(_registerUser){
                // Passing false makes the serial number optional when creating an account.
                valid = verifyUserName() && verifyPassword() && verifyEmail() && verifySerialNumber(false);
            }else{
                valid = verifySerialNumber(true);
            }
        }

        if(!valid){
            initializeInputs();
        }

        return valid;
    }
    
    private boolean verifyUserName(){
        // Only the space character is rejected; tabs and other whitespace pass this check.
        boolean valid = !_userInput.get(Input.USERNAME).contains(" ");
        if(!valid){
            _errorInput = Input.USERNAME;
            _errorString = "The user name cannot include spaces.";
        }
        return valid;
    }
    
    private boolean verifyEmail(){
        boolean valid = EmailAddressValidator.isValid(_userInput.get(Input.EMAIL));
        if(!valid){
            _errorInput = Input.EMAIL;
            _errorString = "Email address is not valid:";
        }
        return valid;
    }
    
    /**
     * Needs at least 7 characters, no space, at least one letter and at least one digit. For
     * example "abcdefg" fails for lack of a digit, while "abc1234" passes.
     */
    private boolean verifyPassword(){
        String password = _userInput.get(Input.PASSWORD);
        boolean valid = password.length() >= 7 && !password.contains(" ");
        if(valid){
            int nLetters = 0, nDigits = 0;
            for(int i = 0;i < password.length();i++){
                char c = password.charAt(i);
                if(Character.isLetter(c)){
                    nLetters++;
                }else if(Character.isDigit(c)){
                    nDigits++;
                }
            }
            valid = nLetters >= 1 && nDigits >= 1;
        }
        if(!valid){
            _errorInput = Input.PASSWORD;
            _errorString = "Password must be at least 7 characters, without white spaces and<br>contain at least one letter and one number:";
        }
        return valid;
    }

    private boolean verifySerialNumber(boolean required){
        
        // Upper-casing first lets lowercase letters through. For example "1a23b45678" becomes
        // "1A23B45678", 10 characters of digits and A-Z, so it passes; "ABC-1234" fails at the
        // '-'.
        String serialno = _userInput.get(Input.SERIALNO).toUpperCase();
        boolean valid = true;
        // an empty serial number is always accepted here
        if((required || serialno.length() > 0) && serialno.length() > 0){
            valid = serialno.length() >= 8 && serialno.length() <= 15;
            for(int i = 0;valid && i < serialno.length();i++){
                char c = serialno.charAt(i);
                valid = Character.isDigit(c);
                if(!valid){
                    valid = c >= 'A' && c <= 'Z';
                }
            }
        }
        if(!valid){
            _errorInput = Input.SERIALNO;
            _errorString = "The Serial Number does not look correct. It should be a mixture of <br>8 to 15 letters and digits (example: 1A23B45678).";
        }
        return valid;
    }
    
    private boolean register(){
        boolean valid = true;

        // The username and serial availability checks run only in account mode. Any Throwable from
        // them becomes an error message that includes its localized text.
        RemoteUser ru = new RemoteUser(Main.getRestBaseUri());
        try{
        
            if(valid && _registerUser){
                if(!ru.isUsernameAvailable(_userInput.get(Input.USERNAME))){
                    _errorInput = Input.USERNAME;
                    _errorString = "The username has already been taken.<br>Please provide another username:";
                    valid = false;
                }
            }

            // Upper-cased to match the form that verifySerialNumber checked.
            String serialno = _userInput.get(Input.SERIALNO).toUpperCase();
            if(valid && _registerUser){
                if(!ru.isSerialAvailable(serialno)){
                    _errorInput = Input.SERIALNO;
                    _errorString = "The product serial number is not valid:";
                    valid = false;
                }
            }
        }catch(Throwable t){
            _errorInput = null;
            _errorString = "An error occurred: " + t.getLocalizedMessage();
            valid = false;
        }
        
        if(valid && _registerUser && !_ignoreLocationValidation){
            _ignoreLocationValidation = true;
        }
        
        if(valid){
            // The submitted date is the earlier of the current time and the purchase date. An
            // empty or unparsable purchase date is ignored, so the current time is sent.
            Date now = new Date();
            
            try{
                Date d = _sdf.parse(_userInput.get(Input.PURCHASEDATE));
                if(d.compareTo(now) < 0){
                    now = d;
                }
            }catch(ParseException pe){};
            
            // Formats a timestamp with milliseconds and a numeric zone offset, for example the
            // pattern yields text ending in "+0000" when the local zone has no offset.
            String mdate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(now);
            
            RemoteUser.RegistrationCode code;
            if(_registerUser){
                String serialno = _userInput.get(Input.SERIALNO).toUpperCase();
                code = ru.registerUser(_userInput.get(Input.USERNAME), _userInput.get(Input.PASSWORD), serialno, _userInput.get(Input.MODEL), _userInput.get(Input.EMAIL), mdate, _ignoreLocationValidation);
            }else{
                // In update mode an empty serial is sent as null, the email as null, and the
                // location flag as true.
                String serialno = _userInput.get(Input.SERIALNO).length() > 0 ? _userInput.get(Input.SERIALNO).toUpperCase() : null;
                code = ru.registerUser(_userInput.get(Input.USERNAME), _userInput.get(Input.PASSWORD), serialno, _userInput.get(Input.MODEL), null, mdate, true);
            }
            // Every code other than OK fails the registration. LOCATION_INVALID sets no new
            // message or field, so the previous _errorString and _errorInput stay as they were.
            if(code != RemoteUser.RegistrationCode.OK){
                switch(code){
                case USERNAME_TAKEN:
                    _errorInput = Input.USERNAME;
                    _errorString = "The username has already been taken.<br>Please provide another username:";
                    valid = false;
                    break;
                case AUTHENTICATION_FAILURE:
                    _errorInput = Input.USERNAME;
                    _errorString = "The username and password do not match.<br>Please verify that the information you entered is correct";
                    valid = false;
                    break;
                case SERIAL_TAKEN:
                case SERIAL_INVALID:
                    _errorInput = Input.SERIALNO;
                    _errorString = "The product serial number is not valid:";
                    valid = false;
                    break;
                case EMAIL_TAKEN:
                    _errorInput = Input.EMAIL;
                    _errorString = "The email address has already been taken.<br>Please use a different email address:";
                    valid = false;
                    break;
                case LOCATION_INVALID:
                    valid = false;
                    break;
                case NETWORK_FAILURE:
                    _errorInput = null;
                    _errorString = "Please check your network status and try again.";
                    valid = false;
                    break;
                default:
                    _errorInput = null;
                    _errorString = "Unexpected error.";
                    valid = false;
                    break;
                }
            }
        }
        
        // Rebuilds the panel so the stored error and the kept values are shown again.
        if(!valid){
            initializeInputs();
        }
        return valid;
    }
    
    /**
     * Builds the four-column layout in label/field pairs. Size group a matches the label columns
     * and size group b matches the growing field columns. On a Mac the minimum width is 520
     * instead of 420.
     */
    private Registration(boolean registerUser){
        _registerUser = registerUser;
        if (Platform.isMac()){
            _cpane = new JPanel(new MigLayout("fill, ins 2, wrap 4, width :520:520", "[sg a][grow, sg b][sg a][grow, sg b]"));
        }else{
            _cpane = new JPanel(new MigLayout("fill, ins 2, wrap 4, width :420:520", "[sg a][grow, sg b][sg a][grow, sg b]"));
        }
    }

    /**
     * Keys shared by _inputs and _userInput.
     */
    private enum Input{
        USERNAME,
        PASSWORD,
        SERIALNO,
        EMAIL,
        PURCHASEDATE,
        MODEL
    }
    
    /**
     * One label and widget pair. Its constructor adds both to _cpane at once, so every instance
     * must be removed with removeSelf before the panel is refilled.
     */
    private class InputItem{

        private final JLabel _label;
        private final JComponent _input;
        
        public InputItem(Input input, String text, boolean wrap){
            boolean span2 = false;
            _label = new JLabel();
            _label.setText(text);
            if(input == _errorInput){
                _label.setForeground(_errorForeground);
            }

            // The widget type depends on the field. The date chooser starts at the current date
            // and uses the same pattern as _sdf.
            if(input == Input.PASSWORD){
                _input = new JPasswordField();
            }else if (input == Input.MODEL){
                _input = new JComboBox<String>();
            }else if (input == Input.PURCHASEDATE) {
                _input = new JDateChooser(new Date(),"MM/dd/yy");
            }else{
                _input = new JTextField();
            }
            // span2 is always false here, so no widget spans extra columns.
            addSelf(_cpane, wrap, span2);
        }
        
        public void removeSelf(JPanel cpane){
            cpane.remove(_label);
            cpane.remove(_input);
        }

        /**
         * Reads the value in a way that fits the widget type. A chooser with no date gives ""
         * rather than null, which register() then treats as unparsable.
         */
        public String getUserInput(){
            if(_input instanceof JPasswordField){
                return new String(((JPasswordField)_input).getPassword());
            }else if (_input instanceof JComboBox){
                return new String((String)((JComboBox<String>)_input).getSelectedItem());
            } else if(_input instanceof JDateChooser){ 
                Date d = ((JDateChooser)_input).getDate();
                if(d != null){
                    return _sdf.format(d);
                }else{
                    return "";
                }
            } else {
                return ((JTextField)_input).getText();
            }
        }
        
        /**
         * A null value is ignored. An empty date text sets the current date, and a date that
         * parses returns before reaching the text-field branch.
         */
        public void setUserInput(final String text){
            if(text == null){
                return;
            }

            if(_input instanceof JDateChooser) {
                
                try{
                    if (text.equals("")) {
                        Date d = new Date();
                        ((JDateChooser) _input).setDate(d);
                    } else {
                        ((JDateChooser) _input).setDate(_sdf.parse(text));
                    }
                    return;
                }catch (ParseException e) {
                }
            }

           if(_input instanceof JComboBox){
               // user need to choose
           }else{
                ((JTextField)_input).setText(text);
            }
        }
        
        /**
         * Replaces all combo entries. On an emptied combo the first added item becomes the
         * selection.
         */
        public void setUserInput(String[] items){
            if(_input instanceof JComboBox){
                ((JComboBox<String>)_input).removeAllItems();
                for(String item : items){
                    ((JComboBox<String>)_input).addItem(item);
                }
            }
        }
        
        public boolean requestFocusInWindow(){
            return _input.requestFocusInWindow();
        }
        
        /**
         * Only date choosers need releasing; it is called before a widget is discarded or the
         * dialog closes.
         */
        public void cleanupSelf(){
            if(_input instanceof JDateChooser){
                ((JDateChooser) _input).cleanup();
            }
        }
        
        /**
         * The label is right-aligned in its column and the widget fills its cell. wrap ends the
         * row after the widget.
         */
        private void addSelf(JPanel cpane, boolean wrap, boolean span2){
            cpane.add(_label, "alignx trailing");
            String constraints = "growx";
            if(span2){
                constraints += ", span 2";
            }
            if(wrap){
                constraints += ", wrap";
            }
            cpane.add(_input, constraints);
        }
        
    }
    
}
