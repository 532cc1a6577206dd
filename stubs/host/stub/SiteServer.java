// Stand-in for the app's web hosts: the four ringtone sites (www.mpbus.com, www.9ku.com, game.3533.com with
// search.3533.com and the file host 2295.3533.com, music.emome.net) and https://files.example (recommend file and
// icons). An HTTP proxy on 127.0.0.1 that builds every page from the sound files in stubs/sounds.
package stub;

import com.zenlalix.varyofsoundcut.util.ZHConverter;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Runs a loopback HTTP proxy, which the JVM's proxy properties are pointed at, and answers each
 * connection on its own daemon thread. Plain requests are routed by host plus path. A CONNECT to
 * files.example:443 is unwrapped with TLS from the stub.p12 key store and routed the same way,
 * while any other CONNECT gets 502. Pages are built from the sorted files in stubs/sounds, where a
 * sound's id is its 1-based place in that order, two sounds to a page, so three matching sounds
 * make two pages. A request that fails or matches no route gets 404 on the served hosts and 502
 * elsewhere.
 */
public class SiteServer {

	public static final String PASSWORD = "stubpass";
	private static final File DIR = new File("stubs");
	private static final int PER_PAGE = 2;
	private static SSLContext tls;

	/**
	 * Starts the server once per JVM (the port is kept in the System property stub.port, as
	 * Robolectric may load this class more than once) and points the proxy and trust store
	 * properties at it. Returns the port.
	 */
	public static synchronized int start() throws IOException {
		String port = System.getProperty("stub.port");
		if (port == null) {
			final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			port = String.valueOf(server.getLocalPort());
			daemon(new Runnable() {
				@Override
				public void run() {
					try {
						while (true) {
							final Socket s = server.accept();
							daemon(new Runnable() {
								@Override
								public void run() {
									serve(s);
								}
							});
						}
					} catch (IOException e) {
					}
				}
			});
			for (String scheme : new String[] { "http", "https" }) {
				System.setProperty(scheme + ".proxyHost", "127.0.0.1");
				System.setProperty(scheme + ".proxyPort", port);
			}
			if (System.getProperty("javax.net.ssl.trustStore") == null) {
				System.setProperty("javax.net.ssl.trustStore", new File(DIR, "stub.p12").getAbsolutePath());
				System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
			}
			System.setProperty("stub.port", port);
		}
		return Integer.parseInt(port);
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "SiteServer");
		t.setDaemon(true);
		t.start();
	}

	private static void serve(Socket socket) {
		try (Socket c = socket) {
			String line = readHead(c.getInputStream());
			if (!line.startsWith("CONNECT ")) {
				answer(c, line);
			} else if (line.startsWith("CONNECT files.example:443 ")) {
				c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				try (SSLSocket t = (SSLSocket) tls().getSocketFactory().createSocket(c, "files.example", 443, true)) {
					t.setUseClientMode(false);
					answer(t, readHead(t.getInputStream()));
				}
			} else {
				reply(c.getOutputStream(), 502, "text/plain", new byte[0]);
			}
		} catch (Exception e) {
		}
	}

	private static synchronized SSLContext tls() throws Exception {
		if (tls == null) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(new File(DIR, "stub.p12"))) {
				ks.load(in, PASSWORD.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASSWORD.toCharArray());
			tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
		}
		return tls;
	}

	/** Reads the request head; returns its first line (raw bytes taken as UTF-8). */
	private static String readHead(InputStream in) throws IOException {
		String first = null;
		while (true) {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != '\n') {
				if (b < 0)
					throw new EOFException();
				if (b != '\r')
					line.write(b);
			}
			if (line.size() == 0)
				return first;
			if (first == null)
				first = line.toString("UTF-8");
		}
	}

	private static void answer(Socket c, String line) throws IOException {
		// The search word comes unencoded, so the target may hold spaces: it lies between the first
		// and the last space.
		String target = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(' '));
		String host = "files.example";
		if (target.startsWith("http://")) {
			int slash = target.indexOf('/', 7);
			host = target.substring(7, slash < 0 ? target.length() : slash);
			target = slash < 0 ? "/" : target.substring(slash);
		}
		int q = target.indexOf('?');
		Map<String, String> args = new HashMap<String, String>();
		if (q >= 0) {
			for (String pair : target.substring(q + 1).split("&")) {
				int e = pair.indexOf('=');
				if (e > 0)
					args.put(pair.substring(0, e), decode(pair.substring(e + 1)));
			}
		}
		String key = host + (q < 0 ? target : target.substring(0, q));
		String type = "text/html";
		byte[] body = null;
		Matcher m;
		try {
			if ((m = match("(www\\.mpbus\\.com|www\\.9ku\\.com|2295\\.3533\\.com|music\\.emome\\.net)/files/(\\d+)\\.mp3", key)) != null) {
				body = Files.readAllBytes(file(Integer.parseInt(m.group(2))).toPath());
				type = "audio/mpeg";
			} else if ((m = match("www\\.mpbus\\.com/Ringtones/download-\\dz0z0-(\\d+)\\.htm", key)) != null) {
				body = busPage(ids(null), Integer.parseInt(m.group(1)));
			} else if (key.equals("www.mpbus.com/Ringtones.aspx")) {
				body = busPage(ids(args.get("kw")), Integer.parseInt(args.get("page")));
			} else if ((m = match("www\\.mpbus\\.com/Ringtones/play-(\\d+)\\.htm", key)) != null) {
				body = html("<embed src=\"/images/player.swf?soundFile=http://www.mpbus.com/files/" + id(m.group(1)) + ".mp3\" width=\"200\" height=\"20\">", "UTF-8");
			} else if ((m = match("www\\.9ku\\.com/lingsheng/\\w+/(\\d+)\\.htm", key)) != null) {
				body = html(rows(1, ids(null), Integer.parseInt(m.group(1))), "GB2312");
			} else if ((m = match("www\\.9ku\\.com/ring/(\\d+)\\.htm", key)) != null) {
				body = html("<script>var ring = \"|http://www.9ku.com/files/" + id(m.group(1)) + ".mp3|\";</script>", "GB2312");
			} else if ((m = match("game\\.3533\\.com/lingsheng/\\d/(\\d+)\\.htm", key)) != null) {
				body = html(rows(2, ids(null), Integer.parseInt(m.group(1))), "UTF-8");
			} else if ((m = match("game\\.3533\\.com/ring/(\\d+)\\.js", key)) != null) {
				body = ("document.write('<embed src=\"http://2295.3533.com/files/" + id(m.group(1)) + ".mp3\">');").getBytes(StandardCharsets.UTF_8);
				type = "application/javascript";
			} else if (key.equals("search.3533.com/ring/")) {
				String word = args.get("keyword");
				List<Integer> ids = ids(word);
				int page = Integer.parseInt(args.get("page"));
				String next = page < pages(ids) ? "<a href=\"/ring/?keyword=" + word + "&page=" + (page + 1) + "\" class=\"next\">下一页</a>" : "";
				body = html(rows(4, ids, page) + next, "UTF-8");
			} else if (key.equals("music.emome.net/block/showRank.jsp")) {
				body = html(rows(3, ids(null), Integer.parseInt(args.get("currPage"))), "BIG5");
			} else if (key.equals("music.emome.net/block/showAlbum_list.jsp")) {
				body = html(rows(3, ids(args.get("condition")), Integer.parseInt(args.get("currPage"))), "BIG5");
			} else if (key.equals("music.emome.net/album_list.jsp")) {
				body = html("<script>var page = {\"totalPage\": \"" + pages(ids(args.get("inputSearchStr"))) + "\"};</script>", "BIG5");
			} else if (key.equals("music.emome.net/play.jsp")) {
				body = html("<audio src=\"/files/" + id(args.get("encryptID")) + ".mp3\"></audio>", "BIG5");
			} else if (key.equals("files.example/recommend.xml")) {
				body = Files.readAllBytes(new File(DIR, "recommend.xml").toPath());
				type = "text/xml";
			} else if ((m = match("files\\.example/icons/(\\w+\\.png)", key)) != null) {
				body = Files.readAllBytes(new File(DIR, "icons/" + m.group(1)).toPath());
				type = "image/png";
			}
		} catch (Exception e) {
			body = null;
		}
		if (body != null)
			reply(c.getOutputStream(), 200, type, body);
		else
			reply(c.getOutputStream(), key.matches("(www\\.mpbus|www\\.9ku|game\\.3533|search\\.3533|2295\\.3533)\\.com/.*|(music\\.emome\\.net|files\\.example)/.*") ? 404 : 502, "text/plain", new byte[0]);
	}

	private static Matcher match(String regex, String key) {
		Matcher m = Pattern.compile(regex).matcher(key);
		return m.matches() ? m : null;
	}

	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}

	/** The sound files, sorted; a sound's id is its place in this list, from 1. */
	private static List<File> files() {
		File[] files = new File(DIR, "sounds").listFiles();
		Arrays.sort(files);
		return Arrays.asList(files);
	}

	private static File file(int id) {
		return files().get(id - 1);
	}

	/** A sound's id from the request, checked to exist. */
	private static int id(String value) {
		int id = Integer.parseInt(value);
		file(id);
		return id;
	}

	private static String name(int id) {
		String name = file(id).getName();
		return name.substring(0, name.lastIndexOf('.'));
	}

	/** Ids of the sounds whose name holds word (any word when null), Simplified or Traditional alike. */
	private static List<Integer> ids(String word) {
		List<Integer> ids = new ArrayList<Integer>();
		String w = word == null ? "" : ZHConverter.convert(word, 1).toLowerCase();
		for (int id = 1; id <= files().size(); id++) {
			if (ZHConverter.convert(name(id), 1).toLowerCase().contains(w))
				ids.add(id);
		}
		return ids;
	}

	private static int pages(List<Integer> ids) {
		return (ids.size() + PER_PAGE - 1) / PER_PAGE;
	}

	private static byte[] busPage(List<Integer> ids, int page) throws IOException {
		return html(rows(0, ids, page) + "<div class=\"pages\">共 " + pages(ids) + " 頁</div>", "UTF-8");
	}

	/** The rows of one page in the shape of the site's pattern (4: site 2's search results). */
	private static String rows(int site, List<Integer> ids, int page) {
		StringBuilder sb = new StringBuilder();
		for (int i = Math.max(page - 1, 0) * PER_PAGE; page > 0 && i < Math.min(page * PER_PAGE, ids.size()); i++) {
			int id = ids.get(i);
			String name = name(id);
			String size = String.format("%.1fKB", file(id).length() / 1024.0);
			switch (site) {
			case 0:
				sb.append("<div class=\"ringtone_sname\">mp3 / " + size + "</div><div><a href=\"/Ringtones/play-" + id + ".htm\" title=\"試聽鈴聲：" + name + "\">" + name + "</a></div>");
				break;
			case 1:
				sb.append("<li><span class=\"songName\">" + name + "</span><a href=\"/ring/" + id + ".htm\">试听</a><span class=\"songTime\">mp3&nbsp;&nbsp;" + size + "</span></li>");
				break;
			case 2:
				sb.append("<li><a href=\"/lingsheng/0/\"class=\"aw\">mp3</a>|<a href=\"/ring/" + id + ".htm\" target=\"_blank\">" + name + "</a></li>");
				break;
			case 3:
				sb.append("<tr><td><a href=\"download_check.jsp?musicnameid=" + id + "\">" + ZHConverter.convert(name, 0) + "</a></td><td><img src=\"/images/ring.gif\"></td><td><a href=\"album.jsp?id=" + id + "\">" + size
						+ "</a></td><td><a href=\"album.jsp?type=mp3\">mp3</a></td><td><a href=\"javascript:open_preview('" + id + "','0','ring','" + id + "')\">試聽</a></td></tr>");
				break;
			default:
				sb.append("<li><a href=\"http://game.3533.com/lingsheng/0/\" class=\"aw\">mp3</a>|<a href=\"http://game.3533.com/ring/" + id + ".htm\" target=\"_blank\">" + name + "</a></li>");
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	private static byte[] html(String body, String charset) throws IOException {
		return ("<html><head><meta charset=\"" + charset + "\"></head><body>\n" + body + "</body></html>").getBytes(charset);
	}

	private static void reply(OutputStream out, int code, String type, byte[] body) throws IOException {
		out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}
}
