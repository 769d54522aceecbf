/*
 * Fetches XML from a del.icio.us-style server over HTTP and turns it into Subscription, date and
 * PostEntry arrays. Each public query builds a path and calls makeRequestXml. That calls
 * makeRequestString, which downloads the body with the stored credentials and strips characters
 * XML cannot hold; makeRequestXml then parses the result into a DOM. XPath then selects the wanted
 * elements, getAttribute reads their attributes with "" as the default, and the Vector of results
 * is copied into a typed array in document order. The JVM-wide default Authenticator is shared
 * state: each request installs this instance's authenticator and sets the default back to null
 * after reading.
 */
package org.talderix.tastysafari.logic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.talderix.tastysafari.data.PostEntry;
import org.talderix.tastysafari.data.Subscription;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Interacts with the del.icio.us API
 */
public class DeliciousApi {
  private String server;
  private String username;
  private Authenticator authenticator = null;


  /**
   * Uses "del.icio.us" as the host when none is given.
   */
  public DeliciousApi(String user, String pass) {
    this(user,pass,"del.icio.us");
  }
  public DeliciousApi(String user, String pass, String server) {
    // The credentials live only in this authenticator, which makeRequestString installs as the
    // process default for the length of a request.
    authenticator = new HttpHeadlessAuthenticator(this, user, pass);
    this.server = server;
    this.username = user;
  }

  /**
   * Authenticator that auto accepts a hardcoded
   * username+password, no GUI prompt.
   *
   */
  public static class HttpHeadlessAuthenticator extends Authenticator {
    private String username;
    private String password;
    private final DeliciousApi api;

    public HttpHeadlessAuthenticator(DeliciousApi api, String user, String password) {
      this.api = api;
      this.username = user;
      this.password = password;
    }
    /**
     * Called by the HTTP machinery when the server asks for credentials; it hands back the stored
     * pair every time without prompting.
     */
    protected PasswordAuthentication getPasswordAuthentication() {
      return new PasswordAuthentication(username, password.toCharArray());
    }
  }

  public static class BadHttpResponse extends Exception {
    private final DeliciousApi api;

    /**
     * The message carries the HTTP status code and reason text of the rejected response.
     */
    public BadHttpResponse(DeliciousApi api, String errormsg) {
      super(errormsg);
      this.api = api;
    }
  }

  /**
   * Reads xml tree in API-friendly format, gets sub info
   */
  public Subscription[] getSubs()
      throws MalformedURLException, SAXException, IOException,
      ParserConfigurationException, FactoryConfigurationError,
      BadHttpResponse, TransformerException {
    // Each sub element becomes one Subscription. A missing user or tag attribute reads as "",
    // which gives an empty user or an empty tag array.
    Document doc = makeRequestXml("/api/inbox/subs");

    Vector retlist = new Vector();
    // The "//sub" path matches sub elements at any depth, not just children of the root.
    NodeList nodelist = XPathAPI.selectNodeList(doc, "//sub");
    for (int f=0; f<nodelist.getLength(); f++) {
    	Subscription sub = new Subscription();
    	sub.setUser(getAttribute(nodelist.item(f), "user"));
    	sub.setTags(getAttribute(nodelist.item(f), "tag"));
    	retlist.add(sub);
    }
    int ii=0;
    Subscription retlist_array[] = new Subscription[retlist.size()];
    for (Iterator iter = retlist.iterator(); iter.hasNext();) {
      retlist_array[ii++] = (Subscription)iter.next();
    }
    return retlist_array;
  }

  /**
   * Reads xml tree in API-friendly format, gets entry dates
   */
  public String[] getDates()
      throws MalformedURLException, SAXException, IOException,
      ParserConfigurationException, FactoryConfigurationError,
      BadHttpResponse, TransformerException {
	  return getDates("/api/posts/dates");
  }

  /**
   * Reads xml tree in API-friendly format, gets entry dates
   */
  public String[] getInboxDates()
      throws MalformedURLException, SAXException, IOException,
      ParserConfigurationException, FactoryConfigurationError,
      BadHttpResponse, TransformerException {
	  return getDates("/api/inbox/dates");
  }

  /**
   * Shared by getDates and getInboxDates; only the path differs. It collects the "date" attribute
   * of every date element, with "" where the attribute is absent.
   */
  private String[] getDates(String location)
      throws MalformedURLException, SAXException, IOException,
      ParserConfigurationException, FactoryConfigurationError,
      BadHttpResponse, TransformerException {
	  Document doc = makeRequestXml(location);

	  Vector retlist = new Vector();
	  NodeList nodelist = XPathAPI.selectNodeList(doc, "//date");
	  for (int f=0; f<nodelist.getLength(); f++) {
		  retlist.add( getAttribute(nodelist.item(f), "date") );
	  }
	  int ii=0;
	  String retlist_array[] = new String[retlist.size()];
	  for (Iterator iter = retlist.iterator(); iter.hasNext();) {
		  retlist_array[ii++] = iter.next().toString();
	  }

	  return retlist_array;
  }

  /**
   * Reads xml tree in API-friendly format, gets entries posted on a date
   */
  public PostEntry[] getPosts(String date)
      throws MalformedURLException, SAXException, IOException,
      ParserConfigurationException, FactoryConfigurationError,
      BadHttpResponse, TransformerException {
	  return getPosts("/api/posts/get", date);
  }
  /**
   * Reads xml tree in API-friendly format, gets inbox entries of a date
   */
  public PostEntry[] getInbox(String date)
      throws MalformedURLException, SAXException, IOException,
      ParserConfigurationException, FactoryConfigurationError,
      BadHttpResponse, TransformerException {
	  return getPosts("/api/inbox/get", date);
  }
  /**
   * Reads xml tree in API-friendly format, gets entries posted on a date
   */
  private PostEntry[] getPosts(String site, String date)
      throws MalformedURLException, SAXException, IOException,
      ParserConfigurationException, FactoryConfigurationError,
      BadHttpResponse, TransformerException {
    Vector posts = new Vector();
    String location = site;
    // The date is appended as given. For example, date "2005-01-02" gives
    // "/api/posts/get?dt=2005-01-02", and a null date requests the path with no query.
    if (date!=null) location+= "?dt="+date;
    Document doc = makeRequestXml(location);

    NodeList nodelist = XPathAPI.selectNodeList(doc, "//post");
    for (int f=0; f<nodelist.getLength(); f++) {
      posts.add( parseEntry(nodelist.item(f)) );
    }
    int ii=0;
    PostEntry posts_array[] = new PostEntry[posts.size()];
    for (Iterator iter = posts.iterator(); iter.hasNext();) {
      posts_array[ii++] = (PostEntry)iter.next();
    }

    return posts_array;
  }

  /**
   * A blank or missing tags attribute becomes the single tag "Unsorted" through PostEntry.setTags.
   * All other fields default to "" when absent.
   */
  private PostEntry parseEntry(Node elem) {
    PostEntry entry = new PostEntry();
    entry.setHref(getAttribute(elem, "href"));
    entry.setTags(getAttribute(elem, "tags"));
    entry.setDescription(getAttribute(elem, "description"));
    entry.setExtended(getAttribute(elem, "extended"));
    entry.setTime(getAttribute(elem, "time"));
    entry.setUser(getAttribute(elem, "user"));

    return entry;
  }

  /**
   * Each null check returns "", so callers and PostEntry setters never receive null from here.
   */
  private String getAttribute(Node elem, String attrib) {
    if (elem==null) return "";
    NamedNodeMap nm = elem.getAttributes();
    if (nm==null) return "";
    Node node = nm.getNamedItem(attrib);
    if (node==null) return "";
    String val = node.getNodeValue();
    if (val==null) return "";
    return val;
  }


  /**
   * Requests a location, returns xml tree of response parsed
   * in API-required format
   */
  private Document makeRequestXml(String uri) throws MalformedURLException,
      SAXException, IOException, ParserConfigurationException,
      FactoryConfigurationError, BadHttpResponse {

    // The three features turn off the loading of external general entities, parameter entities and
    // external DTDs while the response is parsed.
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    // don't resolve external entities or DTDs named in the response
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    DocumentBuilder parser = factory.newDocumentBuilder();
    // The cleaned text is re-encoded as UTF-8 bytes so the parser reads a byte stream rather than
    // the string directly.
    ByteArrayInputStream bais = new ByteArrayInputStream( makeRequestString(uri).getBytes("UTF-8") );
    return parser.parse(bais);
  }

  /**
   * Fetches a webpage
   */
  private String makeRequestString(String uri) throws MalformedURLException, IOException, BadHttpResponse {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    // Always uses plain http on port 80 of the configured server. uri carries both the path and
    // any query string.
    URL url = new URL("http", server, 80, uri);

    // login using our authentication info
    Authenticator.setDefault(authenticator);

    // get data
    HttpURLConnection.setFollowRedirects(true);
    // Redirects are followed because setFollowRedirects is set just before the connection is
    // opened.
    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
    // getResponseCode sends the request. Any status other than 200 throws, e.g. "Expected HTTP
    // response 200, got 401:Unauthorized" when the server refuses the credentials.
    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
      throw new BadHttpResponse(this, "Expected HTTP response 200, got "+conn.getResponseCode()+":"+conn.getResponseMessage());
    }
    InputStream is = conn.getInputStream();

    // read data
    byte[] buff = new byte[1024];
    int len=0;
    // read returns -1 at end of stream, which ends the loop; each chunk of up to 1024 bytes is
    // appended in order.
    while((len=is.read(buff))>0) {
      baos.write(buff,0,len);
    }

    // cleanup
    is.close();
    baos.close();
    conn.disconnect();
    // Clears the process-wide default so later connections elsewhere do not pick up these
    // credentials.
    Authenticator.setDefault(null);

    // return data
    return clean(baos.toString("UTF-8"));
  }

  // strip out chars that are invalid in XML (controls below tab, U+FFFE and U+FFFF)
  private String clean(String str) {
    // Works character by character on the decoded string, so surrogate halves (above tab and below
    // U+FFFE) are kept and supplementary characters pass through intact.
    StringBuffer buff = new StringBuffer();
    char c;
    for(int f=0; f<str.length(); f++) {
      c = str.charAt(f);
      if ((c>='\t')&&(c<'\uFFFE')) {
        buff.append(c);
      }
    }
    return buff.toString();
  }

  /**
   * Needs exactly the username and password as its two arguments. With any other count it only
   * prints usage and returns.
   */
  public static void main(String args[]) throws Exception {
    if (args.length!=2) {
      System.out.println("Place username and password on command line");
      System.out.println("(Don't run this test on a public Unix system because anyone with the \"ps\"");
      System.out.println("command will be able to see your password on the command line)");
      return;
    }

    // make sure API behaves how we expect
    DeliciousApi api = new DeliciousApi(args[0],args[1]);
    // Only the inbox walk runs; test1 is available for the posts endpoints.
    test2(api);
  }

  /**
   * Makes one request for the date list, then one request per date, printing each post via
   * PostEntry.toString.
   */
  public static void test1(DeliciousApi api) throws Exception {
    String[] dates = api.getDates();
    System.out.println("Found "+dates.length+" date(s)");

    for(int f=0; f<dates.length; f++) {
      System.out.println("##### on date "+dates[f]+":");
      PostEntry posts[] = api.getPosts(dates[f]);
      System.out.println("Found "+posts.length+" post(s)");
      for(int g=0; g<posts.length; g++) {
        System.out.println(posts[g]);
      }
    }
  }

  /**
   * Same walk as test1 but over the inbox endpoints, so each post's user is printed before its
   * description.
   */
  public static void test2(DeliciousApi api) throws Exception {
    String[] dates = api.getInboxDates();
    System.out.println("Found "+dates.length+" date(s)");

    for(int f=0; f<dates.length; f++) {
      System.out.println("##### on date "+dates[f]+":");
      PostEntry posts[] = api.getInbox(dates[f]);
      System.out.println("Found "+posts.length+" post(s)");
      for(int g=0; g<posts.length; g++) {
        System.out.println(posts[g]);
      }
    }
  }
}
