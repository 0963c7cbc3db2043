/*
 * Stand-in (not app code) for the servers the app talks to, which cannot be had here: the edition service
 * (settings, edition lists, edition PDFs, page images, links, its web pages and the settings' images), search, the
 * atex feeds and their images, the test-user check, the diagnostic report upload, the subscription API (products,
 * verification, legacy check) and the login service. It answers on the loopback address -Dstub.ip (127.0.0.1 by default) port 80 (http) and 443 (https, keystore
 * from -Dstub.keystore / -Dstub.keystore.password, PKCS12), dispatching on the Host header, and computes every answer
 * from the data in stubs/data (-Dstub.data) and the request: PDFs are built from the page texts with PDFBox, page
 * images rendered from them, search runs over the page texts, links are the web addresses in a page.
 *
 * Tests (and the host) control it with these static methods:
 *   start()  starts it (again after stop(); nothing happens when it runs)      stop()  "server down"
 *   reset()  forgets everything a test registered and serves both publications again
 *   setSinglePublication(boolean)  the settings list only the first publication
 *   registerPurchase(productId, token)  the subscription API verifies that purchase (any user, Google or Amazon)
 *   registerLegacy(bundleId, deviceId, publicationGuid)  the legacy check grants that title (deviceId null: any)
 *   registerAccount(user, password, publicationGuids...)  the login accepts that account (no guid: every title)
 *   registerTestUser(email)  the test-user check answers OK for that account (as the app sends it)
 *   uploadedReports()  the diagnostic logs uploaded so far
 * Without a registration, verification and legacy check answer 403, the login {"status":401} and the test-user
 * check NOT_TEST_USER.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StubServer {

	static final String ALL_TITLES = "00000000-0000-0000-0000-000000000000";
	// Page geometry of the built PDFs, in PDF points.
	static final float PAGE_W = 420, PAGE_H = 595, MARGIN = 36;
	static final PDType1Font REGULAR = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
	static final PDType1Font BOLD = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
	static final Pattern WEB_ADDRESS = Pattern.compile("https?://\\S*[^\\s.,;:)]");

	static class Edition {
		String guid, name, pubGuid, pubName;
		Instant modified;
		List<String> pages = new ArrayList<>();
		List<Edition> supplements = new ArrayList<>();
	}

	static class Publication {
		String guid, name, psintegration;
		List<Edition> editions = new ArrayList<>();
	}

	/** One line of text on a built page: baseline at (x, y) from the bottom left, in points. */
	static class Line {
		String text;
		PDType1Font font;
		float size, x, y;

		Line(String text, PDType1Font font, float size, float x, float y) {
			this.text = text;
			this.font = font;
			this.size = size;
			this.x = x;
			this.y = y;
		}
	}

	private static File dataDir;
	private static Properties settings, images, web;
	private static List<Publication> publications;
	private static Map<String, Edition> editions;
	private static List<Element> products, atexPages;
	private static final Map<String, byte[]> pdfs = new HashMap<>();

	private static HttpServer http;
	private static HttpsServer https;
	private static ExecutorService executor;

	private static boolean singlePublication;
	private static final List<String[]> purchases = new ArrayList<>();
	private static final List<String[]> legacy = new ArrayList<>();
	private static final Map<String, String[]> accounts = new HashMap<>();
	private static final List<String> testUsers = new ArrayList<>();
	private static final List<String> reports = new ArrayList<>();

	public static synchronized void start() {
		if (http != null)
			return;
		try {
			loadData();
			executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			});
			http = HttpServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), 80), 0);
			http.createContext("/", StubServer::handle);
			http.setExecutor(executor);
			https = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.ip", "127.0.0.1"), 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			https.createContext("/", StubServer::handle);
			https.setExecutor(executor);
			http.start();
			https.start();
		} catch (Exception e) {
			stop();
			throw new IllegalStateException("stub server did not start", e);
		}
	}

	public static synchronized void stop() {
		if (http != null)
			http.stop(0);
		if (https != null)
			https.stop(0);
		if (executor != null)
			executor.shutdownNow();
		http = null;
		https = null;
		executor = null;
	}

	public static synchronized void reset() {
		singlePublication = false;
		purchases.clear();
		legacy.clear();
		accounts.clear();
		testUsers.clear();
		reports.clear();
	}

	public static synchronized void setSinglePublication(boolean single) {
		singlePublication = single;
	}

	public static synchronized void registerPurchase(String productId, String token) {
		purchases.add(new String[] { productId, token });
	}

	public static synchronized void registerLegacy(String bundleId, String deviceId, String publicationGuid) {
		legacy.add(new String[] { bundleId, deviceId, publicationGuid });
	}

	public static synchronized void registerAccount(String user, String password, String... publicationGuids) {
		accounts.put(user, new String[] { password, String.join(",", publicationGuids) });
	}

	public static synchronized void registerTestUser(String email) {
		testUsers.add(email);
	}

	public static synchronized List<String> uploadedReports() {
		return new ArrayList<>(reports);
	}

	// ---- set-up

	private static SSLContext sslContext() throws Exception {
		char[] password = System.getProperty("stub.keystore.password", "changeit").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private static void loadData() throws Exception {
		if (publications != null)
			return;
		dataDir = new File(System.getProperty("stub.data", "stubs/data"));
		settings = properties("settings.properties");
		images = properties("images.properties");
		web = properties("web.properties");
		publications = new ArrayList<>();
		editions = new HashMap<>();
		for (Element p : elements(xml("publications.xml"), "publication")) {
			Publication publication = new Publication();
			publication.guid = p.getAttribute("guid");
			publication.name = p.getAttribute("name");
			publication.psintegration = p.getAttribute("psintegration");
			for (Element e : elements(p, "edition")) {
				Edition edition = edition(e, publication);
				for (Element s : elements(e, "supplement"))
					edition.supplements.add(edition(s, publication));
				publication.editions.add(edition);
			}
			publications.add(publication);
		}
		products = elements(xml("products.xml"), "product");
		atexPages = elements(xml("atex.xml"), "page");
	}

	private static Edition edition(Element e, Publication publication) throws IOException {
		Edition edition = new Edition();
		edition.guid = e.getAttribute("editionguid");
		edition.name = e.getAttribute("name");
		edition.pubGuid = publication.guid;
		edition.pubName = publication.name;
		edition.modified = Instant.parse(e.getAttribute("modified"));
		String text = Files.readString(new File(dataDir, "pages/" + edition.guid + ".txt").toPath());
		for (String page : text.split("\n----\n"))
			edition.pages.add(page.trim());
		editions.put(edition.guid, edition);
		return edition;
	}

	private static Properties properties(String name) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(dataDir, name))) {
			p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
		return p;
	}

	private static Element xml(String name) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dataDir, name))
				.getDocumentElement();
	}

	private static List<Element> elements(Element parent, String tag) {
		List<Element> list = new ArrayList<>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
			if (nodes.item(i) instanceof Element && ((Element) nodes.item(i)).getTagName().equals(tag))
				list.add((Element) nodes.item(i));
		return list;
	}

	// ---- dispatch

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "")
					.toLowerCase(Locale.ROOT);
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			switch (host) {
				case "edition.reader-service.example":
					editionService(ex, path, q);
					break;
				case "images.example":
					if (path.startsWith("/resources/"))
						resourceImage(ex, path.substring("/resources/".length()).replaceFirst("\\.png$", ""));
					else if (path.equals("/get_image.aspx"))
						pageImage(ex, q);
					else
						notFound(ex);
					break;
				case "search.reader-service.example":
					if (path.equals("/android.aspx"))
						search(ex, q);
					else
						notFound(ex);
					break;
				case "editions.example":
					if (path.equals("/reader6/get_pxml.aspx"))
						atexFeed(ex, q);
					else if (path.startsWith("/atex/"))
						atexImage(ex, path);
					else
						notFound(ex);
					break;
				case "mobileapi.reader-service.example":
					if (path.matches("/api/users/bundleid/[^/]+/email/[^/]+"))
						send(ex, 200, "application/json", "{\"response_code\":\"" + (testUser(path) ? "OK" : "NOT_TEST_USER") + "\"}");
					else
						notFound(ex);
					break;
				case "mobileapi.newsreader.example":
					report(ex, path);
					break;
				case "mobileapi.billing-host.example":
				case "stage.mobileapi.billing-host.example":
					billing(ex, path);
					break;
				case "mobile.vendor.example":
					if (path.equals("/get_subs2.aspx"))
						login(ex);
					else
						notFound(ex);
					break;
				default:
					notFound(ex);
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", "error: " + e);
			} catch (IOException | RuntimeException alreadySent) {
			}
		} finally {
			ex.close();
		}
	}

	private static void editionService(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		switch (path) {
			case "/settings.aspx":
				send(ex, 200, "text/xml; charset=utf-8", settingsXml());
				return;
			case "/editions.aspx":
				for (Publication p : publications)
					if (p.guid.equals(q.get("pid"))) {
						send(ex, 200, "text/xml; charset=utf-8", editionListXml(p));
						return;
					}
				break;
			case "/get_pdf.aspx":
				if (editions.containsKey(q.get("eid"))) {
					pdfResponse(ex, editions.get(q.get("eid")), q);
					return;
				}
				break;
			case "/get_image.aspx":
				pageImage(ex, q);
				return;
			case "/get_links.aspx":
				Edition e = editions.get(q.get("eid"));
				int pnum = intParam(q, "pnum", 1);
				if (e != null && pnum >= 1 && pnum <= e.pages.size()) {
					send(ex, 200, "text/xml; charset=utf-8", linksXml(e, pnum));
					return;
				}
				break;
			default:
				Matcher m = Pattern.compile("/pages/(\\w+)\\.html").matcher(path);
				if (m.matches() && web.containsKey(m.group(1) + ".title")) {
					String title = esc(web.getProperty(m.group(1) + ".title"));
					send(ex, 200, "text/html; charset=utf-8", "<html><head><title>" + title + "</title></head><body><h1>"
							+ title + "</h1><p>" + esc(web.getProperty(m.group(1) + ".text")) + "</p></body></html>");
					return;
				}
		}
		notFound(ex);
	}

	// ---- edition service

	private static synchronized String settingsXml() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<appsettings>\n");
		for (Map.Entry<Object, Object> entry : new TreeMap<>(settings).entrySet())
			sb.append("  <").append(entry.getKey()).append('>').append(esc((String) entry.getValue())).append("</")
					.append(entry.getKey()).append(">\n");
		sb.append("  <publications>\n");
		for (Publication p : singlePublication ? publications.subList(0, 1) : publications)
			sb.append("    <publication guid=\"").append(esc(p.guid)).append("\" name=\"").append(esc(p.name))
					.append("\" psintegration=\"").append(esc(p.psintegration)).append("\"/>\n");
		return sb.append("  </publications>\n</appsettings>\n").toString();
	}

	private static String editionListXml(Publication p) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<publication guid=\"")
				.append(esc(p.guid)).append("\" name=\"").append(esc(p.name)).append("\">\n");
		for (Edition e : p.editions) {
			sb.append("  <edition ").append(editionAttributes(e));
			if (e.supplements.isEmpty()) {
				sb.append("/>\n");
				continue;
			}
			sb.append(">\n");
			for (Edition s : e.supplements)
				sb.append("    <supplement ").append(editionAttributes(s)).append("/>\n");
			sb.append("  </edition>\n");
		}
		return sb.append("</publication>\n").toString();
	}

	private static String editionAttributes(Edition e) {
		return "editionguid=\"" + esc(e.guid) + "\" name=\"" + esc(e.name) + "\" pages=\"" + e.pages.size() + "\"";
	}

	/**
	 * The edition's PDF, built once; honours Range (bytes=a- and bytes=a-b) unless If-Range names another date. With
	 * "anyrange" in the query it ignores If-Range, as some servers do; a whole file asked for with "chunked" goes
	 * without a Content-Length, in chunks.
	 */
	private static void pdfResponse(HttpExchange ex, Edition e, Map<String, String> q) throws IOException {
		byte[] pdf = pdf(e);
		String lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(e.modified.atOffset(ZoneOffset.UTC));
		ex.getResponseHeaders().set("Last-Modified", lastModified);
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		String ifRange = ex.getRequestHeaders().getFirst("If-Range");
		Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range.trim());
		if (m.matches() && (ifRange == null || ifRange.equals(lastModified) || q.containsKey("anyrange"))) {
			int from = Integer.parseInt(m.group(1));
			int to = m.group(2).isEmpty() ? pdf.length - 1 : Math.min(Integer.parseInt(m.group(2)), pdf.length - 1);
			if (from >= pdf.length) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + pdf.length);
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + pdf.length);
			send(ex, 206, "application/pdf", Arrays.copyOfRange(pdf, from, to + 1));
			return;
		}
		if (q.containsKey("chunked")) {
			ex.sendResponseHeaders(200, 0);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(pdf);
			}
			return;
		}
		send(ex, 200, "application/pdf", pdf);
	}

	static synchronized byte[] pdf(Edition e) throws IOException {
		byte[] pdf = pdfs.get(e.guid);
		if (pdf != null)
			return pdf;
		try (PDDocument doc = new PDDocument()) {
			for (int pnum = 1; pnum <= e.pages.size(); pnum++) {
				PDPage page = new PDPage(new PDRectangle(PAGE_W, PAGE_H));
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					for (Line line : layout(e, pnum)) {
						cs.beginText();
						cs.setFont(line.font, line.size);
						cs.newLineAtOffset(line.x, line.y);
						cs.showText(line.text);
						cs.endText();
					}
				}
			}
			doc.getDocumentInformation().setTitle(e.pubName + " - " + e.name);
			doc.setDocumentId((long) e.guid.hashCode());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			doc.save(out);
			pdf = out.toByteArray();
		}
		pdfs.put(e.guid, pdf);
		return pdf;
	}

	/** Where each line of a page goes: a running head, the page's first line as headline, then its paragraphs. */
	static List<Line> layout(Edition e, int pnum) throws IOException {
		List<Line> lines = new ArrayList<>();
		float y = PAGE_H - MARGIN;
		lines.add(new Line(e.pubName + " - " + e.name + " - Page " + pnum, REGULAR, 8, MARGIN, y));
		y -= 12;
		String[] paragraphs = e.pages.get(pnum - 1).split("\n");
		for (int i = 0; i < paragraphs.length; i++) {
			PDType1Font font = i == 0 ? BOLD : REGULAR;
			float size = i == 0 ? 16 : 11;
			y -= i == 0 ? 14 : 4;
			for (String text : wrap(paragraphs[i].trim(), font, size)) {
				y -= size * 1.3f;
				lines.add(new Line(text, font, size, MARGIN, y));
			}
		}
		return lines;
	}

	private static List<String> wrap(String paragraph, PDType1Font font, float size) throws IOException {
		List<String> lines = new ArrayList<>();
		String line = "";
		for (String word : paragraph.split("\\s+")) {
			if (word.isEmpty())
				continue;
			String longer = line.isEmpty() ? word : line + " " + word;
			if (!line.isEmpty() && width(longer, font, size) > PAGE_W - 2 * MARGIN) {
				lines.add(line);
				longer = word;
			}
			line = longer;
		}
		if (!line.isEmpty())
			lines.add(line);
		return lines;
	}

	private static float width(String text, PDType1Font font, float size) throws IOException {
		return font.getStringWidth(text) / 1000 * size;
	}

	/** The web addresses on a page, each with its rectangle in whole page percentages, origin top left. */
	private static String linksXml(Edition e, int pnum) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<links>\n");
		for (Line line : layout(e, pnum)) {
			Matcher m = WEB_ADDRESS.matcher(line.text);
			while (m.find()) {
				float left = line.x + width(line.text.substring(0, m.start()), line.font, line.size);
				float right = left + width(m.group(), line.font, line.size);
				float top = line.y + line.size * 0.8f, bottom = line.y - line.size * 0.25f;
				int x = (int) Math.floor(left / PAGE_W * 100), y = (int) Math.floor((PAGE_H - top) / PAGE_H * 100);
				int w = (int) Math.ceil(right / PAGE_W * 100) - x, h = (int) Math.ceil((PAGE_H - bottom) / PAGE_H * 100) - y;
				sb.append("  <link url=\"").append(esc(m.group())).append("\" xpos=\"").append(x).append("\" ypos=\"")
						.append(y).append("\" width=\"").append(w).append("\" height=\"").append(h).append("\"/>\n");
			}
		}
		return sb.append("</links>\n").toString();
	}

	/** get_image.aspx?h=&eid=[&pnum=]: that page (default 1) rendered at h pixels high. */
	private static void pageImage(HttpExchange ex, Map<String, String> q) throws IOException {
		Edition e = editions.get(q.get("eid"));
		int pnum = intParam(q, "pnum", 1);
		int h = intParam(q, "h", 200);
		if (e == null || pnum < 1 || pnum > e.pages.size() || h < 1) {
			notFound(ex);
			return;
		}
		BufferedImage image;
		byte[] pdf = pdf(e);
		synchronized (StubServer.class) {
			try (PDDocument doc = Loader.loadPDF(pdf)) {
				image = new PDFRenderer(doc).renderImage(pnum - 1, h / PAGE_H, ImageType.RGB);
			}
		}
		send(ex, 200, "image/png", png(image));
	}

	private static void resourceImage(HttpExchange ex, String name) throws IOException {
		String spec = images.getProperty(name);
		if (spec == null) {
			notFound(ex);
			return;
		}
		String[] parts = spec.split("[x,]");
		send(ex, 200, "image/png", png(plainImage(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
				Color.decode(parts[2].trim()))));
	}

	private static BufferedImage plainImage(int w, int h, Color colour) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, w, h);
		g.setColor(colour.brighter());
		int inset = Math.max(1, Math.min(w, h) / 8);
		g.drawRect(inset, inset, w - 2 * inset - 1, h - 2 * inset - 1);
		g.dispose();
		return image;
	}

	private static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// ---- search

	/** android.aspx?q=&eid=&t=e|p: the pages of that edition (t=p: of its publication) holding the term. */
	private static void search(HttpExchange ex, Map<String, String> q) throws IOException {
		String term = q.getOrDefault("q", "").trim();
		Edition edition = editions.get(q.get("eid"));
		StringBuilder sb = new StringBuilder();
		if (!term.isEmpty() && edition != null) {
			List<Edition> searched = new ArrayList<>();
			if ("p".equals(q.get("t"))) {
				for (Publication p : publications)
					if (p.guid.equals(edition.pubGuid))
						for (Edition e : p.editions) {
							searched.add(e);
							searched.addAll(e.supplements);
						}
			} else {
				searched.add(edition);
			}
			Pattern pattern = Pattern.compile(Pattern.quote(term), Pattern.CASE_INSENSITIVE);
			for (Edition e : searched)
				for (int pnum = 1; pnum <= e.pages.size(); pnum++) {
					String text = e.pages.get(pnum - 1).replaceAll("\\s+", " ");
					Matcher m = pattern.matcher(text);
					if (!m.find())
						continue;
					int from = text.lastIndexOf(' ', Math.max(0, m.start() - 40)) + 1;
					int to = text.indexOf(' ', Math.min(text.length(), m.end() + 40));
					String summary = (from > 0 ? "... " : "") + text.substring(from, to < 0 ? text.length() : to)
							+ (to < 0 ? "" : " ...");
					summary = pattern.matcher(summary).replaceAll(r -> Matcher.quoteReplacement("<b>" + r.group() + "</b>"));
					sb.append("  <result eid=\"").append(esc(e.guid)).append("\" pnum=\"").append(pnum).append("\" name=\"")
							.append(esc(e.name)).append("\"><summary>").append(esc(summary)).append("</summary></result>\n");
				}
		}
		send(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ (sb.length() == 0 ? "<searchresults/>\n" : "<searchresults>\n" + sb + "</searchresults>\n"));
	}

	// ---- atex

	private static void atexFeed(HttpExchange ex, Map<String, String> q) throws IOException {
		Edition e = editions.get(q.get("edid"));
		int pnum = intParam(q, "pnum", 0);
		if (e == null || pnum < 1 || pnum > e.pages.size()) {
			notFound(ex);
			return;
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<page pnum=\"" + pnum + "\">\n");
		for (Element page : atexPages)
			if (page.getAttribute("edid").equals(e.guid) && page.getAttribute("pnum").equals(String.valueOf(pnum)))
				for (Element o : elements(page, "object")) {
					sb.append("  <object source=\"https://editions.example/atex\"");
					for (String a : new String[] { "type", "xpos", "ypos", "width", "height", "file", "fileExt", "url" })
						sb.append(' ').append(a).append("=\"").append(esc(o.getAttribute(a))).append('"');
					sb.append("/>\n");
				}
		send(ex, 200, "text/xml; charset=utf-8", sb.append("</page>\n").toString());
	}

	/** /atex/f/i/file.ext: the object's image, as large as the object on a page rendered 600 pixels high. */
	private static void atexImage(HttpExchange ex, String path) throws IOException {
		for (Element page : atexPages)
			for (Element o : elements(page, "object")) {
				String file = o.getAttribute("file");
				if (!path.equals("/atex/" + file.charAt(0) + "/" + file.charAt(1) + "/" + file + "." + o.getAttribute("fileExt")))
					continue;
				int w = Math.max(1, Math.round(Integer.parseInt(o.getAttribute("width")) * 6 * PAGE_W / PAGE_H));
				int h = Math.max(1, Integer.parseInt(o.getAttribute("height")) * 6);
				Color colour = o.getAttribute("type").equals("OVIDEO") ? new Color(0xC0392B)
						: o.getAttribute("type").equals("OGALLERY") ? new Color(0x27AE60) : new Color(0x2E86C1);
				send(ex, 200, "image/png", png(plainImage(w, h, colour)));
				return;
			}
		notFound(ex);
	}

	// ---- test-user check

	private static synchronized boolean testUser(String path) {
		return testUsers.contains(path.substring(path.lastIndexOf('/') + 1));
	}

	// ---- report upload

	private static void report(HttpExchange ex, String path) throws IOException {
		Matcher stored = Pattern.compile("/reports/(\\d+)\\.txt").matcher(path);
		if (path.equals("/api/google/report") && ex.getRequestMethod().equals("POST")) {
			String log = multipartPart(ex, "log");
			int id;
			synchronized (StubServer.class) {
				reports.add(log);
				id = reports.size();
			}
			send(ex, 200, "application/json", "{\"report_id\":" + id
					+ ",\"reportLocation\":\"https://mobileapi.newsreader.example/reports/" + id + ".txt\"}");
		} else if (stored.matches() && Integer.parseInt(stored.group(1)) >= 1
				&& Integer.parseInt(stored.group(1)) <= uploadedReports().size()) {
			send(ex, 200, "text/plain; charset=utf-8", uploadedReports().get(Integer.parseInt(stored.group(1)) - 1));
		} else {
			notFound(ex);
		}
	}

	/** The content of the named part of a multipart/form-data body ("" when it is missing). */
	private static String multipartPart(HttpExchange ex, String name) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		if (!b.find())
			return "";
		for (String part : body.split(Pattern.quote("--" + b.group(1)))) {
			int split = part.indexOf("\r\n\r\n");
			if (split > 0 && part.substring(0, split).contains("name=\"" + name + "\"")) {
				String content = part.substring(split + 4).replaceFirst("\r\n$", "");
				return new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	// ---- subscription API

	private static void billing(HttpExchange ex, String path) throws IOException {
		List<String> s = Arrays.asList(path.split("/"));
		if (s.size() == 6 && s.get(1).equals("api") && s.get(3).equals("products") && s.get(4).equals("bundleid")) {
			products(ex, s.get(2), s.get(5));
		} else if (s.size() == 12 && path.startsWith("/api/google/subscription/bundleid/") && s.get(6).equals("productid")
				&& s.get(8).equals("user_id") && s.get(10).equals("token")) {
			verify(ex, s.get(7), s.get(9), s.get(11));
		} else if (path.equals("/api/amazon/subscription") && ex.getRequestMethod().equals("POST")) {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			verify(ex, jsonString(body, "product_id"), jsonString(body, "user_id"), jsonString(body, "purchase_token"));
		} else if (s.size() == 7 && path.startsWith("/api/legacy/bundleid/") && s.get(5).equals("deviceid")) {
			legacyCheck(ex, s.get(4), s.get(6));
		} else {
			notFound(ex);
		}
	}

	private static void products(HttpExchange ex, String platform, String bundleId) throws IOException {
		StringBuilder sb = new StringBuilder("[");
		for (Element p : products) {
			if (!p.getAttribute("platform_name").equals(platform))
				continue;
			Map<String, Object> json = new LinkedHashMap<>();
			json.put("BundleID", bundleId);
			for (int i = 0; i < p.getAttributes().getLength(); i++) {
				String name = p.getAttributes().item(i).getNodeName(), value = p.getAttributes().item(i).getNodeValue();
				json.put(name, value.matches("true|false") ? (Object) Boolean.valueOf(value)
						: value.matches("\\d+") ? (Object) Integer.valueOf(value) : value);
			}
			sb.append(sb.length() > 1 ? "," : "").append(json(json));
		}
		send(ex, 200, "application/json", sb.append("]").toString());
	}

	private static void verify(HttpExchange ex, String productId, String userId, String token) throws IOException {
		Element product = null;
		for (Element p : products)
			if (p.getAttribute("product_id").equals(productId))
				product = p;
		boolean registered = false;
		synchronized (StubServer.class) {
			for (String[] purchase : purchases)
				registered |= purchase[0].equals(productId) && purchase[1].equals(token);
		}
		if (product == null || !registered) {
			send(ex, 403, "application/json", "{\"error\":\"purchase not verified\"}");
			return;
		}
		LocalDate expiry = "true".equals(product.getAttribute("annually")) ? LocalDate.now().plusYears(1)
				: LocalDate.now().plusMonths(1);
		send(ex, 200, "application/json", subscriptionJson(productId, token, product.getAttribute("publication_guid"),
				product.getAttribute("publication_name"), expiry, userId));
	}

	private static void legacyCheck(HttpExchange ex, String bundleId, String deviceId) throws IOException {
		String guid = null;
		synchronized (StubServer.class) {
			for (String[] l : legacy)
				if (l[0].equals(bundleId) && (l[1] == null || l[1].equals(deviceId)))
					guid = l[2];
		}
		if (guid == null) {
			send(ex, 403, "application/json", "{\"error\":\"no legacy subscription\"}");
			return;
		}
		send(ex, 200, "application/json", subscriptionJson("", "", guid, publicationName(guid),
				LocalDate.now().plusYears(1), deviceId));
	}

	private static String subscriptionJson(String productId, String token, String pubGuid, String pubName,
			LocalDate expiry, String userId) {
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("id", Math.abs((productId + token + pubGuid + userId).hashCode()));
		json.put("product_id", productId);
		json.put("google_token", token);
		json.put("publication_guid", pubGuid);
		json.put("publication_name", pubName);
		json.put("expiry", expiry.toString());
		json.put("user_id", userId);
		return json(json);
	}

	private static String publicationName(String guid) {
		for (Publication p : publications)
			if (p.guid.equals(guid))
				return p.name;
		return "";
	}

	// ---- login

	/** get_subs2.aspx, form uid_1 (user) and uid_2 (password): the account's subscriptions, else status 401. */
	private static void login(HttpExchange ex) throws IOException {
		Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String[] account;
		synchronized (StubServer.class) {
			account = accounts.get(form.get("uid_1"));
		}
		if (account == null || !account[0].equals(form.get("uid_2"))) {
			send(ex, 200, "application/json", "{\"status\":401,\"message\":\"Unknown user name or password\"}");
			return;
		}
		List<String> guids = new ArrayList<>();
		if (account[1].isEmpty())
			for (Publication p : publications)
				guids.add(p.guid);
		else
			Collections.addAll(guids, account[1].split(","));
		StringBuilder sb = new StringBuilder("{\"status\":200,\"subscriptions\":[");
		for (String guid : guids)
			sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"publicationGUID\":\"").append(jsonEsc(guid))
					.append("\",\"endDate\":\"").append(LocalDate.now().plusYears(1)).append("\",\"redeemedCredits\":[]}");
		send(ex, 200, "application/json", sb.append("]}").toString());
	}

	// ---- helpers

	private static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw == null)
			return map;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (pair.isEmpty())
				continue;
			map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}

	private static int intParam(Map<String, String> q, String name, int otherwise) {
		try {
			return q.containsKey(name) ? Integer.parseInt(q.get(name)) : otherwise;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String jsonString(String json, String key) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
	}

	private static String json(Map<String, Object> map) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, Object> e : map.entrySet()) {
			sb.append(sb.length() > 1 ? "," : "").append('"').append(jsonEsc(e.getKey())).append("\":");
			sb.append(e.getValue() instanceof String ? "\"" + jsonEsc((String) e.getValue()) + "\"" : e.getValue());
		}
		return sb.append("}").toString();
	}

	private static String jsonEsc(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain", "not found");
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
		if (!head && body.length > 0)
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
	}
}
