/*
 * Builds a fixed-size window that takes a username and password and, on Proceed, runs a five-step
 * job on a background thread: load the Safari bookmark document, download inbox posts date by
 * date, merge them into the document, back up the old file, then save. Progress shows as an HTML
 * list in stepText, built from STEP_DESCRIPTIONS and the parallel stepDetails array, with
 * currentStep choosing the bold entry. Cancel and the worker share the volatile cancelled flag,
 * which the worker checks only before each download and before the backup, so a merge or save
 * already under way still finishes. The worker's save and the quit handler both lock
 * bookmarkEditor, so quitting waits for a save in progress.
 */
package org.talderix.tastysafari.swingui;

import com.apple.eawt.ApplicationEvent;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.talderix.tastysafari.logic.DeliciousApi;
import org.w3c.dom.Document;

public class MainWindow extends JFrame implements
		org.talderix.tastysafari.logic.StatusListener,Runnable {

	public static final String VERSION = "v1.1";
	
	private Actions actions = new Actions ();
	
	private JTextField urlText = new JTextField ("del.icio.us");
	private JTextField usernameText = new JTextField ("");
	private JTextField passwordText = new JPasswordField ();
	private JButton okButton = new JButton ("Proceed");
	private JButton cancelButton = new JButton ("Cancel");
	private JEditorPane stepText = new JEditorPane ("text/html","");
	
	/**
	 * -1 means no step is highlighted; otherwise it indexes STEP_DESCRIPTIONS and stepDetails.
	 * Only the worker thread advances it during a run.
	 */
	int currentStep = -1;
	/**
	 * Volatile because Cancel sets it on the event thread while the worker thread reads it.
	 */
	private volatile boolean cancelled = false;
	/**
	 * The order is the run order, and each index pairs with the same index in stepDetails.
	 * resetStepDetails fills indices 0 to 4 directly, so adding a step also needs a new detail
	 * line there.
	 */
	private static String [] STEP_DESCRIPTIONS = {
					"Read existing Safari bookmark file",
					"Download bookmarks",
					"Process data",
					"Backup existing Safari bookmark file",
					"Write new Safari bookmark file"
					};
	
	public static void main (String [] args) {
		MainWindow wnd = new MainWindow ();
		wnd.setVisible (true);
	}
	
	/**
	 * Chooses the action by the command strings set in initializeEvents. A null command becomes ""
	 * so the equals tests cannot throw.
	 */
	public class Actions implements java.awt.event.ActionListener {
		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			
			String command = e.getActionCommand ();
			if (command == null)
				command = "";
						
			if (command.equals ("okButton"))
				startThread ();
			
			if (command.equals ("cancelButton"))
				stopThread ();
		}
	}
	
	public MainWindow () {
		// Must come before resetStepDetails, which reads the file name and backup count from the
		// editor.
		bookmarkEditor = new org.talderix.tastysafari.logic.SafariBookmarkEditor ();
		
		resetStepDetails ();
		
		initializeGui ();
		initializeEvents ();
		
		initializeApple ();
		
		urlText.setEditable (false);
		usernameText.setSelectionStart (0);
		usernameText.setSelectionEnd (usernameText.getText ().length ());
		usernameText.grabFocus ();
		
		
	}
	
	/**
	 * The Apple menu properties are set before the listener is added. About and Preferences are
	 * disabled, so their handlers below only mark the events as handled.
	 */
	public void initializeApple () {
		System.setProperty("com.apple.mrj.application.apple.menu.about.name",
									"Tasty Safari"
									);
		System.setProperty("com.apple.laf.useScreenMenuBar", "true");
		System.setProperty("apple.awt.brushMetalLook", "true");
		
		com.apple.eawt.Application application =
			com.apple.eawt.Application.getApplication ();
		
		application.addApplicationListener (new OSXApplicationListener ());
		application.setEnabledAboutMenu (false);
		application.setEnabledPreferencesMenu (false);
		
		
	}
	
	public org.talderix.tastysafari.logic.SafariBookmarkEditor bookmarkEditor = null;
	public String [] stepDetails = new String [STEP_DESCRIPTIONS.length];
	
	public void resetStepDetails () {
		currentStep = -1;
		stepDetails [0] = bookmarkEditor.getBookmarkFilename ();
		stepDetails [1] = "0 item(s) downloaded";
		stepDetails [2] = "";
		stepDetails [3] = "There are currently " + 
					bookmarkEditor.getBackupCount () + " previous backup(s)";
		stepDetails [4] = "0 bytes written";
		
		setStatus ("");
	}
	
	private void initializeGui () {
		
		setTitle ("Tasty Safari " + VERSION);
		setSize (400,350);
		
		stepText.setOpaque (false);
		
		java.awt.Dimension dim = getSize ();
		java.awt.Dimension scr = 
			java.awt.Toolkit.getDefaultToolkit ().getScreenSize ();
		
		// Centres the window: on a 1280x800 screen the 400x350 window goes to (640-200, 400-175) =
		// (440, 225).
		setLocation ((scr.width/2) - (dim.width/2),(scr.height/2) - (dim.height/2));
		setResizable (false);
		
		Container content = getContentPane ();
		// Four columns: labels sit in column 0 anchored east, fields span columns 1 to 3, stepText
		// spans all four and takes the spare space with weight 2, and the buttons share the last
		// row.
		content.setLayout (new GridBagLayout ()); 
		GridBagConstraints gbc= new GridBagConstraints ();
		gbc.gridx = 0;	gbc.gridy = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		
		gbc.weightx = 0.0; gbc.weighty = 0.0;
		gbc.gridwidth = 1;
		gbc.insets = new Insets (2,15,2,2);
		content.add (new Label ("Server"),gbc);
		
		gbc.gridx++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.gridwidth = 3;
		gbc.insets = new Insets (2,2,2,15);
		content.add (urlText,gbc);
		
		
		gbc.gridx = 0; gbc.gridy++;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		
		gbc.weightx = 0.0;	gbc.weighty = 0.0;
		gbc.gridwidth = 1;
		gbc.insets = new Insets (2,15,2,2);
		content.add (new Label ("Username"),gbc);
		
		gbc.gridx++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.gridwidth = 3;
		gbc.insets = new Insets (2,2,2,15);
		content.add (usernameText,gbc);
		
		gbc.gridx = 0; gbc.gridy++;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		
		gbc.weightx = 0.0;	gbc.weighty = 0.0;
		gbc.gridwidth = 1;
		gbc.insets = new Insets (2,15,2,2);
		content.add (new Label ("Password"),gbc);
		
		gbc.gridx++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.gridwidth = 3;
		gbc.insets = new Insets (2,2,2,15);
		content.add (passwordText,gbc);
		
		gbc.gridx = 0; gbc.gridy++;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.weightx = 2.0;
		gbc.weighty = 2.0;
		gbc.gridwidth = 4;
		gbc.insets = new Insets (2,15,2,15);
		content.add (stepText,gbc);
		
		gbc.gridx = 0; gbc.gridy++;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.gridwidth = 1;
		gbc.insets = new Insets (15,15,15,15);
		content.add (cancelButton,gbc);
		
		gbc.gridx += 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.gridwidth = 2;
		gbc.insets = new Insets (15,15,15,15);
		content.add (okButton,gbc);

	}
	
	private void initializeEvents () {
		
		setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
		
		// No run is active at start-up, so only Proceed is usable. enableControls later keeps
		// exactly one of the two buttons enabled.
		cancelButton.setEnabled (false);
		
		okButton.setActionCommand ("okButton");
		okButton.addActionListener (actions);
		
		cancelButton.setActionCommand ("cancelButton");
		cancelButton.addActionListener (actions);
		
	}
	
	
	/**
	 * An empty or null txt leaves the detail line unchanged and only redraws. Only step 2's detail
	 * is ever replaced here. Once the window is up, the event thread shows the text.
	 */
	public void setStatus (String txt) {
		if (txt != null && txt.length () > 0)
			stepDetails [2] = txt;
		// The text is built on the calling thread from the current currentStep and stepDetails. It
		// is kept in a final local so the Runnable shows that snapshot. Before the window is
		// displayable, as during construction, it is set directly.
		final String text = buildStatusString (currentStep);
		if (!isDisplayable ())
			stepText.setText (text);
		else javax.swing.SwingUtilities.invokeLater (new Runnable () {
			public void run () {
				stepText.setText (text);
			}
		});
	}
	
    private String buildStatusString (int currentIdx) {
        StringBuffer buf = new StringBuffer ();
        buf.append ("<html>");
        buf.append ("<head>");
        buf.append ("</head>");
        buf.append ("<body>");
        buf.append ("<b><u>Steps to be performed</u></b><br>");
        // Each step gives two lines: its description, bold only when it is the current step (-1
        // matches none), and its detail indented below it.
        for (int idx = 0 ; idx < STEP_DESCRIPTIONS.length ; idx ++) {
            buf.append ("&nbsp;&nbsp;&nbsp;");
            if (currentIdx == idx)
                buf.append ("<b>");
            buf.append ("&raquo;&nbsp;"+STEP_DESCRIPTIONS[idx]);
            if (currentIdx == idx)
                buf.append ("</b>");
            buf.append ("<br>");
            
            
            buf.append ("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"+stepDetails [idx] + "<br>");
        }
        buf.append ("</body>");
        buf.append ("</html>");
        return buf.toString ();
    }		

	/**
	 * The flag is cleared before the thread starts, so an earlier Cancel does not stop the new
	 * run. Proceed is disabled here and only re-enabled by run's finally block, so only one worker
	 * runs at a time.
	 */
	private void startThread () {
		cancelled = false;
		enableControls (false);
		new Thread (this).start ();
	}
	
	private void stopThread () {
		cancelled = true;
	}
	
	private void enableControls (boolean enable) {
		
		okButton.setEnabled (enable);
		cancelButton.setEnabled (!enable);
		
		usernameText.setEnabled (enable);
		passwordText.setEnabled (enable);
	
	}
	
	
	public void run() {
		
		// Names the phase in progress so the error dialog can say where the failure happened.
		String step = "initializing";
		int downloadCount = 0;
		java.util.Vector postContainer = new java.util.Vector ();

		// Clears the details left by an earlier run and sets currentStep back to -1 before step 0
		// is highlighted.
		resetStepDetails ();
		
		try {
			currentStep = 0;
			setStatus ("");
			Document doc = bookmarkEditor.load ();
			
			currentStep++;
			setStatus ("");
			step = "constructing API object";
			
			// The server field is not editable, so it always holds the value set at construction.
			DeliciousApi deliciousApi = 
				new DeliciousApi (usernameText.getText (),passwordText.getText (),urlText.getText ());
			
			step = "downloading dates";
			if (cancelled) return;
			String [] dates = deliciousApi.getInboxDates ();
			
			// Replaced here and extended at the end of the loop. For example, 3 dates with 10, 5
			// and 0 posts give "downloaded 3 date(s), 15 total posts".
			stepDetails [currentStep] = "downloaded " + dates.length + " date(s)";
			
			setStatus ("");
			for (int idx = 0 ; idx < dates.length ; idx++) {
				step = "downloading posts for date #" + idx;
				if (cancelled) return;
				org.talderix.tastysafari.data.PostEntry [] entries =
					deliciousApi.getInbox (dates [idx]);
				// Holds one PostEntry array per date, in date order, and is handed to the merger
				// as it is, not flattened.
				postContainer.add (entries);
				downloadCount += entries.length;
			}
			
			
			stepDetails [currentStep] += ", " + downloadCount + " total posts" ;
			
			currentStep++;
			setStatus ("");
			
			org.talderix.tastysafari.logic.SafariBookmarkMerger merger =
				new org.talderix.tastysafari.logic.SafariBookmarkMerger ();
			merger.setUsername (usernameText.getText ());
			// The window itself is passed as the StatusListener argument, and the document is
			// changed in place before it is saved.
			merger.merge (doc,postContainer,null,this,true,true,true);
			
			currentStep++;
			setStatus ("");
			
			// The last point where Cancel is honoured. After it, the backup and save always run to
			// the end or fail.
			if (cancelled) return;
			bookmarkEditor.backupBookmarks ();
			stepDetails [currentStep] = "There are currently " + 
				bookmarkEditor.getBackupCount () + " previous backup(s)";
			
			currentStep++;
			setStatus ("");
			// Holding this lock makes handleQuit's System.exit wait until the file is fully
			// written.
			synchronized (bookmarkEditor) {
				bookmarkEditor.save (doc);
			}
			
			File f = new File (bookmarkEditor.getBookmarkFilename ());
			// Reports the size of the saved file on disk. File.length gives 0 if the file does not
			// exist.
			stepDetails [currentStep] = "" + f.length () + " bytes written";
			
			
			
			currentStep = -1;
			setStatus ("");
		}catch (Throwable e) {
			e.printStackTrace ();
			
			final String message = "Problem " + step + ":\n" + e.toString ();
			javax.swing.SwingUtilities.invokeLater (new Runnable () {
				public void run () {
					javax.swing.JOptionPane.showMessageDialog (
							MainWindow.this,
							message,
							"Unexpected Error",
							javax.swing.JOptionPane.ERROR_MESSAGE
							);
				}
			});
			
		}finally {
			// Runs on success and failure alike, so the form is usable again and no step stays
			// bold. The event thread gives the controls back.
			javax.swing.SwingUtilities.invokeLater (new Runnable () {
				public void run () {
					enableControls (true);
				}
			});
			// Also reached after a Cancel return, which leaves through the finally block without
			// showing an error dialog.
			currentStep = -1;
			setStatus ("");
		}
	}
	
	/**
	 * Each handler other than quit only marks its event as handled and does nothing else.
	 */
	private class OSXApplicationListener implements 
		com.apple.eawt.ApplicationListener {
	       
		public void handleQuit(ApplicationEvent evt)
	    {
	        // Disposes the window, then ends the process once a bookmark file being written is finished.
	        dispose ();
	        synchronized (bookmarkEditor) {
	        	System.exit (0);
	        }
	    }
		
	    // Handle AppleEvent "odoc"
		public void handleOpenFile(ApplicationEvent evt) {
	        evt.setHandled(true);
		}
	    
	    // Handle AppleEvent "pdoc"
		public void handlePrintFile(ApplicationEvent evt) {
			evt.setHandled(true);
		}
		public void handleAbout(ApplicationEvent evt) {
			evt.setHandled(true);
		}
		public void handleOpenApplication(ApplicationEvent evt) {
			evt.setHandled(true);
		}
		public void handlePreferences(ApplicationEvent evt) {
			evt.setHandled(true);
		}
		public void handleReOpenApplication(ApplicationEvent evt) {
			evt.setHandled(true);
		}
	}
}
