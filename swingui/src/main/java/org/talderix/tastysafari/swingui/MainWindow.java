package org.talderix.tastysafari.swingui;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.talderix.tastysafari.data.ApplicationProperties;
import org.talderix.tastysafari.data.PostEntry;
import org.talderix.tastysafari.logic.DeliciousApi;
import org.talderix.tastysafari.logic.SafariBookmarkEditor;
import org.talderix.tastysafari.logic.SafariBookmarkMerger;
import org.talderix.tastysafari.logic.StatusListener;
import org.w3c.dom.Document;

public class MainWindow extends JFrame implements StatusListener, Runnable, KeyListener {



    //============================================================================
    // Instance Variables
    //----------------------------------------------------------------------------
    private String version = "";
    private Actions actions = new Actions();
    private HighlightFocuser highlightFocuser = new HighlightFocuser();

    private JTextField urlText = new JTextField("del.icio.us");
    private JTextField usernameText = new JTextField("");
    private JTextField passwordText = new JPasswordField();

    private JButton okButton = new JButton("Proceed");
    private JButton cancelButton = new JButton("Cancel");
    private JEditorPane stepText = new JEditorPane("text/html","");


    // Variables for processing steps and details
    private int currentStep = -1;
    private static String[] STEP_DESCRIPTIONS = {
        "Read existing Safari bookmark file",
        "Download bookmarks",
        "Process data",
        "Backup existing Safari bookmark file",
        "Write new Safari bookmark file",
    };
    private String[] stepDetails = new String[STEP_DESCRIPTIONS.length];

    private SafariBookmarkEditor bookmarkEditor = null;
    private ApplicationProperties properties = null;
    private volatile boolean cancelled = false;


    //============================================================================
    // Constructors
    //----------------------------------------------------------------------------
    public MainWindow() {
        super();
        bookmarkEditor = new SafariBookmarkEditor();
        resetStepDetails();
        initializeVersion();
        initializeGui();
        initializeEvents();
        initializeApple();
        initializePreferences();

        // Set the default field values
        //@todo When password is initialized
        urlText.setEditable( false );
        usernameText.setSelectionStart(0);
        usernameText.setSelectionEnd(usernameText.getText().length());
        usernameText.requestFocus();

    }


    //============================================================================
    // Methods
    //----------------------------------------------------------------------------

    //----------------------------------------------------------------------------
    /*
     *  Initialize the application version if it is available
     */
    private void initializeVersion() {
        //@todo allow this to run when playing in the IDE
        //set the version, it is placed in the property during
        //packaging.  Wrap it so that if it doesnt work - it will still run
        InputStream is = getClass().getResourceAsStream("/org/talderix/tastysafari/version.properties");
        if ( is == null ){
            return;
        }

        // Read in the properties
        Properties p = new Properties();
        try{
            p.load( is );
            is.close();
        }catch( Exception ignored ){
        }

        // Initialize a default value if there is no property
        String s = p.getProperty("version","");
        if( s == null || s.length() <= 0 || s.equals( "@VERSION@" ) ){
            return;
        }

        // Set the new version if everything has gone okay
        this.version = s;
    }


    //----------------------------------------------------------------------------
    /*
     *  Initialize the preferences
     */
    private void initializePreferences() {
        this.properties = null;
        try {
            properties = new ApplicationProperties();
            usernameText.setText( properties.getProperty( "username", System.getProperty("user.name") ) );
            passwordText.setText( properties.getProperty( "password", "" ) );
        } catch (IOException e) {
            //@todo log more detailed information about the thread that this is happening in
            JOptionPane.showMessageDialog( this, "Problem opening program preferences\n" +e.toString(), "Unexpected Error",JOptionPane.ERROR_MESSAGE);
        }
    }


    //----------------------------------------------------------------------------
    /*
     * Save the preferences and end the program when the window is disposed
     */
    public void dispose(){
        endProgram(); //@todo why would you need this here, maybe only when you close this window and not the entire program
        super.dispose();
    }


    //----------------------------------------------------------------------------
    /*
     *  Programmatically end the application
     */
    final void endProgram(){
        try {
            //@todo Only save if we were able to open them (actually only if changes have been made)                
            if( properties != null ){
                properties.setProperty( "username", usernameText.getText() );
                properties.setProperty( "password", passwordText.getText() );
                properties.save();
            }

        } catch (IOException e) {
            e.printStackTrace();  //@todo
        }

        //exit the system here, once a bookmark file being written is finished
        synchronized( bookmarkEditor ){
            System.exit(0);
        }
    }


    //----------------------------------------------------------------------------
    /*
     *  A simple handler for the Apple Quit event on the Mac
     */
    private void initializeApple(){
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Tasty Safari"); 
        System.setProperty("com.apple.laf.useScreenMenuBar", "true");    
        System.setProperty("apple.awt.brushMetalLook", "true");    

        Application macApp = Application.getApplication();    
        macApp.addApplicationListener( new ApplicationAdapter() {    
            public void handleQuit( ApplicationEvent e ){    
                endProgram();    
            } 
        } );
        macApp.setEnabledAboutMenu(false);    
        macApp.setEnabledPreferencesMenu(false);    

    }


    //----------------------------------------------------------------------------
    /*
     *  Reset the step details, but set them into a valid state
     */
    private void resetStepDetails(){
        currentStep = -1;
        stepDetails[0] = bookmarkEditor.getBookmarkFilename();
        stepDetails[1] = "0 item(s) downloaded";
        stepDetails[2] = "";
        stepDetails[3] = "There are currently " + bookmarkEditor.getBackupCount() + " previous backup(s)";
        stepDetails[4] = "0 bytes written";
        setStatus( "" );
    }


    //----------------------------------------------------------------------------
    /*
     *  Build and lay out the window components
     */
    private void initializeGui(){

        //---- Configure this frame ----
        setTitle( "Tasty Safari " + version );
        setSize( 400, 350 );      //@todo save this size in preferences

        //---- Configure the interactive components ----
        stepText.setOpaque( false );

        Dimension dim = getSize();
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation( (screen.width/2)-(dim.width/2), (screen.height/2)-(dim.height/2) );
        setResizable( false );

        //----  Lay them out ----
        // Since we are the contentPane and we have multiple items
        // layout the items in a grid
        Container cPane = getContentPane();
        cPane.setLayout( new GridBagLayout() );
        GridBagConstraints cons = new GridBagConstraints();

        // Add the url fields
        cons.gridx = 0; cons.gridy = 0;
        cons.fill = GridBagConstraints.NONE; cons.anchor = GridBagConstraints.EAST;
        cons.weightx = 0; cons.weighty = 0;
        cons.gridwidth = 1;
        cons.insets = new Insets(2, 15, 2, 2);
        cPane.add( new Label("Server"), cons );
        cons.gridx = cons.gridx + 1;
        cons.fill = GridBagConstraints.HORIZONTAL; cons.anchor = GridBagConstraints.WEST;
        cons.weightx = 1; cons.weighty = 0;
        cons.gridwidth = 3;
        cons.insets = new Insets(2, 2, 2, 15);
        cPane.add( urlText, cons );

        // Add the username fields
        cons.gridx = 0; cons.gridy = cons.gridy + 1;
        cons.fill = GridBagConstraints.NONE; cons.anchor = GridBagConstraints.EAST;
        cons.weightx = 0; cons.weighty = 0;
        cons.gridwidth = 1;
        cons.insets = new Insets(2, 15, 2, 2);
        cPane.add( new Label("Username"), cons );
        cons.gridx = cons.gridx + 1;
        cons.fill = GridBagConstraints.HORIZONTAL; cons.anchor = GridBagConstraints.WEST;
        cons.weightx = 1; cons.weighty = 0;
        cons.gridwidth = 3;
        cons.insets = new Insets(2, 2, 2, 15);
        cPane.add( usernameText, cons );

        // Add the password fields
        cons.gridx = 0; cons.gridy = cons.gridy + 1;
        cons.fill = GridBagConstraints.NONE; cons.anchor = GridBagConstraints.EAST;
        cons.weightx = 0; cons.weighty = 0;
        cons.gridwidth = 1;
        cons.insets = new Insets(2, 15, 2, 2);
        cPane.add( new Label("Password"), cons );
        cons.gridx = cons.gridx + 1;
        cons.fill = GridBagConstraints.HORIZONTAL; cons.anchor = GridBagConstraints.WEST;
        cons.weightx = 1; cons.weighty = 0;
        cons.gridwidth = 3;
        cons.insets = new Insets(2, 2, 2, 15);
        cPane.add( passwordText, cons );

        // Create the step text fields
        cons.gridx = 0; cons.gridy = cons.gridy + 1;
        cons.fill = GridBagConstraints.BOTH; cons.anchor = GridBagConstraints.CENTER;
        cons.weightx = 2; cons.weighty = 2;
        cons.gridwidth = 4;
        cons.insets = new Insets(2, 15, 2, 15);
        cPane.add( stepText, cons );

        // Add the buttons
        cons.gridx = 0; cons.gridy = cons.gridy + 1;
        cons.fill = GridBagConstraints.NONE; cons.anchor = GridBagConstraints.WEST;
        cons.weightx = 0; cons.weighty = 0;
        cons.gridwidth = 1;
        cons.insets = new Insets(15, 15, 15, 15);
        cPane.add( cancelButton, cons );
        cons.gridx = cons.gridx + 2;
        cons.fill = GridBagConstraints.HORIZONTAL; cons.anchor = GridBagConstraints.EAST;
        cons.weightx = 1; cons.weighty = 0;
        cons.gridwidth = 2;
        cons.insets = new Insets(15, 15, 15, 15);
        cPane.add( okButton, cons ); 

    }


    //----------------------------------------------------------------------------
    /*
     *  Wire up the button, key and focus listeners
     */
    private void initializeEvents(){
        setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );

        //---- Add events ----
        cancelButton.setEnabled( false );

        // Add action listeners to the buttons
        okButton.setActionCommand( "okButton" );
        okButton.addActionListener( actions );
        cancelButton.setActionCommand( "cancelButton" );
        cancelButton.addActionListener( actions );

        // Add keypress and focus listeners
        Component[] comps = getContentPane().getComponents();
        for( int i=0;i<comps.length;i++ ){
            if(comps[i] instanceof JTextField){
                ((JTextField) comps[i]).addFocusListener(highlightFocuser);
            }
            comps[i].addKeyListener( this );
        }
        addKeyListener( this );

    }


    //----------------------------------------------------------------------------
    /*
     * Set the status of the display so that the user knows what is going on
     */
    public void setStatus( String text ){

        // If there is text, then replace the processing step's text
        if( text != null && text.length() > 0 ){
            stepDetails[2] = text;
        }

        // Modify the display to show the current step, once the window is up on the event thread
        final String status = buildStatusString( currentStep );
        if( !isDisplayable() ){
            stepText.setText( status );
            return;
        }
        SwingUtilities.invokeLater( new Runnable() {
            public void run(){
                stepText.setText( status );
            }
        });
        return;
    }


    //----------------------------------------------------------------------------
    /*
     * Helper method to build up the status information
     */
    private String buildStatusString( int currentStep ){
        StringBuffer buf = new StringBuffer();

        // Initialize
        buf.append("<html><head></head><body>");

        buf.append("<b><u>Steps to be performed</u></b><br>");
        for( int i=0;i<STEP_DESCRIPTIONS.length;i++){
            buf.append("&nbsp;&nbsp;&nbsp;");

            // Write the step of their value
            if( currentStep == i ){
                buf.append("<b>");
            }
            buf.append("&raquo;&nbsp;");
            buf.append(STEP_DESCRIPTIONS[i]);
            if( currentStep == i ){
                buf.append("</b>");
            }
            buf.append("<br>");

            // Write the details of their value
            buf.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
            buf.append(stepDetails[i]);
            buf.append("<br>");
        }

        // Finish the string
        buf.append("</body></html>");

        // Return
        return buf.toString();
    }


    //----------------------------------------------------------------------------
    /*
     * Starts the procesing logic
     */
    private void startThread(){

        // Disable the inputs
        cancelled = false;
        enableControls( false );

        // Kick off the thread
        Thread thread = new Thread( this );
        thread.start();
    }


    //----------------------------------------------------------------------------
    /*
     * Stops the processing logic before its next download or the backup
     */
    private void stopThread(){
        cancelled = true;
    }


    //----------------------------------------------------------------------------
    /*
     * Enable the controls if you are not processing
     */
    private void enableControls( boolean enabled ){
        okButton.setEnabled( enabled );
        cancelButton.setEnabled( !enabled );
        usernameText.setEnabled( enabled );
        passwordText.setEnabled( enabled );

        // Change the wait cursor
        Cursor cursor = enabled ? Cursor.getDefaultCursor() : Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR );                
        Component[] comps = getComponents();
        for( int i=0;i<comps.length;i++ ){
            comps[i].setCursor( cursor );                    
        }

    }


    //============================================================================
    // Interface Implementations
    //----------------------------------------------------------------------------
    public void run(){

        // Initialize
        String operation = "initializing";
        int testDays = 0;
        int downCount = 0;
        Vector downloaded = new Vector();
        Document doc = null;
        resetStepDetails();

        try{

            // Attempt to get the test days
            try{
                testDays = Integer.parseInt( System.getProperty("tastysafari.throttle", "0") );
            }catch( Throwable ignored ){
                // Not a big deal set to 0 days
            }

            // Step 1
            currentStep = 0;
            setStatus("");
            doc = bookmarkEditor.load();

            // Step 2
            currentStep = currentStep + 1;
            setStatus("");

            // Attempt to contact the server to get the current date
            operation = "constructing API object";
            DeliciousApi api = new DeliciousApi( usernameText.getText(), passwordText.getText(), urlText.getText() );

            operation = "downloading dates";
            if( cancelled ){ return; }
            String[] dates = api.getInboxDates();
            if( testDays > 0 && dates.length > testDays ){
                String[] copy = new String[testDays];
                for( int i=0;i<testDays;i++){
                    copy[i] = dates[dates.length-testDays+i];
                }
                dates = copy;
            }

            stepDetails[currentStep] = "downloaded "+dates.length+" date(s)";
            setStatus( "" );

            // Download the posts for each day
            for( int i=0;i<dates.length;i++){

                // Update the label to say which one we are on
                operation = "downloading posts for date #" + i;

                // Actually download the post
                if( cancelled ){ return; }
                PostEntry[] posts = api.getInbox( dates[i] );
                downloaded.add( posts );
                downCount = downCount + posts.length;
            }

            // Download any posts that were published after the last date downloaded as part of this
            if( cancelled ){ return; }
            PostEntry[] posts = api.getInbox( null );
            stepDetails[currentStep] = stepDetails[currentStep]+", "+downCount+" total posts, "+posts.length+" most recent";


            // Step 3
            currentStep = currentStep + 1;
            setStatus( "" );

            // Turn each object into a bookmark file and merge
            SafariBookmarkMerger merger = new SafariBookmarkMerger();
            merger.setUsername( usernameText.getText() );
            merger.merge( doc, downloaded, posts, this, true, true, true );

            // Step 4
            currentStep = currentStep + 1;
            setStatus( "" );
            //@todo separate and display how many files exist in backups
            if( cancelled ){ return; }
            bookmarkEditor.backupBookmarks();
            stepDetails[currentStep] = "There are currently " + bookmarkEditor.getBackupCount() + " previous backup(s)";

            // Step 5
            currentStep = currentStep + 1;
            setStatus( "" );
            synchronized( bookmarkEditor ){
                bookmarkEditor.save( doc );
            }
            File file = new File(bookmarkEditor.getBookmarkFilename());
            stepDetails[currentStep] = ""+file.length()+" bytes written";

            // The process is done
            currentStep = -1;
            setStatus( "" );

        }catch( Throwable t ){
            t.printStackTrace();
            final String message = "Problem "+operation+":\n" +t.toString();
            SwingUtilities.invokeLater( new Runnable() {
                public void run(){
                    JOptionPane.showMessageDialog( MainWindow.this, message, "Unexpected Error",JOptionPane.ERROR_MESSAGE);
                }
            });

        }finally {
            // Enable the user controls back, on the event thread
            SwingUtilities.invokeLater( new Runnable() {
                public void run(){
                    enableControls( true );
                }
            });
            currentStep = -1;
            setStatus( "" );
        }
    }


    //============================================================================
    // Event Listeners
    //----------------------------------------------------------------------------
    /*
     *  Select the text in the text fields
     */
    public class HighlightFocuser implements FocusListener {

        public void focusGained(FocusEvent evt) {
            Object source = evt.getSource();

            if(source instanceof JTextField){
                JTextField textField = (JTextField)source;
                textField.setSelectionStart(0);
                textField.setSelectionEnd(textField.getText().length());
            }
        }

        public void focusLost(FocusEvent e) {
        }
    }


    //----------------------------------------------------------------------------
    /*
     *  An event listener for the Action buttons
     */
    public class Actions implements ActionListener {

        public void actionPerformed(ActionEvent event) {
            String command = event.getActionCommand();
            if( command == null ){
                command = "";
            }

            // Do the actions based on the command string
            if( command.equals( "okButton" ) ){
                startThread();
            }
            if( command.equals( "cancelButton" ) ){
                stopThread();
            }
        }
    }


    //----------------------------------------------------------------------------
    /*
     * Handles the keyboard events
     * @param e The event that has happened
     */
    public void keyPressed( KeyEvent e ){
        int code = e.getKeyCode();

        // Handle Escape to close the program
        if( code == KeyEvent.VK_ESCAPE ){
            endProgram();
        }

        // Handle Enter that causes the events
        else if( code == KeyEvent.VK_ENTER ){
            if( okButton.isEnabled() ){
                okButton.doClick();
            }
        }

        // Display other key hits
        else{
            System.out.println( code );
        }

    }


    //----------------------------------------------------------------------------
    public void keyReleased( KeyEvent e ){
    }


    //----------------------------------------------------------------------------
    public void keyTyped( KeyEvent e ){
    }


    //============================================================================
    // TEST and UTIL Methods
    //----------------------------------------------------------------------------
    public static void main( String[] args ){
        MainWindow window = new MainWindow();
        window.setVisible( true );
    }


}
