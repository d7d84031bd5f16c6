/*
 * Stand-in for the app's resolver server: the barcode resolver, the history
 * service, the user-profile service, the live-feed page and the licence
 * server's action=activate (which always refuses). It keeps no canned
 * answers: every answer is worked out from the request itself (the scanned
 * value, the user's recorded scans, the request's Host header and path).
 *
 * The app reaches it through the JVM proxy properties
 * (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so request URIs may be
 * absolute, e.g. http://resolver.example/resolver/barcoderesolver?...
 *
 * Run:  javac -d /tmp/rs ResolverServer.java && java -cp /tmp/rs server.ResolverServer 8080
 * Try:  curl -x http://127.0.0.1:8080 'http://resolver.example/resolver/barcoderesolver?userid=U&barcode=tel%3A5551234&btype=qr&language=en'
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResolverServer {
	private static final String[] KEPT = { "licenseid", "sdkid", "userid", "appid", "barcode", "btype", "language" };
	private static final Set<String> NOT_PROFILE = Set.of("licenseid", "sdkid", "userid", "appid", "action", "language", "latitude", "longitude", "locCache");
	private static final Map<Integer, String> ICONS = Map.of(7, "icon_web", 1, "icon_tel", 3, "icon_sms", 5, "icon_mms",
			4, "icon_email", 2, "icon_contact", 8, "icon_calendar", 9, "icon_note");
	private static final Pattern DATE = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})(?:T(\\d{2})(\\d{2})(\\d{2})Z?)?");

	/** One recorded scan; params are the query parameters that resolve it again. */
	private record Scan(int id, String value, String btype, long time, String title, String icon, Map<String, String> params) {
	}

	private final HttpServer http;
	private final ExecutorService pool = Executors.newFixedThreadPool(4);
	private final Map<String, LinkedList<Scan>> histories = new HashMap<>();
	private final LinkedList<Scan> feed = new LinkedList<>();
	private final Map<String, Map<String, String>> profiles = new HashMap<>();
	private final List<Map<String, String>> requests = new ArrayList<>();
	private int nextId = 1;

	private ResolverServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
	}

	public static ResolverServer start(int port) throws IOException {
		ResolverServer s = new ResolverServer(port);
		s.http.start();
		return s;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The query parameters of every request received so far, oldest first. */
	public synchronized List<Map<String, String>> requests() {
		return new ArrayList<>(requests);
	}

	public static void main(String[] args) throws IOException {
		ResolverServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("ResolverServer listening on port " + s.getPort());
	}

	// ---- request dispatch ----

	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		Map<String, String> q = parseQuery(uri.getRawQuery());
		synchronized (this) {
			requests.add(q);
		}
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null || host.isEmpty())
			host = "127.0.0.1:" + getPort();
		String base = "http://" + host + uri.getPath(), action = q.getOrDefault("action", ""), body, type = "text/xml";
		int code = 200;
		try {
			switch (action) {
			case "" -> {
				boolean missing = q.getOrDefault("barcode", "").isEmpty();
				code = missing ? 400 : 200;
				body = missing ? status(400, "missing barcode") : resolve(q, host);
			}
			case "history", "deletehistory", "deletehistoryall" -> {
				if (!action.equals("history"))
					delete(q.getOrDefault("userid", ""), action.equals("deletehistory") ? q.getOrDefault("item", "") : null);
				body = history(q, base);
			}
			case "userprofile" -> body = userProfile(q);
			case "livefeed" -> {
				type = "text/html";
				body = liveFeed();
			}
			case "activate" -> body = "<envelope><license_id>" + esc(q.get("licenseid")) + "</license_id><sdk_id>" + esc(q.get("sdkid"))
					+ "</sdk_id><activated>false</activated><expiry_date>"
					+ LocalDate.now(ZoneOffset.UTC).minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE) + "</expiry_date><sb_resolution_url>"
					+ esc(base) + "</sb_resolution_url><signature></signature><raw_data_flag>false</raw_data_flag></envelope>";
			default -> {
				code = 400;
				body = status(400, "unknown action");
			}
			}
		} catch (RuntimeException e) {
			code = 500;
			body = status(500, String.valueOf(e));
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	// ---- resolve ----

	private String resolve(Map<String, String> q, String host) {
		String[] r = answer(q.get("barcode"), q, host);
		if (!"history".equals(q.get("source")))
			record(q, r[0], r[1]);
		return "<resolver><codeset title=\"" + esc(r[0]) + "\">" + r[2] + "</codeset></resolver>";
	}

	/** Works out the answer for a scanned value: { codeset title, icon name, actions XML }. */
	private static String[] answer(String v, Map<String, String> q, String host) {
		String lower = v.toLowerCase(Locale.ROOT);
		if (lower.startsWith("http://") || lower.startsWith("https://")) {
			String eapp = q.get("eappid");
			String handler = eapp != null && !eapp.isEmpty() && !eapp.equals("0") ? "b2b" : isOwnHost(v, host) ? "webview" : null;
			return one("Web link", "Open web page", 7, handler, prop("url", v));
		}
		if (lower.startsWith("tel:"))
			return one("Phone number", "Call", 1, null, prop("num", v.substring(4)));
		if (lower.startsWith("smsto:") || lower.startsWith("sms:") || lower.startsWith("mmsto:")) {
			String[] p = v.substring(v.indexOf(':') + 1).split(":", 2);
			String text = p.length > 1 ? p[1] : null;
			return lower.startsWith("mmsto:") ? one("MMS", "Send MMS", 5, null, prop("num", p[0]) + prop("body", text))
					: one("SMS", "Send SMS", 3, null, prop("num", p[0]) + prop("text", text));
		}
		if (lower.startsWith("mailto:")) {
			String[] p = v.substring(7).split("\\?", 2);
			Map<String, String> mq = parseQuery(p.length > 1 ? p[1] : null);
			return one("E-mail", "Send e-mail", 4, null, prop("to", decode(p[0])) + prop("subject", mq.get("subject")) + prop("body", mq.get("body")));
		}
		if (lower.startsWith("matmsg:")) {
			Map<String, String> f = fields(v.substring(7));
			return one("E-mail", "Send e-mail", 4, null, prop("to", f.get("TO")) + prop("subject", f.get("SUB")) + prop("body", f.get("BODY")));
		}
		if (lower.startsWith("mecard:"))
			return one("Contact", "Add contact", 2, null, meCard(fields(v.substring(7))));
		if (lower.startsWith("begin:vcard"))
			return one("Contact", "Add contact", 2, null, vCard(lines(v)));
		String event = lower.contains("begin:vevent") ? event(lines(v.substring(lower.indexOf("begin:vevent")))) : null;
		if (event != null)
			return one("Event", "Add event", 8, null, event);
		if (v.matches("\\d+"))
			return new String[] { "Product", "icon_advmenu",
					action("Search the web", 7, null, prop("url", "https://www.google.com/search?q=" + v))
							+ action("Product code", 9, null, prop("message", "Product code " + v)) };
		return one("Text", "Text", 9, null, prop("message", v));
	}

	private static String[] one(String codeset, String title, int type, String handler, String props) {
		return new String[] { codeset, ICONS.get(type), action(title, type, handler, props) };
	}

	private static boolean isOwnHost(String url, String host) {
		try {
			URI u = URI.create(url);
			return host.equalsIgnoreCase(u.getAuthority()) || host.equalsIgnoreCase(u.getHost());
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static String meCard(Map<String, String> f) {
		String n = f.get("N");
		String[] p = n != null && n.contains(",") ? n.split(",", 2) : null;
		return (p != null ? prop("lname", p[0].trim()) + prop("fname", p[1].trim()) : prop("name", n))
				+ prop("telcel", f.get("TEL")) + prop("email", f.get("EMAIL")) + prop("address", f.get("ADR"))
				+ prop("company", f.get("ORG")) + prop("website", f.get("URL")) + prop("notes", f.get("NOTE"));
	}

	private static String vCard(Map<String, String> f) {
		String[] n = f.getOrDefault("N", "").split(";", -1);
		String adr = String.join(" ", Arrays.stream(f.getOrDefault("ADR", "").split(";")).map(String::trim).filter(s -> !s.isEmpty()).toList());
		return prop("name", f.get("FN")) + prop("lname", n[0]) + prop("fname", n.length > 1 ? n[1] : null)
				+ prop("telcel", f.get("TEL")) + prop("email", f.get("EMAIL")) + prop("company", f.get("ORG"))
				+ prop("jobtitle", f.get("TITLE")) + prop("website", f.get("URL")) + prop("address", adr) + prop("notes", f.get("NOTE"));
	}

	/** The properties of an "Add event" action, or null when DTSTART is missing or unparsable. */
	private static String event(Map<String, String> f) {
		String ds = f.get("DTSTART"), de = f.get("DTEND");
		LocalDateTime start = parseDate(ds), end = parseDate(de);
		if (start == null)
			return null;
		if (end == null) {
			end = start.plusHours(1);
			de = end.format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")) + (ds.endsWith("Z") ? "Z" : "");
		}
		return prop("summary", f.get("SUMMARY")) + prop("location", f.get("LOCATION")) + dateProp("startdate", start, ds) + dateProp("enddate", end, de);
	}

	private static LocalDateTime parseDate(String s) {
		Matcher m = s == null ? null : DATE.matcher(s);
		if (m == null || !m.matches())
			return null;
		try {
			return LocalDateTime.of(num(m, 1), num(m, 2), num(m, 3), num(m, 4), num(m, 5), num(m, 6));
		} catch (DateTimeException e) {
			return null;
		}
	}

	private static int num(Matcher m, int group) {
		return m.group(group) == null ? 0 : Integer.parseInt(m.group(group));
	}

	private static String dateProp(String name, LocalDateTime d, String raw) {
		return "<property name=\"" + name + "\" yr=\"" + d.getYear() + "\" mon=\"" + d.getMonthValue() + "\" dat=\""
				+ d.getDayOfMonth() + "\" hr=\"" + d.getHour() + "\" min=\"" + d.getMinute() + "\">" + esc(raw) + "</property>";
	}

	/** MECARD/MATMSG body: KEY:value pairs separated by unescaped ';' (first occurrence of a key wins). */
	private static Map<String, String> fields(String body) {
		Map<String, String> f = new HashMap<>();
		for (String part : body.split("(?<!\\\\);")) {
			int c = part.indexOf(':');
			if (c > 0)
				f.putIfAbsent(part.substring(0, c).trim().toUpperCase(Locale.ROOT), part.substring(c + 1).replaceAll("\\\\(.)", "$1"));
		}
		return f;
	}

	/** vCard/iCalendar lines: KEY[;PARAMS]:value (parameters stripped, first occurrence of a key wins). */
	private static Map<String, String> lines(String text) {
		Map<String, String> f = new HashMap<>();
		for (String line : text.split("\r?\n|\r")) {
			int c = line.indexOf(':');
			if (c > 0)
				f.putIfAbsent(line.substring(0, c).split(";")[0].trim().toUpperCase(Locale.ROOT), line.substring(c + 1).trim());
		}
		return f;
	}

	private synchronized void record(Map<String, String> q, String title, String icon) {
		Map<String, String> params = new LinkedHashMap<>();
		for (String k : KEPT)
			if (q.get(k) != null)
				params.put(k, q.get(k));
		Scan s = new Scan(nextId++, q.get("barcode"), q.getOrDefault("btype", ""), System.currentTimeMillis(), title, icon, params);
		histories.computeIfAbsent(q.getOrDefault("userid", ""), k -> new LinkedList<>()).addFirst(s);
		feed.addFirst(s);
		while (feed.size() > 50)
			feed.removeLast();
	}

	// ---- history, profile, live feed ----

	/** Removes one item (by id) from the user's history, or all of it when item is null. */
	private synchronized void delete(String user, String item) {
		List<Scan> list = histories.get(user);
		if (list != null)
			list.removeIf(s -> item == null || String.valueOf(s.id()).equals(item));
	}

	private synchronized String history(Map<String, String> q, String base) {
		String who = "licenseid=" + enc(q.get("licenseid")) + "&sdkid=" + enc(q.get("sdkid")) + "&userid=" + enc(q.get("userid"));
		StringBuilder sb = new StringBuilder("<resolver><history>");
		for (Scan s : histories.getOrDefault(q.getOrDefault("userid", ""), new LinkedList<>())) {
			StringBuilder target = new StringBuilder();
			s.params().forEach((k, v) -> target.append(k).append('=').append(enc(v)).append('&'));
			target.append("source=history");
			String low = s.value().toLowerCase(Locale.ROOT);
			sb.append("<historyitem>").append(prop("img_res_id", s.icon())).append(prop("line1_text", s.value()))
					.append(prop("line2_text", formatTime(s.time()))).append(prop("target", target.toString()))
					.append(prop("share_text", "Scanned with MeltaRa: " + s.value()))
					.append(prop("share_linkurl", low.startsWith("http://") || low.startsWith("https://") ? s.value() : null))
					.append(prop("deletehistory_linkurl", base + "?" + who + "&action=deletehistory&item=" + s.id()))
					.append("</historyitem>");
		}
		return sb.append("</history><deletehistoryall>").append(esc(base + "?" + who + "&action=deletehistoryall"))
				.append("</deletehistoryall></resolver>").toString();
	}

	private String userProfile(Map<String, String> q) {
		Map<String, String> data = new LinkedHashMap<>();
		q.forEach((k, v) -> {
			if (!NOT_PROFILE.contains(k) && !v.isEmpty())
				data.put(k, v);
		});
		if (data.isEmpty())
			return status(400, "No profile data received");
		synchronized (this) {
			profiles.computeIfAbsent(q.getOrDefault("userid", ""), k -> new LinkedHashMap<>()).putAll(data);
		}
		return status(200, "Profile saved");
	}

	private synchronized String liveFeed() {
		StringBuilder sb = new StringBuilder();
		for (Scan s : feed)
			sb.append("<li>").append(esc(s.value())).append(" (").append(esc(s.btype())).append(") ").append(formatTime(s.time())).append("</li>");
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Live feed</title></head><body><h1>Live feed</h1>"
				+ (feed.isEmpty() ? "<p>No scans yet.</p>" : "<ul>" + sb + "</ul>") + "</body></html>";
	}

	// ---- helpers ----

	private static String formatTime(long t) {
		SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy HH:mm z", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(t));
	}

	private static String status(int code, String message) {
		return "<resolver><system type=\"status\">" + prop("code", String.valueOf(code)) + prop("message", message)
				+ "</system></resolver>";
	}

	private static String action(String title, int type, String handler, String props) {
		return "<action title=\"" + esc(title) + "\" typeid=\"" + type + "\"" + (handler == null ? "" : " handler=\"" + handler + "\"")
				+ ">" + props + "</action>";
	}

	/** A property element, or "" when the value is empty (the app rejects empty properties). */
	private static String prop(String name, String value) {
		return value == null || value.isEmpty() ? "" : "<property name=\"" + name + "\">" + esc(value) + "</property>";
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String enc(String s) {
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> q = new LinkedHashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (!pair.isEmpty())
					q.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		return q;
	}
}
