package org.talderix.tastysafari.data;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Represents a bookmark entry posted to del.icio.us
 */
public class PostEntry {
  private String time = ""; // date & time the entry was posted
  private String href = ""; // the website URL of the entry
  private String tags[]; // tags
  private String description = ""; // href's title
  private String extended = ""; // any other data to include about the entry
  private String user = ""; // username, empty if none was given

  public PostEntry() {
    super();
    // init arrays
    tags = new String[0];
  }

  /**
   * Returns href, user, description and tags
   */
  public String toString() {
    StringBuffer buff = new StringBuffer();
    buff.append(href);
    buff.append("\n    ");
    if (user.length()>0) {
    	buff.append(user).append(" :: ");
    }
    buff.append(description);
    buff.append("\n    ");
    for (int i = 0; i < tags.length; i++) {
      buff.append(tags[i]).append(" ");
    }

    return buff.toString();
  }

  // accessor functions
  public String getDescription() {
    return this.description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getExtended() {
    return this.extended;
  }

  public void setExtended(String extended) {
    this.extended = extended;
  }

  public String getHref() {
    return this.href;
  }

  public void setHref(String href) {
    this.href = href;
  }

  public String getTime() {
    return this.time;
  }

  public void setTime(String time) {
    this.time = time;
  }

  /**
   * @return Returns the tags.
   */
  public String[] getTags() {
    return this.tags;
  }

  /**
   * @param tags
   *          The tags to set.
   */
  public void setTags(String tags) {
    if (tags.trim().length() == 0) {
      this.tags = new String[1];
      this.tags[0] = "Unsorted";
      return;
    }

    Vector vec = new Vector();
    StringTokenizer st = new StringTokenizer(tags);
    while (st.hasMoreTokens()) {
      String s = st.nextToken().trim();
      if (s.length() > 0) {
        vec.add(s);
      }
    }

    this.tags = new String[vec.size()];
    int ii = 0;
    for (Iterator iter = vec.iterator(); iter.hasNext();) {
      this.tags[ii++] = iter.next().toString();
    }
  }

  /**
   * @return Returns the user.
   */
  public String getUser() {
    return user;
  }

  /**
   * @param user The user to set.
   */
  public void setUser(String user) {
    this.user = user;
  }
}
