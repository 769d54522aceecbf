/*
 * Builds a small HTTP server over an XML file that is parsed once and only read afterwards, so
 * every request sees the same data. Each request first finds a user element whose name and
 * password match the Basic credentials, and is then routed by path. Post lists come either from
 * that user's own post children or from the inbox, which collects posts from subscribed users,
 * keeps those carrying a wanted tag and sorts them by their time text. The dates calls count posts
 * per day, keyed on the first ten characters of time, and the get calls can keep only posts of one
 * such day.
 */
package stubs.delicious;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the del.icio.us API server, which is gone. It answers the calls DeliciousApi makes
 * (posts/dates, posts/get, inbox/subs, inbox/dates, inbox/get) from a data file such as
 * stubs/delicious.xml, for the user given by HTTP Basic authentication. DeliciousApi always asks
 * del.icio.us on port 80: point it here with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
 * <p>
 * Usage: DeliciousServer PORT DATAFILE
 */
public class DeliciousServer {
  private final Document data;

  private DeliciousServer(File dataFile) throws Exception {
    data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile);
  }

  /** Starts a server on the port (0: any free one) answering from the data file. */
  public static HttpServer start(int port, File dataFile) throws Exception {
    DeliciousServer stand = new DeliciousServer(dataFile);
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", stand::handle);
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 2) {
      System.out.println("Usage: DeliciousServer PORT DATAFILE");
      return;
    }
    HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("del.icio.us stand-in on port " + server.getAddress().getPort());
  }

  private void handle(HttpExchange exchange) throws IOException {
    Element user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
    String path = exchange.getRequestURI().getPath();
    String date = null;
    String query = exchange.getRequestURI().getQuery();
    if (query != null && query.startsWith("dt=")) date = query.substring(3);
    String body;
    if (user == null) {
      // only a request without credentials is challenged: wrong ones are refused outright
      if (!exchange.getRequestHeaders().containsKey("Authorization")) {
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"del.icio.us API\"");
      }
      reply(exchange, 401, "");
      return;
    } else if (path.equals("/api/posts/dates")) {
      body = dates(children(user, "post"));
    } else if (path.equals("/api/posts/get")) {
      body = posts(children(user, "post"), date);
    } else if (path.equals("/api/inbox/subs")) {
      StringBuilder out = new StringBuilder("<subs>");
      for (Element sub : children(user, "sub")) {
        out.append("<sub user=\"").append(escape(sub.getAttribute("user")))
            .append("\" tag=\"").append(escape(sub.getAttribute("tag"))).append("\"/>");
      }
      body = out.append("</subs>").toString();
    } else if (path.equals("/api/inbox/dates")) {
      body = dates(inbox(user));
    } else if (path.equals("/api/inbox/get")) {
      body = posts(inbox(user), date);
    } else {
      reply(exchange, 404, "");
      return;
    }
    reply(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body);
  }

  /** Returns the user element named in a Basic Authorization header, or null if it doesn't match. */
  private Element authenticate(String header) {
    if (header == null || !header.startsWith("Basic ")) return null;
    String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
    int colon = pair.indexOf(':');
    if (colon < 0) return null;
    Element user = user(pair.substring(0, colon));
    if (user == null || !user.getAttribute("password").equals(pair.substring(colon + 1))) return null;
    return user;
  }

  private Element user(String name) {
    for (Element user : children(data.getDocumentElement(), "user")) {
      if (user.getAttribute("name").equals(name)) return user;
    }
    return null;
  }

  /** The posts of the users subscribed to, those with one of the subscription's tags if it names any; oldest first. */
  private List<Element> inbox(Element user) {
    List<Element> result = new ArrayList<>();
    for (Element sub : children(user, "sub")) {
      Element poster = user(sub.getAttribute("user"));
      if (poster == null) continue;
      List<String> wanted = words(sub.getAttribute("tag"));
      for (Element post : children(poster, "post")) {
        List<String> tags = words(post.getAttribute("tags"));
        if (wanted.isEmpty() || tags.stream().anyMatch(wanted::contains)) result.add(post);
      }
    }
    result.sort(Comparator.comparing(post -> post.getAttribute("time")));
    return result;
  }

  private static String dates(List<Element> posts) {
    Map<String, Integer> counts = new TreeMap<>();
    for (Element post : posts) counts.merge(dateOf(post), 1, Integer::sum);
    StringBuilder out = new StringBuilder("<dates>");
    counts.forEach((date, count) -> out.append("<date date=\"").append(date).append("\" count=\"").append(count).append("\"/>"));
    return out.append("</dates>").toString();
  }

  private static String posts(List<Element> posts, String date) {
    StringBuilder out = new StringBuilder("<posts>");
    for (Element post : posts) {
      if (date != null && !date.equals(dateOf(post))) continue;
      out.append("<post");
      for (String name : new String[] {"href", "description", "extended", "tags", "time"}) {
        out.append(' ').append(name).append("=\"").append(escape(post.getAttribute(name))).append('"');
      }
      out.append(" user=\"").append(escape(((Element) post.getParentNode()).getAttribute("name"))).append("\"/>");
    }
    return out.append("</posts>").toString();
  }

  private static String dateOf(Element post) {
    return post.getAttribute("time").substring(0, 10);
  }

  private static List<Element> children(Element parent, String name) {
    List<Element> result = new ArrayList<>();
    NodeList nodes = parent.getElementsByTagName(name);
    for (int i = 0; i < nodes.getLength(); i++) {
      if (nodes.item(i).getParentNode() == parent) result.add((Element) nodes.item(i));
    }
    return result;
  }

  private static List<String> words(String s) {
    return s.trim().isEmpty() ? List.of() : Arrays.asList(s.trim().split("\\s+"));
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }

  private static void reply(HttpExchange exchange, int code, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
    exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
