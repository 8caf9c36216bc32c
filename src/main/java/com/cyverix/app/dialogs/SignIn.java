/*
 * Sign-in dialog that collects a username and password, prefilled from stored user settings,
 * checks that neither is empty, and then asks RemoteUser to authenticate against the REST base
 * URI. On success both values are saved through UserSettings, the dialog closes with true and a
 * confirmation is queued. A mismatch or a thrown Error puts text in the red error label and
 * repacks the dialog. The header link closes the dialog with false and queues the registration
 * command.
 */
package com.cyverix.app.dialogs;

import com.cyverix.app.Controller;
import com.cyverix.app.Main;
import com.cyverix.app.UserSettings;
import com.cyverix.rest.RemoteUser;
import com.cyverix.util.Misc;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.miginfocom.swing.MigLayout;

public final class SignIn extends DialogBase
{    
    /**
     * Both fields start with the stored credentials so a returning user need not retype them.
     */
    private final JTextField _editUsername = new JTextField(UserSettings.getUsername());
    private final JPasswordField _editPassword = new JPasswordField(UserSettings.getPassword());
    /**
     * Shared by validate and the Sign in handler, which clears it at the start of each attempt.
     */
    private JLabel _errorText = new JLabel();

    public static boolean show(){
        return new SignIn().show( "Select Username" );
    }

    @Override
    protected List<JButton> getButtons(){
        List<JButton> list = new ArrayList<JButton>();
        JButton b = createButton("Sign in", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Cleared first so a message from an earlier attempt doesn't linger after a later
                // one.
                _errorText.setText("");
                String username = new String(_editUsername.getText());
                String password = new String(_editPassword.getPassword());

                if(!validate(username, password)){
                    // Repacking resizes the dialog so the message just set fits.
                    _dlg.pack();
                    return;
                }

                RemoteUser ru = new RemoteUser(Main.getRestBaseUri());
                try{
                    if(ru.authenticate(username, password)){
                        // Credentials are stored only after the server accepts them.
                        UserSettings.putEncryptedString("cyverix.username", _editUsername.getText());
                        UserSettings.putEncryptedString("cyverix.password", new String(_editPassword.getPassword()));
                        close(true);
                        // Queued so the message box opens after the current handler, including the
                        // close, has finished.
                        EventQueue.invokeLater(new Runnable(){
                            public void run(){
                                MessageBox.showInfo("Thank you", "You are now signed in to CyveRix.com");
                            }
                        });
                    }else{
                        _errorText.setText("The username and password do not match.");
                        _dlg.pack();
                    }
                }catch(Error err){
                    _errorText.setText("Error: " + err.getMessage());
                    _dlg.pack();
                }
            }
        });
        list.add(b);

        b = buttonCancel();
        list.add(b);
        
        return list;
    }
    
    @Override
    protected JPanel getContent() {
        // Four columns hold both label and field pairs on one row: right-aligned label, a field at
        // least 100 px wide, a 20 px gap, then the second pair; width is capped at 620.
        JPanel cpane = new JPanel(new MigLayout("fill, wrap 4, width ::620","[align right][fill,100:]20[align left][fill,100:]","[]rel[]rel"));
        
        String text = String.format("<html><body style='%1$s'>", getFontCssString());
        text += "<b>Sign in to CyveRix.com</b><br><a href=''>Don't have an account? Register and share your adventrues ></a><br><br>";
        text += "</body></html>";
        JEditorPane memo = Misc.createReadOnlyLabel(text);
        memo.addHyperlinkListener(new HyperlinkListener(){
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Only clicks act on the link; hover entry and exit events are ignored.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    close(false);
                    // Registration is deferred until the close has been processed.
                    EventQueue.invokeLater(new Runnable(){
                        public void run(){
                            Controller.commandToolsRegisterUser();
                        }
                    });
                }
            }
        });
        // Keeps keyboard focus moving between the input fields.
        memo.setFocusable(false);
        cpane.add(memo, "align left,spanx 4");

        cpane.add(new JLabel("User Name:"));
        cpane.add(_editUsername, "growx");
        cpane.add(new JLabel("Password:"));
        cpane.add(_editPassword, "growx");
        cpane.add(_errorText, "align left,spanx 4");
        
        return cpane;
    }
    
    private boolean validate(String username, String password){
        // Username is checked first, so with both empty only its message shows; whitespace-only
        // input passes.
        boolean valid = username != null && !"".equals(username);
        if(!valid){
            _errorText.setText("Please fill in the username.");
            return valid;
        }
        valid = password != null && !"".equals(password);
        if(!valid){
            _errorText.setText("Please fill in the password.");
            return valid;
        }
        return true;
    }
    
    /**
     * Private, so instances come only from show.
     */
    private SignIn(){
        _errorText.setForeground(Color.RED);
    }
}
