package org.talderix.tastysafari.logic;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Reads Safari bookmark files in tests: a home folder with the sample file, folders and titles. */
public final class Plist {
  private static final String CHILDREN = "key[.='Children']/following-sibling::array[1]/dict";

  /** Makes home/Library/Safari/Bookmarks.plist from stubs/ and points user.home at home. */
  public static File home(Path home) throws Exception {
    Path safari = Files.createDirectories(home.resolve("Library/Safari"));
    Files.copy(Path.of("../stubs/Bookmarks.plist"), safari.resolve("Bookmarks.plist"));
    System.setProperty("user.home", home.toString());
    return safari.resolve("Bookmarks.plist").toFile();
  }

  public static Document parse(File file) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return factory.newDocumentBuilder().parse(file);
  }

  /** The bookmarks bar, or the folder reached from it along the titles given. */
  public static Element folder(Document doc, String... path) throws Exception {
    Element folder = SafariBookmarkEditor.locateBookmarkBarNode(doc);
    for (String title : path) {
      folder = (Element) XPathAPI.selectSingleNode(folder,
          CHILDREN + "[key[.='Title']/following-sibling::string[1]='" + title + "']");
    }
    return folder;
  }

  /** The four links the merger puts first in the del.icio.us folder, then the titles given. */
  public static List<String> linksThen(String... more) {
    List<String> titles = new ArrayList<>(List.of("Add Bookmark", "Delicious Home", "My Delicious", "My Delicious Inbox"));
    titles.addAll(List.of(more));
    return titles;
  }

  /** Titles of a folder's children in order: folder titles and bookmark titles. */
  public static List<String> titles(Element folder) throws Exception {
    NodeList nodes = XPathAPI.selectNodeList(folder, CHILDREN + "/key[.='Title']/following-sibling::string[1]"
        + " | " + CHILDREN + "/dict/key[.='title']/following-sibling::string[1]");
    return texts(nodes);
  }

  /** URLs of a folder's bookmarks in order. */
  public static List<String> urls(Element folder) throws Exception {
    return texts(XPathAPI.selectNodeList(folder, CHILDREN + "/key[.='URLString']/following-sibling::string[1]"));
  }

  private static List<String> texts(NodeList nodes) {
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < nodes.getLength(); i++) texts.add(nodes.item(i).getTextContent());
    return texts;
  }
}
