/*
 * Swing frame that collects a user name, password and options, then on Proceed runs a worker
 * thread through five steps: load the Safari bookmark file, download posts with DeliciousApi,
 * merge them into the loaded document, back up the old file and save the new one. Progress is
 * shown as HTML in stepText, rebuilt by setStatus from currentStep and the stepDetails array; the
 * merger reports into the same display through the StatusListener interface. The volatile
 * cancelled flag, set by the Cancel button, is checked by the worker between network calls.
 * Preferences are loaded at construction and saved by endProgram, which exits the JVM while
 * holding the editor's lock, so a save that is under way finishes first.
 */
package org.talderix.tastysafari.swingui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;

import org.talderix.tastysafari.data.ApplicationProperties;
import org.talderix.tastysafari.data.PostEntry;
import org.talderix.tastysafari.logic.DeliciousApi;
import org.w3c.dom.Document;

/**
 * The frame is its own Runnable: run() is the worker body that startThread launches on a new
 * thread.
 */
public class MainWindow extends javax.swing.JFrame implements org.talderix.tastysafari.logic.StatusListener, Runnable, java.awt.event.KeyListener {
    /**
     * Stays empty unless the version resource holds a real value; initializeVersion runs before
     * initializeGui, so the window title can include it.
     */
    private String version = "";
    private Actions actions = new Actions();
    private HighlightFocuser highlightFocuser = new HighlightFocuser();
    private javax.swing.JTextField urlText = new javax.swing.JTextField("del.icio.us");
    private javax.swing.JTextField usernameText = new javax.swing.JTextField("");
    private javax.swing.JTextField passwordText = new javax.swing.JPasswordField();
    private javax.swing.JCheckBox checkboxRecent = new javax.swing.JCheckBox("Individual recent item links");
    private javax.swing.JCheckBox checkboxDeliciousHome = new javax.swing.JCheckBox("Delicious homepage");
    private javax.swing.JCheckBox checkboxMyDelicious = new javax.swing.JCheckBox("My Delicious");
    private javax.swing.JCheckBox checkboxDeliciousInbox = new javax.swing.JCheckBox("My Inbox");
    private javax.swing.JRadioButton radioSubscriptions = new javax.swing.JRadioButton("subscriptions");
    private javax.swing.JRadioButton radioBookmarks = new javax.swing.JRadioButton("bookmarks");
    private javax.swing.JButton okButton = new javax.swing.JButton("Proceed");
    private javax.swing.JButton cancelButton = new javax.swing.JButton("Cancel");
    private javax.swing.JEditorPane stepText = new javax.swing.JEditorPane("text/html", "");
    /**
     * Index into STEP_DESCRIPTIONS of the step shown in bold; -1 means no step is bold.
     */
    private int currentStep = -1;
    private static String[] STEP_DESCRIPTIONS = {
        "Read existing Safari bookmark file",
        "Download bookmarks",
        "Process data",
        "Backup existing Safari bookmark file",
        "Write new Safari bookmark file"
    };
    /**
     * Parallel to STEP_DESCRIPTIONS: one detail line per step, and index 2 holds the latest status
     * text.
     */
    private String[] stepDetails = new String[STEP_DESCRIPTIONS.length];
    private org.talderix.tastysafari.logic.SafariBookmarkEditor bookmarkEditor = null;
    private ApplicationProperties properties = null;
    private PreviewPanel previewPanel = new PreviewPanel();
    /**
     * Written on the event thread by Cancel and read by the worker thread, so it is volatile.
     */
    private volatile boolean cancelled = false;

    public MainWindow() {
        // Create the editor so we can query backup details as part of setup
        bookmarkEditor = new org.talderix.tastysafari.logic.SafariBookmarkEditor();

        // Initialize static version of views
        resetStepDetails();

        // Basic setup happens here
        initializeVersion();
        // Order matters: the title needs the version, the event setup walks the components that
        // initializeGui added, and the preference loading fires the change listeners that
        // initializeEvents registered, which updates the preview.
        initializeGui();
        initializeEvents();
        initializeApple();
        initializePreferences();

        // Finally, prevent users from changing the url text
        urlText.setEditable(false);
        // Selects all of the user name so that typing replaces it.
        usernameText.setSelectionStart(0);
        usernameText.setSelectionEnd(usernameText.getText().length());
        usernameText.requestFocus();
    }

    private void initializeVersion() {
        InputStream is = getClass().getResourceAsStream("/org/talderix/tastysafari/version.properties");
        // Without the resource, the title carries no version.
        if (is == null) {
            return;
        }
        Properties props = new Properties();
        try {
            props.load(is);
            is.close();
        }
        catch (Exception e) {
            // Ignore
        }
        String tmpVersion = props.getProperty("version", "");
        // The literal "@VERSION@" token counts as no version.
        if ((tmpVersion != null)  &&  (tmpVersion.length() > 0)  &&  (!tmpVersion.equals("@VERSION@"))) {
            version = tmpVersion;
        }
    }

    private void initializePreferences() {
        // If the constructor throws, properties stays null and endProgram skips saving.
        properties = null;
        try {
            properties = new ApplicationProperties();
            // The default user name is the operating system login name.
            usernameText.setText(properties.getProperty("username", System.getProperty("user.name")));
            passwordText.setText(properties.getProperty("password", ""));
            checkboxRecent.setSelected(properties.getProperty("recent", "false").equalsIgnoreCase("true"));
            checkboxDeliciousHome.setSelected(properties.getProperty("home", "true").equalsIgnoreCase("true"));
            checkboxMyDelicious.setSelected(properties.getProperty("my", "true").equalsIgnoreCase("true"));
            checkboxDeliciousInbox.setSelected(properties.getProperty("inbox", "true").equalsIgnoreCase("true"));
            // Any stored value other than "subscriptions", in any case, selects bookmarks.
            if (properties.getProperty("download", "subscriptions").equalsIgnoreCase("subscriptions")) {
                radioSubscriptions.setSelected(true);
            }
            else {
                radioBookmarks.setSelected(true);
            }
        }
        catch (IOException ex1) {
            javax.swing.JOptionPane.showMessageDialog(this, "Problem opening program preferences\n" + ex1.toString(), "Unexpected Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * <code>dispose</code> overrides the <code>JFrame</code> dispose method to give us
     * a chance to gracefully close things
     */
    public void dispose() {
        endProgram();
        super.dispose();
    }

    /**
     * Writes each control's state under the same keys that initializePreferences reads, then ends
     * the JVM.
     */
    final void endProgram() {
        setVisible(false);
        try {
            if (properties != null) {
                properties.setProperty("username", usernameText.getText());
                properties.setProperty("password", passwordText.getText());
                properties.setProperty("recent", checkboxRecent.isSelected() ? "true" : "false");
                properties.setProperty("home", checkboxDeliciousHome.isSelected() ? "true" : "false");
                properties.setProperty("my", checkboxMyDelicious.isSelected() ? "true" : "false");
                properties.setProperty("inbox", checkboxDeliciousInbox.isSelected() ? "true" : "false");
                properties.setProperty("download", radioSubscriptions.isSelected() ? "subscriptions" : "bookmarks");
                properties.save();
            }
        }
        catch (IOException ex1) {
            // A failed save is only printed; the program still exits.
            ex1.printStackTrace();
        }
        // a bookmark file being written is finished first
        synchronized (bookmarkEditor) {
            // run() holds the same lock around save, so the exit waits until a write in progress
            // completes. The backup step is not under this lock.
            System.exit(0);
        }
    }

    private void initializeApple() {
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", "Tasty Safari");
        System.setProperty("com.apple.laf.useScreenMenuBar", "true");
        System.setProperty("apple.awt.brushMetalLook", "true");
        com.apple.eawt.Application app = com.apple.eawt.Application.getApplication();
        app.addApplicationListener(new com.apple.eawt.ApplicationAdapter() {
            // Routes the application Quit menu through endProgram, so preferences are saved there
            // too.
            public void handleQuit(com.apple.eawt.ApplicationEvent e) {
                endProgram();
            }
        });
        app.setEnabledAboutMenu(false);
        app.setEnabledPreferencesMenu(false);
    }

    private void resetStepDetails() {
        currentStep = -1;
        // Step 0 shows the path of the bookmark file.
        stepDetails[0] = bookmarkEditor.getBookmarkFilename();
        stepDetails[1] = "0 items downloaded";
        stepDetails[2] = "";
        // Plural example: a count of 1 gives "1 previous backup", and 0 gives "0 previous
        // backups".
        stepDetails[3] = "There are currently " + bookmarkEditor.getBackupCount() + " previous backup" + ((bookmarkEditor.getBackupCount() == 1) ? "" : "s");
        stepDetails[4] = "0 bytes written";
        // The status detail was already cleared above, so the empty argument only redraws the
        // text.
        setStatus("");
    }

    private void initializeGui() {
        setTitle("Tasty Safari " + version);
        setSize(652,500);
        stepText.setOpaque(false);
        java.awt.Dimension windowSize = getSize();
        java.awt.Dimension desktopSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the window: on a 1440×900 screen this gives 720-326=394 and 450-250=200.
        setLocation((desktopSize.width/2)-(windowSize.width/2), (desktopSize.height/2)-(windowSize.height/2));
        setResizable(false);

        // Construct user interface
        java.awt.Container c = getContentPane();
        // Column 0 holds the labels, columns 1 to 3 the inputs, and column 4 the preview, which
        // spans the first six rows.
        c.setLayout(new java.awt.GridBagLayout());
        java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();

        // First row: Server URL;
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.fill = java.awt.GridBagConstraints.NONE;
        gbc.anchor = java.awt.GridBagConstraints.EAST;
        gbc.weightx = 0.0; gbc.weighty = 0.0;
        gbc.gridwidth = 1;
        gbc.insets = new java.awt.Insets(2,15,2,2);
        c.add(new java.awt.Label("Server"), gbc);
        gbc.gridx++;
        gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbc.anchor = java.awt.GridBagConstraints.WEST;
        gbc.weightx = 1.0; gbc.weighty = 0.0;
        gbc.gridwidth = 3;
        gbc.insets = new java.awt.Insets(2,2,2,15);
        c.add(urlText, gbc);

        // Second row: Username
        gbc.gridx = 0; gbc.gridy++;
        gbc.fill = java.awt.GridBagConstraints.NONE;
        gbc.anchor = java.awt.GridBagConstraints.EAST;
        gbc.weightx = 0.0; gbc.weighty = 0.0;
        gbc.gridwidth = 1;
        gbc.insets = new java.awt.Insets(2,15,2,2);
        c.add(new java.awt.Label("Username"), gbc);
        gbc.gridx++;
        gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbc.anchor = java.awt.GridBagConstraints.WEST;
        gbc.weightx = 1.0; gbc.weighty = 0.0;
        gbc.gridwidth = 3;
        gbc.insets = new java.awt.Insets(2,2,2,15);
        c.add(usernameText, gbc);

        // Third row: Password
        gbc.gridx = 0; gbc.gridy++;
        gbc.fill = java.awt.GridBagConstraints.NONE;
        gbc.anchor = java.awt.GridBagConstraints.EAST;
        gbc.weightx = 0.0; gbc.weighty = 0.0;
        gbc.gridwidth = 1;
        gbc.insets = new java.awt.Insets(2,15,2,2);
        c.add(new java.awt.Label("Password"), gbc);
        gbc.gridx++;
        gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbc.anchor = java.awt.GridBagConstraints.WEST;
        gbc.weightx = 1.0; gbc.weighty = 0.0;
        gbc.gridwidth = 3;
        gbc.insets = new java.awt.Insets(2,2,2,15);
        c.add(passwordText, gbc);

        // Fourth row: Subscriptions
        gbc.gridx = 0; gbc.gridy++;
        gbc.fill = java.awt.GridBagConstraints.NONE;
        gbc.anchor = java.awt.GridBagConstraints.EAST;
        gbc.weightx = 0.0; gbc.weighty = 0.0;
        gbc.gridwidth = 1;
        gbc.insets = new java.awt.Insets(2,15,2,2);
        c.add(new java.awt.Label("Download my"), gbc);
        gbc.gridx++;
        gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbc.anchor = java.awt.GridBagConstraints.WEST;
        gbc.weightx = 1.0; gbc.weighty = 0.0;
        gbc.gridwidth = 3;
        gbc.insets = new java.awt.Insets(2,2,2,15);
        // The ButtonGroup makes the two radio buttons exclusive.
        javax.swing.ButtonGroup aGroup = new javax.swing.ButtonGroup();
        aGroup.add(radioSubscriptions);
        aGroup.add(radioBookmarks);
        javax.swing.JPanel aRadioPanel = new javax.swing.JPanel();
        aRadioPanel.setLayout(new javax.swing.BoxLayout(aRadioPanel, javax.swing.BoxLayout.X_AXIS));
        aRadioPanel.add(radioSubscriptions);
        aRadioPanel.add(radioBookmarks);
        c.add(aRadioPanel, gbc);

        // Fifth row: Delicious homepage
        gbc.gridx = 0; gbc.gridy++;
        gbc.fill = java.awt.GridBagConstraints.NONE;
        gbc.anchor = java.awt.GridBagConstraints.NORTHEAST;
        gbc.weightx = 0.0; gbc.weighty = 0.0;
        gbc.gridwidth = 1;
        gbc.insets = new java.awt.Insets(2,15,2,2);
        c.add(new java.awt.Label("Include bookmarks for:"), gbc);
        gbc.gridx++;
        gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbc.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gbc.weightx = 1.0; gbc.weighty = 0.0;
        gbc.gridwidth = 3;
        gbc.insets = new java.awt.Insets(2,2,2,15);
        javax.swing.JPanel aPanel = new javax.swing.JPanel();
        aPanel.setLayout(new javax.swing.BoxLayout(aPanel, javax.swing.BoxLayout.Y_AXIS));
        javax.swing.JCheckBox aPopBox = new javax.swing.JCheckBox("Popup bookmarking window", true);
        aPopBox.setSelected(true);
        // Always checked and disabled, so the user cannot change it.
        aPopBox.setEnabled(false);
        aPanel.add(aPopBox);
        aPanel.add(checkboxDeliciousHome);
        aPanel.add(checkboxMyDelicious);
        aPanel.add(checkboxDeliciousInbox);
        aPanel.add(checkboxRecent);
        c.add(aPanel, gbc);

        // Second to last row: step status text area
        gbc.gridx = 0; gbc.gridy++;
        gbc.fill = java.awt.GridBagConstraints.BOTH;
        gbc.anchor = java.awt.GridBagConstraints.CENTER;
        // The larger weights give the step text the spare space.
        gbc.weightx = 2.0; gbc.weighty = 2.0;
        gbc.gridwidth = 4;
        gbc.insets = new java.awt.Insets(2,15,2,15);
        c.add(stepText, gbc);

        // Last row: cancel and ok buttons
        gbc.gridx = 0; gbc.gridy++;
        gbc.fill = java.awt.GridBagConstraints.NONE;
        gbc.anchor = java.awt.GridBagConstraints.WEST;
        gbc.weightx = 0.0; gbc.weighty = 0.0;
        gbc.gridwidth = 1;
        gbc.insets = new java.awt.Insets(15,15,15,15);
        c.add(cancelButton, gbc);
        // Skipping to column 2 leaves column 1 empty between Cancel and Proceed; Proceed spans
        // columns 2 and 3.
        gbc.gridx += 2;
        gbc.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gbc.anchor = java.awt.GridBagConstraints.EAST;
        gbc.weightx = 1.0; gbc.weighty = 0.0;
        gbc.gridwidth = 2;
        gbc.insets = new java.awt.Insets(15,15,15,15);
        c.add(okButton, gbc);

        // Preview panel
        gbc.gridx = 4; gbc.gridy = 0;
        gbc.fill = java.awt.GridBagConstraints.NONE;
        gbc.anchor = java.awt.GridBagConstraints.NORTH;
        // gridheight 6 covers the first six rows; it is the last component added, so the value
        // affects nothing else.
        gbc.gridwidth = 1; gbc.gridheight = 6;
        gbc.weightx = 1.0; gbc.weighty = 1.0;
        javax.swing.JPanel aPreviewBox = new javax.swing.JPanel();
        aPreviewBox.setLayout(new BorderLayout());
        aPreviewBox.add(new javax.swing.JLabel("Preview:"), BorderLayout.NORTH);
        aPreviewBox.add(previewPanel, BorderLayout.CENTER);
        aPreviewBox.setBorder(new javax.swing.border.CompoundBorder(new javax.swing.border.EtchedBorder(javax.swing.border.EtchedBorder.LOWERED), new javax.swing.border.EmptyBorder(5,5,5,5)));
        aPreviewBox.setBackground(Color.white);
        c.add(aPreviewBox, gbc);
    }

    private void initializeEvents() {
        // Closing the window calls the dispose override, which saves preferences and exits.
        setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
        // Cancel stays disabled until a run starts; enableControls swaps it with Proceed.
        cancelButton.setEnabled(false);
        okButton.setActionCommand("okButton");
        okButton.addActionListener(actions);
        cancelButton.setActionCommand("cancelButton");
        cancelButton.addActionListener(actions);
        // Only direct children of the content pane are covered, so checkboxes and radios inside
        // the inner panels get no key listener. The password field is a JTextField, so it also
        // gets the select-on-focus behaviour.
        java.awt.Component[] items = getContentPane().getComponents();
        for (int i = 0; i < items.length; i++) {
            if (items[i] instanceof javax.swing.JTextField) ((javax.swing.JTextField)items[i]).addFocusListener(highlightFocuser);
            items[i].addKeyListener(this);
        }
        addKeyListener(this);
        // A single listener serves all six toggles and rebuilds the whole preview on any change.
        javax.swing.event.ChangeListener aCheckListener = new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent e) {
                updatePreview();
            }
        };
        checkboxDeliciousHome.addChangeListener(aCheckListener);
        checkboxMyDelicious.addChangeListener(aCheckListener);
        checkboxDeliciousInbox.addChangeListener(aCheckListener);
        checkboxRecent.addChangeListener(aCheckListener);
        radioSubscriptions.addChangeListener(aCheckListener);
        radioBookmarks.addChangeListener(aCheckListener);
    }

    private void updatePreview() {
        previewPanel.setHomeVisible(checkboxDeliciousHome.isSelected());
        previewPanel.setMyVisible(checkboxMyDelicious.isSelected());
        previewPanel.setInboxVisible(checkboxDeliciousInbox.isSelected());
        previewPanel.setLinksVisible(checkboxRecent.isSelected());
        previewPanel.setShowPeople(radioSubscriptions.isSelected());
        previewPanel.updateCenter();
    }

    public void setStatus(String status) {
        // A null or empty status keeps the earlier text in the step 2 line; a non-empty one
        // replaces it, so merger messages appear under "Process data".
        if ((status != null)  &&  (status.length() > 0)) stepDetails[2] = status;
        // The text is built on the calling thread, so it reflects the state at the moment of the
        // call.
        final String text = buildStatusString(currentStep);
        // once the window is up, only the event thread changes it
        if (!isDisplayable()) stepText.setText(text);
        else javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                stepText.setText(text);
            }
        });
    }

    /**
     * Each step renders as two lines: "» description", bold when it equals step, then an indented
     * detail; for step 2, only "Process data" is bold.
     */
    private String buildStatusString(int step) {
        StringBuffer temp  = new StringBuffer();
        temp.append("<html><head></head><body>");
        temp.append("<b><u>Steps to be performed</u></b><br>");
        for (int i = 0; i < STEP_DESCRIPTIONS.length; i++) {
            temp.append("&nbsp;&nbsp;&nbsp;");
            if (step == i) temp.append("<b>");
            temp.append("&raquo;&nbsp;").append(STEP_DESCRIPTIONS[i]);
            if (step == i) temp.append("</b>");
            temp.append("<br>");
            temp.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
            temp.append(stepDetails[i]);
            temp.append("<br>");
        }
        temp.append("</body></html>");
        return temp.toString();
    }

    private void startThread() {
        // Cleared before each run, so an earlier Cancel does not stop the new run.
        cancelled = false;
        enableControls(false);
        (new Thread(this)).start();
    }

    private void stopThread() {
        // Only raises the flag: the worker stops at its next check, and a request already in
        // flight completes first.
        cancelled = true;
    }
    
    private void enableControls(boolean enable) {
        okButton.setEnabled(enable);
        cancelButton.setEnabled(!enable);
        usernameText.setEnabled(enable);
        passwordText.setEnabled(enable);
        checkboxRecent.setEnabled(enable);
    }

    public void run() {
        String processingStep = "initializing";
        Document doc;
        String[] dates;
        int throttle = 0;
        int postCount = 0;
        Vector posts = new Vector();
        PostEntry[] entries;
        boolean subscriptionsExist = false;
        // Read once at the start; it is compared case-insensitively with each post's user below.
        String user = usernameText.getText();
        resetStepDetails();
        try {
            // The tastysafari.throttle system property limits how many dates are fetched; a
            // missing or unparsable value gives 0, which means no limit.
            throttle = Integer.parseInt(System.getProperty("tastysafari.throttle", "0"));
        }
        catch (Throwable t) {
            throttle = 0;
        }

        try {
            // Read existing Safari bookmarks
            currentStep = 0;
            setStatus("");
            doc = bookmarkEditor.load();
            currentStep++;
            setStatus("");

            // Get all posts
            processingStep = "constructing API object";
            DeliciousApi api = new DeliciousApi(usernameText.getText(), passwordText.getText(), urlText.getText());
            processingStep = "downloading dates";
            // With bookmarks selected no inbox dates are fetched, so subscriptionsExist stays
            // false and the user's own posts are downloaded below.
            dates = new String[0];
            if (cancelled) return;
            if (radioSubscriptions.isSelected()) dates = api.getInboxDates();
            if ((throttle > 0)  &&  (dates.length > throttle)) {
                String [] latest = new String[throttle];
                for (int i = 0; i < throttle; i++) {
                    // Keeps the last throttle entries: with 10 dates and throttle 3, indexes 7, 8
                    // and 9 are kept.
                    latest[i] = dates[(dates.length - throttle) + i];
                }
                dates = latest;
            }
            stepDetails[currentStep] = "downloaded " + dates.length + " date" + ((dates.length == 1) ? "" : "s");
            setStatus("");
            for (int i = 0; i < dates.length; i++) {
                processingStep = "downloading posts for date #" + i;
                if (cancelled) return;
                entries = api.getInbox(dates[i]);
                // Once any inbox post belongs to this user, the separate download of the user's
                // own posts below is skipped.
                if (!subscriptionsExist) {
                    for (int x = 0; x < entries.length; x++) {
                        if (entries[x].getUser().equalsIgnoreCase(user)) subscriptionsExist = true;
                    }
                }
                // Each date's array becomes one batch; the merger receives the batches in this
                // order.
                posts.add(entries);
                postCount += entries.length;
            }
            stepDetails[currentStep] = "downloading posts for " + user;
            setStatus("");
            if (!subscriptionsExist) {
                if (cancelled) return;
                dates = api.getDates();
                for (int i = 0; i < dates.length; i++) {
                    if (cancelled) return;
                    entries = api.getPosts(dates[i]);
                    posts.add(entries);
                    postCount += entries.length;
                }
            }
            // Stays null when recent links are off, and the merger then adds no recent links.
            entries = null;
            if (checkboxRecent.isSelected()) {
                if (cancelled) return;
                // With a null date, the inbox result is used as the recent list.
                entries = api.getInbox(null);
                stepDetails[currentStep] = "Downloaded " + postCount + " post" + ((postCount == 1) ? "" : "s") + ", " +
                        entries.length  + " most recent";
            }
            else {
                stepDetails[currentStep] = "Downloaded " + postCount + " post" + ((postCount == 1) ? "" : "s");
            }

            currentStep++;
            setStatus("");
            org.talderix.tastysafari.logic.SafariBookmarkMerger merger = new org.talderix.tastysafari.logic.SafariBookmarkMerger();
            merger.setUsername(usernameText.getText());
            // Passing this as the listener sends merger progress to setStatus and so into the step
            // 2 line.
            merger.merge(doc, posts, entries, this, checkboxDeliciousHome.isSelected(), checkboxMyDelicious.isSelected(), checkboxDeliciousInbox.isSelected());
            currentStep++;
            setStatus("");
            // This is the last cancel check; after it, the backup and the save run to completion.
            if (cancelled) return;
            // The existing file is backed up before it is overwritten.
            bookmarkEditor.backupBookmarks();
            stepDetails[currentStep] = "There are currently " + bookmarkEditor.getBackupCount() + " previous backup" + ((bookmarkEditor.getBackupCount() == 1) ? "" : "s");
            currentStep++;
            setStatus("");
            synchronized (bookmarkEditor) {
                bookmarkEditor.save(doc);
            }
            File bfile = new File(bookmarkEditor.getBookmarkFilename());
            // The size is read from the file on disk after the save.
            stepDetails[currentStep] = "" + bfile.length() + " bytes written";
            // -1 removes the bold while keeping every step's details on screen.
            currentStep = -1;
            setStatus("");
        }
        catch (Throwable ex1) {
            ex1.printStackTrace();
            // processingStep names the last stage that set it, which may be earlier than the step
            // that actually failed.
            final String message = "Problem " + processingStep + ":\n" + ex1.toString();
            // The dialog is shown on the event thread, not on this worker.
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(MainWindow.this, message, "Unexpected Error", JOptionPane.ERROR_MESSAGE);
                }
            });
        }
        finally {
            // The finally block also runs on each early return after a cancel, so the controls are
            // enabled again in every case.
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    enableControls(true);
                }
            });
            currentStep = -1;
            setStatus("");
        }
    }

    public void keyPressed(java.awt.event.KeyEvent e) {
        int key = e.getKeyCode();
        // An exact match with META_MASK means Meta alone; Meta with Shift and W does not end the
        // program.
        int modifiers = e.getModifiers();
        if (key == java.awt.event.KeyEvent.VK_ESCAPE) {
            endProgram();
        }
        else if ((modifiers == java.awt.event.InputEvent.META_MASK)  &&  (key == java.awt.event.KeyEvent.VK_W)) {
            endProgram();
        }
        else if (key == java.awt.event.KeyEvent.VK_ENTER) {
            // Enter starts a run only while Proceed is enabled, that is, when no run is active.
            if (okButton.isEnabled()) okButton.doClick();
        }
    }

    public void keyReleased(java.awt.event.KeyEvent e) {
    }

    public void keyTyped(java.awt.event.KeyEvent e) {
    }

    public static void main(String[] args) {
        MainWindow w = new MainWindow();
        w.setVisible(true);
        w.usernameText.requestFocus();
    }

    public class Actions implements java.awt.event.ActionListener {
        public void actionPerformed(java.awt.event.ActionEvent e) {
            String command = e.getActionCommand();
            // A null command becomes empty and matches neither button.
            if (command == null) command = "";
            if (command.equals("okButton")) {
                startThread();
            }
            if (command.equals("cancelButton")) {
                stopThread();
            }
        }
    }

    public class HighlightFocuser implements java.awt.event.FocusListener {
        public void focusGained(java.awt.event.FocusEvent e) {
            Object source = e.getSource();
            if (source instanceof javax.swing.JTextField) {
                javax.swing.JTextField aField = (javax.swing.JTextField)source;
                // Selects the whole text, so typing after focusing a field replaces its contents.
                aField.setSelectionStart(0);
                aField.setSelectionEnd(aField.getText().length());
            }
        }
        public void focusLost(java.awt.event.FocusEvent e) {
        }

    }

}
