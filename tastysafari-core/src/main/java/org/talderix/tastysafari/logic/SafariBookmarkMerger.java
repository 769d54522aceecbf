/*
 * Merges batches of posts into a Safari bookmark document by rebuilding the "del.icio.us" folder
 * on the bookmark bar. Posts are first grouped by user, then by tag, then by description. Users
 * are sorted by name, with the configured username moved to the front, and tags and bookmarks are
 * sorted within each user. Each user's tag groups are grafted into the folder, and the most recent
 * posts are appended at the end. The usernames table is never cleared, so on a reused instance,
 * posts from earlier merge calls are included again.
 */
package org.talderix.tastysafari.logic;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.talderix.tastysafari.data.PostEntry;
import org.talderix.tastysafari.data.UnexpectedXmlFileFormatException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SafariBookmarkMerger {
	String username = "";
	
	/**
	 * Maps user name to a table of tag to a table of description to entry, so for one user and
	 * tag, a later entry with the same description replaces an earlier one.
	 */
	Hashtable usernames = new Hashtable();
	
	public void setUsername(String username) {
		this.username = username;
	}

	public void merge(
			Document document, 
			Vector postBatches,
			PostEntry[] recent,
			StatusListener listener,
			boolean addDeliciousLinkToBar,
			boolean addUserLinkToBar,
			boolean addRDFLinkToBar)
	throws TransformerException, UnexpectedXmlFileFormatException {
		createDatastructure(postBatches);
		
		// Create username list
		Object[] names = usernames.keySet().toArray();
		Arrays.sort(names);
		
		// Now put my username first if it exists in the result
		for(int a = 1; a < names.length; a++) {
			if (((String)names[a]).equalsIgnoreCase(username)) {
				Object savedName = names[a];
				for(int b = a; b > 0; b--) {
					names[b] = names[b - 1];
				}
				names[0] = savedName;
			}
		}
		
		// For adding bookmarks
		Element bookmarkBar = SafariBookmarkEditor.locateBookmarkBarNode(document);
		Element deliciousContainer = SafariBookmarkEditor.locateCreateSubFolder(bookmarkBar,
				"del.icio.us");		
		
		// Delete everything below this point
		SafariBookmarkEditor.deleteChildren(deliciousContainer);
		// The bookmarklet embeds the username in its posting address, so setUsername must be
		// called before merge.
		SafariBookmarkEditor.addLink(deliciousContainer, 
				"Add Bookmark", 
				"javascript:q=location.href;p=document.title;void(open('http://del.icio.us/"
						+ username
						+ "?noui=yes&jump=close&url='+escape(q)+'&title='+escape(p),'delicious',%20'toolbar=no,width=700,height=250'));"); 
		if (addDeliciousLinkToBar) {
			SafariBookmarkEditor.addLink(deliciousContainer, 
					"Delicious Home", 
					"http://del.icio.us/"
					);
		}
		
		// Add user link
		if (addUserLinkToBar) {
			SafariBookmarkEditor.addLink(deliciousContainer, 
					"My Delicious", 
					"http://del.icio.us/" + username
					);
		}
		
		// Add inbox link
		if (addRDFLinkToBar) {
			SafariBookmarkEditor.addLink(deliciousContainer, 
					"My Delicious Inbox", 
					"http://del.icio.us/inbox/" + username
					);
		}

		
		for(int a = 0; a < names.length; a++) {
			listener.setStatus((String)names[a]);

			Hashtable tags = (Hashtable)usernames.get(names[a]);
			Object[] keys = tags.keySet().toArray();
			Arrays.sort(keys);
			
			for(int b = 0; b < keys.length; b++) {
				Object[] bookmarks = ((Hashtable)tags.get(keys[b])).values().toArray();
				// Bookmarks are ordered by a case-sensitive comparison of their descriptions.
				Arrays.sort(bookmarks, new Comparator() {
					public int compare(Object o1, Object o2) {
						return ((PostEntry)o1).getDescription()
							.compareTo(((PostEntry)o2).getDescription());
					}
										
					public boolean equals(Object obj) {
						return obj.getClass().getName()
							.equals(this.getClass().getName());
					}
				});
				
				PostEntry[] postEntries = new PostEntry[bookmarks.length];
				for(int c = 0; c < bookmarks.length; c++) {
					postEntries[c] = (PostEntry)bookmarks[c];
				}
										
				// When the only user present is the configured one, null is passed instead of the
				// user name.
				if (names.length == 1 && ((String)names[0]).equalsIgnoreCase(username)) {
					SafariBookmarkEditor.graftBookmarks(deliciousContainer,
							null, (String)keys[b], postEntries);
				} else {
					SafariBookmarkEditor.graftBookmarks(deliciousContainer,
							(String)names[a], (String)keys[b], postEntries);
				}
			}
		}
		
		// Now graft recent entries here
		if (recent != null && recent.length > 0) {
			// Extract the last 10, most recent entries from the list.
			if (recent.length > 10) {
				PostEntry[] newRecent = new PostEntry[10];
				for(int c = 0; c < 10; c++) {
					newRecent[c] = recent[(recent.length - 10) + c];
				}
				recent = newRecent;
			}
			
			SafariBookmarkEditor.appendBookmarkToFolder(deliciousContainer,
					SafariBookmarkEditor.createMostRecent(
							deliciousContainer.getOwnerDocument(), 
							recent.length));
			
			for(int c = 0; c < recent.length; c++) {
				// Prefixes the caller's entry objects in place, so their descriptions stay changed
				// after merge returns.
				recent[c].setDescription("   " + recent[c].getDescription());
				SafariBookmarkEditor.appendBookmarkToFolder(deliciousContainer,
						recent[c]);
			}
		}
		
		listener.setStatus("Processed " + names.length + " user(s)");
	}

	private void createDatastructure(Vector postBatches) {
		for(Iterator it = postBatches.iterator(); it.hasNext(); ) {
			PostEntry[] entries = (PostEntry[])it.next();
			for(int b = 0; b < entries.length; b++) {
				final PostEntry entry = entries[b];
				// Need a hashtable of tag-hashtables here...
				Hashtable tags = getCreate(entry.getUser(), usernames);
				String[] entryTags = entry.getTags();
				for(int i = 0, maxi = entryTags.length; i < maxi; i++) {
					getCreate(entryTags[i], tags)
						.put(entry.getDescription(), entry);
				}
			}
		}
	}

	/**
	 * Returns the nested table for key, creating and storing an empty one on first use.
	 */
	private Hashtable getCreate(String key, Hashtable table) {
		Hashtable result = (Hashtable)table.get(key);
		if (result == null) {
			result = new Hashtable();
			table.put(key, result);
		}
		return result; 
	}

}
