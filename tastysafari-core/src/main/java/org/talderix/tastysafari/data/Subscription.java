/*
 * Holds one subscription: a username plus its tags, split from a single string. toString returns
 * only the user.
 */
package org.talderix.tastysafari.data;

import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Represents a del.icio.us user subscription
 */
public class Subscription {
  private String user = "";
  private String tags[] = new String[0];

  public String toString() {
    return user;
  }

  public String getUser() {
    return user;
  }
  public void setUser(String user) {
    this.user = user;
  }
  public String[] getTags() {
    return tags;
  }
  /**
   * Splits on StringTokenizer's default whitespace delimiters, so "a  b" gives ["a","b"]. Unlike
   * PostEntry.setTags, a blank string gives an empty array here.
   */
  public void setTags(String tags) {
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
}
