package org.talderix.tastysafari.logic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.rmi.server.UID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.apache.xpath.XPathAPI;
import org.talderix.tastysafari.data.PostEntry;
import org.talderix.tastysafari.data.UnexpectedXmlFileFormatException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Locates and deals with Safari's bookmark file, allows
 * adding new bookmarks, and deleteing entire nodes of
 * existing bookmarks.
 * <p>
 * Abstracts the details of grafting in bookmarks and generating bookmarks.
 */
public class SafariBookmarkEditor {
	public static final String relativePath = "Library/Safari/";
	public static final String bookmarkFilename = "Bookmarks.plist";
	private String homeDir = "";
	private String bookmarkFile = "";
	
	public SafariBookmarkEditor() {
		super();
		homeDir = System.getProperty("user.home");
		bookmarkFile = homeDir+"/"+relativePath+bookmarkFilename;
	}
	
	/**
	 * Writes contents of xml document to file normally used
	 */
	public void save(Document doc) throws IOException {
		save(bookmarkFile,doc);
	}
	/**
	 * Writes contents of xml document to file passed
	 */
	public void save(String filename, Document doc) throws IOException {
		File file = new File(filename);
		
		OutputFormat format = new OutputFormat();
		format.setIndenting(true); // pretty format
		format.setIndent(4); // set indent level
		format.setLineWidth(1024); // set linebreaking limit (as long as possible)
		format.setPreserveEmptyAttributes(true);
		format.setPreserveSpace(true);
		XMLSerializer ser = new XMLSerializer(format);
		
		FileOutputStream fos = new FileOutputStream(file);
		try {
			ser.setOutputByteStream(fos);
			ser.serialize(doc);
		} finally {
			fos.close();
		}
	}
	
	/** 
	 * shifts existing backup files ".1" to ".8" up by one (to ".2" to ".9")
	 * and copies the bookmark file into backup file ".1"
	 */
	public void backupBookmarks() throws IOException {
		// move file backups over
		File file1 = null;
		File file2 = null;
		
		// delete .9 if need be, move all back down the line as it will be copied to
		for(int f=8; f>=1; f--) {
			file1 = new File(bookmarkFile+"."+(f+1));
			file2 = new File(bookmarkFile+"."+f);
			if (file1.exists()) {
				file1.delete();
			}
			file2.renameTo(file1);
		}

		FileInputStream fis = new FileInputStream(new File(bookmarkFile));
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(bookmarkFile+".1"));
			
			byte b[] = new byte[1024];
			int c;
			while ((c=fis.read(b))>0) {
				fos.write(b,0,c);
			}
		} finally {
			fis.close();
			if (fos != null) fos.close();
		}
	}
	
	/**
	 * Returns xml document of bookmark file at normal location
	 */
	public Document load() throws SAXException, IOException, ParserConfigurationException, FactoryConfigurationError {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// don't resolve external entities or DTDs named in the file
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder parser = factory.newDocumentBuilder();
		
		return parser.parse( new File(bookmarkFile) );
	}

	/**
	 * Deletes all children under a node.
	 * <br/>
	 * For example, removes all bookmarks under a folder, or all folders under "BookmarksBar"
	 */
	public static void deleteChildren(Node node) throws TransformerException, UnexpectedXmlFileFormatException {
		Document doc = node.getOwnerDocument();
		// remove any children existing
		Node removeNode = XPathAPI.selectSingleNode(node, "key[child::text()='Children']");
		
		if (removeNode!=null) {
			// remove two nodes ("<key>Children</key><array/>" nodes)
			Node nextSibling = removeNode.getNextSibling();
			// skip whitespace text between the key and its array
			while ((nextSibling!=null)&&(nextSibling.getNodeType()==Node.TEXT_NODE)&&(nextSibling.getNodeValue().trim().length()==0)) {
				nextSibling = nextSibling.getNextSibling();
			}
			if (nextSibling==null) throw new UnexpectedXmlFileFormatException("Children node did not have a sibling");
			if (!nextSibling.getNodeName().equals("array")) throw new UnexpectedXmlFileFormatException("Children node had unexpected sibling ("+nextSibling.getNodeName()+" instead of array)");
			node.removeChild(nextSibling);
			node.removeChild(removeNode);
		}

		// re-create new children keys
		Element keyNode = createTag(doc,"key","Children");
		Node arrayNode = doc.createElement("array");
		node.appendChild(keyNode);
		node.appendChild(arrayNode);		
	}
	
	/**
	 * Adds the bookmarks in a new tag folder under the user's sub-folder,
	 * creating the sub-folder if it doesn't exist already.
	 * With a null username the tag folder goes straight under the parent folder.
	 */
	public static void graftBookmarks(Element parentFolder, String username, String tagName, PostEntry bookmarkArray[]) throws TransformerException, UnexpectedXmlFileFormatException {
		Document doc = parentFolder.getOwnerDocument();

		Element table = getChildrenArray(parentFolder);
		
		if (username!=null) {
			Element subFolder = locateCreateSubFolder(parentFolder, username);
			table = getChildrenArray(subFolder);
		}
		
		// add sub-folder
		Element newFolder = createFolderNode(doc, tagName);
		Element newTable = getChildrenArray(newFolder);
		
		table.appendChild(newFolder);
		
		for (int f=0; f<bookmarkArray.length; f++) {
			Node node = createBookmarkNode(doc,bookmarkArray[f]);
			newTable.appendChild(node);
		}
	}
	
	/**
	 * Appends a bookmark for the entry to the folder's children.
	 */
	public static void appendBookmarkToFolder(Element folder, PostEntry entry) throws TransformerException, UnexpectedXmlFileFormatException {
		appendBookmarkToFolder(folder, createBookmarkNode(folder.getOwnerDocument(), entry));
	}
	
	/**
	 * Appends a ready bookmark or folder node to the folder's children.
	 */
	public static void appendBookmarkToFolder(Element folder, Element bookmark) throws TransformerException, UnexpectedXmlFileFormatException {
		getChildrenArray(folder).appendChild(bookmark);
	}
	
	/**
	 * Appends a bookmark with the title and url to the folder's children.
	 */
	public static void addLink(Element folder, String title, String url) throws TransformerException, UnexpectedXmlFileFormatException {
		PostEntry entry = new PostEntry();
		entry.setHref(url);
		entry.setDescription(title);
		appendBookmarkToFolder(folder, entry);
	}
	
	/**
	 * Returns the bookmark heading the most recent links, titled "<count> most recent".
	 */
	public static Element createMostRecent(Document doc, int count) {
		PostEntry entry = new PostEntry();
		entry.setHref("http://del.icio.us/");
		entry.setDescription(count+" most recent");
		return createBookmarkNode(doc, entry);
	}
	
	public static Element locateBookmarkBarNode(Document doc) throws TransformerException, UnexpectedXmlFileFormatException {
		NodeList bbNodeList = XPathAPI.selectNodeList(doc, "//string[child::text()='BookmarksBar']");
		if (bbNodeList.getLength()==0) throw new UnexpectedXmlFileFormatException("Could not locate BookmarksBar node");
		if (bbNodeList.getLength()>1) throw new UnexpectedXmlFileFormatException("Found more than one BookmarksBar node");
		
		// get the dict node above this node
		return (Element)bbNodeList.item(0).getParentNode();
	}

	/**
	 * Locates a sub-folder under the parentFolder, and returns the dict node defining it.
	 * <p>
	 * If it does not exist it is created.
	 */
	public static Element locateCreateSubFolder(Element parentFolder, String subfolderName) throws TransformerException, UnexpectedXmlFileFormatException {
		// a folder is a "dict" node holding its name in a "string" child
		
		Element childrenArray = getChildrenArray(parentFolder);
		if (childrenArray==null) throw new UnexpectedXmlFileFormatException("Could not find children node");
		Node subFolderString = XPathAPI.selectSingleNode(childrenArray, 
				"dict/string[child::text()="+xpathLiteral(subfolderName)+"]");
		if (subFolderString==null) {
			// no child of that name exists, add a new child
			Element newFolder = createFolderNode(parentFolder.getOwnerDocument(), subfolderName);
			childrenArray.appendChild(newFolder);
			return newFolder; // new "dict" node
		} else {
			// SUCCESS
			return (Element)subFolderString.getParentNode(); // parent, "dict" node
		}
	}
	
	/**
	 * Quotes a string as an XPath literal, using concat() if it holds both quote kinds
	 */
	private static String xpathLiteral(String s) {
		s = String.valueOf(s);
		if (s.indexOf('\'')<0) return "'"+s+"'";
		if (s.indexOf('"')<0) return "\""+s+"\"";
		return "concat('"+s.replace("'", "',\"'\",'")+"')";
	}
	
	/**
	 * Returns the xml node that stores the child folders/bookmarks under a folder node.
	 * <p>
	 * The folderNode is a "dict" node, which defines a folder when it has a WebBookmarkType of "WebBookmarkTypeList".
	 * The returned node is the "array" node following its "Children" key, or null if there is no such key.
	 */
	private static Element getChildrenArray(Node folderNode) throws TransformerException, UnexpectedXmlFileFormatException {
		Node test = XPathAPI.selectSingleNode(folderNode, "string[child::text()='WebBookmarkTypeList']");
		if (test==null) throw new UnexpectedXmlFileFormatException("Attempted to find children of an entry that isn't a folder");
		
		Node childrenNameNode = XPathAPI.selectSingleNode(folderNode, "key[child::text()='Children']");
		Node childrenListNode = null; // the "<array/>" node defining the children of the directory
		if (childrenNameNode!=null) {
			childrenListNode = childrenNameNode.getNextSibling();
			// keep trying until we find the right node, or give up
			while ((childrenListNode!=null)&&(!childrenListNode.getNodeName().equals("array"))) {
				childrenListNode = childrenListNode.getNextSibling();
			}
			if (childrenListNode==null) throw new UnexpectedXmlFileFormatException("Children node did not have a sibling");
			if (!childrenListNode.getNodeName().equals("array")) throw new UnexpectedXmlFileFormatException("Children node had unexpected sibling ("+childrenListNode.getNodeName()+" instead of array)");
		}

		return (Element)childrenListNode;
	}
	
	private static Element createBookmarkNode(Document doc, PostEntry entry) {
		Element dictNode = doc.createElement("dict");
		Element keyNode = createTag(doc,"key","URIDictionary");
		dictNode.appendChild(keyNode);

		Node tempNode = doc.createElement("dict");
		tempNode.appendChild(  createTag(doc, "key", "")  );
		tempNode.appendChild(  createTag(doc, "string", entry.getHref())  );
		tempNode.appendChild(  createTag(doc, "key", "lastVisitedDate")  );
		tempNode.appendChild(  createTag(doc, "string", "0")  );
		tempNode.appendChild(  createTag(doc, "key", "title")  );
		tempNode.appendChild(  createTag(doc, "string", entry.getDescription())  );
		dictNode.appendChild(tempNode);

		dictNode.appendChild(  createTag(doc, "key", "URLString")  );
		dictNode.appendChild(  createTag(doc, "string", entry.getHref())  );
		dictNode.appendChild(  createTag(doc, "key", "WebBookmarkType")  );
		dictNode.appendChild(  createTag(doc, "string", "WebBookmarkTypeLeaf")  );
		dictNode.appendChild(  createTag(doc, "key", "WebBookmarkUUID")  );
		dictNode.appendChild(  createTag(doc, "string", generateGuid(entry))  );
		return dictNode;
	}
	private static Element createFolderNode(Document doc, String tagName) {
		Element dictNode = doc.createElement("dict");
		Element keyNode = createTag(doc,"key","Children");
		dictNode.appendChild(keyNode);
		dictNode.appendChild(doc.createElement("array")); // empty array
		
		dictNode.appendChild(  createTag(doc, "key", "Title")  );
		dictNode.appendChild(  createTag(doc, "string", tagName)  );
		dictNode.appendChild(  createTag(doc, "key", "WebBookmarkType")  );
		dictNode.appendChild(  createTag(doc, "string", "WebBookmarkTypeList")  );
		dictNode.appendChild(  createTag(doc, "key", "WebBookmarkUUID")  );
		dictNode.appendChild(  createTag(doc, "string", generateGuid(tagName))  );

		return dictNode;
	}
	private static String generateGuid(PostEntry entry) {
		return new UID().toString();
	}
	private static String generateGuid(String str) {
		return new UID().toString();
	}
	
	/**
	 * Returns a node of the type "name" whose only child node is a text node containing s.
	 */
	private static Element createTag(Document doc, String name, String s) {
		Element tag = doc.createElement(name);
		tag.appendChild(doc.createTextNode(s));
		return tag;		
	}
	
	
	/**
	 * Returns the path of the bookmark file.
	 */
	public String getBookmarkFilename() {
		return bookmarkFile;
	}
	
	/**
	 * Determines how many backup files exist (there should be a nth, (n-1)th, ..., 3rd, 2nd, 1st files backed up)
	 * @return The number of backup files that exist
	 */
	public int getBackupCount() {
		int ii = 0;
		for (int f=1; f<=9; f++) {
			try {
				File file = new File(bookmarkFile+"."+f);
				if (file.exists()) ii++;
			} catch (Exception e) {
			}
		}
		return ii;
	}
	
	public static final void main(String args[]) throws Exception {
		SafariBookmarkEditor sb = new SafariBookmarkEditor();
		Document doc = sb.load();
		Element bookmarkBar = locateBookmarkBarNode(doc);
		Element folderNode = locateCreateSubFolder(bookmarkBar, "del.icio.us");
		deleteChildren(folderNode);
		PostEntry post = new PostEntry();
		post.setHref("http://test.com");
		post.setDescription("test bookmark");
		post.setTags("TestCategory");
		post.setUser("TestName");
		PostEntry array[] = {post};
		graftBookmarks(folderNode, "TestName", "TestCategory", array);
		
		sb.save("/tmp/Bookmarks.plist", doc);
	}
}
