/*
 * Builds a Swing preview from bundled GIF images: a top strip spanning three columns, then a row
 * of left border, center column and right border. The center column is a stack of icons picked by
 * the boolean flags and padded with blank icons. The setters only change the flags. Callers must
 * call updateCenter afterwards to rebuild the column, as the constructor does once with the
 * default flags.
 */
package org.talderix.tastysafari.swingui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PreviewPanel extends JPanel
{
	/**
	 * Loaded once per class from the classpath and shared by every instance. Each label gets its
	 * own JLabel wrapping the same icon.
	 */
	private static final ImageIcon iconTop = new ImageIcon(PreviewPanel.class.getResource("/org/talderix/tastysafari/graphics/top.gif")); //$NON-NLS-1$
	private static final ImageIcon iconLeft = new ImageIcon(PreviewPanel.class.getResource("/org/talderix/tastysafari/graphics/left.gif")); //$NON-NLS-1$
	private static final ImageIcon iconRight = new ImageIcon(PreviewPanel.class.getResource("/org/talderix/tastysafari/graphics/right.gif")); //$NON-NLS-1$
	private static final ImageIcon iconAdd = new ImageIcon(PreviewPanel.class.getResource("/org/talderix/tastysafari/graphics/add.gif")); //$NON-NLS-1$
	private static final ImageIcon iconHome = new ImageIcon(PreviewPanel.class.getResource("/org/talderix/tastysafari/graphics/home.gif")); //$NON-NLS-1$
	private static final ImageIcon iconMy = new ImageIcon(PreviewPanel.class.getResource("/org/talderix/tastysafari/graphics/my.gif")); //$NON-NLS-1$
	private static final ImageIcon iconInbox = new ImageIcon(PreviewPanel.class.getResource("/org/talderix/tastysafari/graphics/inbox.gif")); //$NON-NLS-1$
	private static final ImageIcon iconPeople = new ImageIcon(PreviewPanel.class.getResource("/org/talderix/tastysafari/graphics/people.gif")); //$NON-NLS-1$
	private static final ImageIcon iconCategories = new ImageIcon(PreviewPanel.class.getResource("/org/talderix/tastysafari/graphics/categories.gif")); //$NON-NLS-1$
	private static final ImageIcon iconLinks = new ImageIcon(PreviewPanel.class.getResource("/org/talderix/tastysafari/graphics/links.gif")); //$NON-NLS-1$
	private static final ImageIcon iconBlank = new ImageIcon(PreviewPanel.class.getResource("/org/talderix/tastysafari/graphics/blank.gif")); //$NON-NLS-1$

	private boolean showHome = true;
	private boolean showMy = true;
	private boolean showInbox = true;
	private boolean showPeople = true;	
	private boolean showLinks = false;	
	private JPanel centerPanel = new JPanel();

	public PreviewPanel()
	{
		super();
		// Width is left + top + right widths and height is the left icon's height, so the top
		// strip is assumed as wide as the center column.
		setSize(iconLeft.getIconWidth() + iconTop.getIconWidth() + iconRight.getIconWidth(), iconLeft.getIconHeight());
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 0;
		c.gridx = 0;
		// The top strip spans all three columns of the row below it, and SOUTH keeps it flush
		// against that row.
		c.gridwidth = 3;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.SOUTH;
		c.fill = GridBagConstraints.NONE;
		c.weighty = 0.0;
		c.weightx = 0.0;
		c.insets = new Insets(0, 0, 0, 0);
		c.ipady = 0;
		c.ipadx = 0;
		add(new JLabel(iconTop), c);		
		c.gridy++;
		c.gridwidth = 1;
		// NORTHEAST and NORTHWEST keep the two borders pressed against the center panel and
		// aligned at the top.
		c.anchor = GridBagConstraints.NORTHEAST;
		add(new JLabel(iconLeft), c);
		c.gridx++;
		c.anchor = GridBagConstraints.NORTH;
		add(centerPanel, c);
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridx++;
		add(new JLabel(iconRight), c);
		
		centerPanel.setSize(iconTop.getIconWidth(), iconLeft.getIconHeight());
		centerPanel.setLayout(new GridBagLayout());
		updateCenter();
	}

	public void updateCenter()
	{
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 0;
		c.gridx = 0;
		c.gridheight = 1;
		c.gridwidth = 1;
		// Weights of 1.0 spread any extra space between rows, while NORTH anchoring keeps each
		// icon at the top of its cell.
		c.weighty = 1.0;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.NORTH;
		c.fill = GridBagConstraints.NONE;
		c.insets = new Insets(0, 0, 0, 0);
		c.ipady = 0;
		c.ipadx = 0;
		// Clearing first lets repeated calls rebuild the column instead of appending to it.
		centerPanel.removeAll();
		System.out.println(centerPanel.getComponentCount());
		// lineCount counts 1 per small icon and 3 per people, categories or links icon. With
		// defaults: 1 + 1 + 1 + 1 + 3 = 7, so 3 blanks follow.
		int lineCount = 1;
		centerPanel.add(new JLabel(iconAdd), c);

		if(showHome)
		{
			c.gridy++;
			lineCount++;
			centerPanel.add(new JLabel(iconHome), c);
		}

		if(showMy)
		{
			c.gridy++;
			lineCount++;
			centerPanel.add(new JLabel(iconMy), c);
		}

		if(showInbox)
		{
			c.gridy++;
			lineCount++;
			centerPanel.add(new JLabel(iconInbox), c);
		}
		
		// Exactly one of the people or categories icons is always shown.
		if(showPeople)
		{
			c.gridy++;
			lineCount += 3;
			centerPanel.add(new JLabel(iconPeople), c);
		}
		else
		{
			c.gridy++;
			lineCount += 3;			
			centerPanel.add(new JLabel(iconCategories), c);
		}
		
		if(showLinks)
		{
			c.gridy++;
			lineCount += 3;
			centerPanel.add(new JLabel(iconLinks), c);
		}
		
		// fill the remaining rows with blank icons
		for(int i = lineCount; i < 10; i++)
		{
			c.gridy++;
			centerPanel.add(new JLabel(iconBlank), c);
		}
		
		// Re-lays out the panel so the rebuilt column appears.
		validate();
	}

	/**
	 * Like the other setters, this takes effect only at the next updateCenter call.
	 */
	public void setHomeVisible(boolean show)
	{
		showHome = show;
	}

	public void setMyVisible(boolean show)
	{
		showMy = show;
	}

	public void setInboxVisible(boolean show)
	{
		showInbox = show;
	}

	public void setLinksVisible(boolean show)
	{
		showLinks = show;
	}

	/**
	 * False shows the categories icon in place of people.
	 */
	public void setShowPeople(boolean selected)
	{
		showPeople = selected;		
	}

}
