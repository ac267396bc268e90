/*
 * Replacement for the Welderia backend that can't be had here: a small HTTP server on a loopback
 * port that answers for kiteapp.example, kitespots.example, gearshop.example, kitelog.example and
 * 203.0.113.10. start() points the JVM's http.proxyHost/http.proxyPort at it, so the services reach
 * it with their URLs unchanged; requests arrive in proxy form and are routed by path (and query),
 * whatever the host. The https calls (log in, sign up, profile edit) go through
 * https.proxyHost/https.proxyPort to a small CONNECT handler that tunnels them into an HTTPS server
 * with the same routes; its key and certificate for those host names are made by the JDK's keytool
 * at the first start, into a temporary folder that javax.net.ssl.trustStore then names. Users,
 * spots, gear, sessions and photos live in memory; the spot and gear catalog is read from
 * /backend/catalog.json on the class path.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
	private static final String[] PROXY_PROPS = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts",
			"https.proxyHost", "https.proxyPort"};
	private static final String KEY_FILE = "backend.p12", KEY_PASSWORD = "backend";

	// ErrorCodes the client knows (utils/ErrorCodes.java and the literal codes the app passes).
	private static final int SERVER = 1, AUTH = 4, CHECKIN = 9, CHECKOUT = 10, EMPTY_USERNAME = 14,
			EMPTY_PASSWORD = 15, BAD_EMAIL = 17, USERNAME_EXISTS = 18, PHOTO_UPLOAD = 20;

	private static final String ID = "([0-9]+)", SEG = "([^/]+)";
	private static final Pattern COUNTRIES = Pattern.compile("/api/kitespot/continent/" + SEG + "/");
	private static final Pattern SPOTS = Pattern.compile("/api/kitespot/continent/" + SEG + "/" + SEG + "/");
	private static final Pattern CREATE_LOCAL = Pattern.compile("/api/kitespot/" + ID + "/createlocal/");
	private static final Pattern REMOVE_LOCAL = Pattern.compile("/api/kitespot/" + ID + "/removelocal/");
	private static final Pattern ADD2USER = Pattern.compile("/api/gear/" + ID + "/size/" + ID + "/add2user/");
	private static final Pattern BRANDS = Pattern.compile("/api/gear/" + ID + "/brand/");
	private static final Pattern BRAND_TYPES = Pattern.compile("/api/gear/" + ID + "/brand/" + ID + "/brandtype/");
	private static final Pattern YEARS = Pattern.compile("/api/gear/" + ID + "/brand/" + ID + "/brandtype/" + ID + "/item/");
	private static final Pattern SIZES = Pattern.compile("/api/gear/" + ID + "/brand/" + ID + "/brandtype/" + ID + "/item/" + ID + "/size/");
	private static final Pattern PHOTO = Pattern.compile("/media/photo/" + ID + "\\.jpg");

	private static final class User {
		String id, name, password;
		final Map<String, String> profile = new LinkedHashMap<String, String>(); // keys as user/ answers them
		final Set<String> spots = new LinkedHashSet<String>();                    // spot ItemIds
	}

	private static final class Item {
		String id, userId;
		boolean kite, retired;
		JSONObject json; // Id, Name, Brand, Type, Size, ImageUrl
	}

	private static final class Session {
		String id, userId;
		Date start;
		final Map<String, String> values = new HashMap<String, String>(); // request keys as sent
	}

	private final HttpServer server;
	private final HttpsServer httpsServer;
	private final ServerSocket tunnel;
	private final JSONObject catalog;
	private final Map<String, JSONObject> spotsById = new HashMap<String, JSONObject>();   // + CountryCode
	private final Map<String, JSONObject> yearsById = new HashMap<String, JSONObject>();   // + gear, brand, type, image
	private final Map<String, String> yearOfSize = new HashMap<String, String>();
	private final Map<String, JSONObject> sizesById = new HashMap<String, JSONObject>();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, Item> items = new LinkedHashMap<String, Item>();
	private final Map<String, Session> sessions = new LinkedHashMap<String, Session>();
	private final Map<String, byte[]> photos = new HashMap<String, byte[]>();
	private int lastUser, lastItem, lastSession, lastPhoto;
	private String appVersion = "0";

	private BackendServer() throws Exception {
		catalog = new JSONObject(new String(readAll(resource()), UTF8));
		indexCatalog();
		HttpHandler handler = new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				BackendServer.this.handle(ex);
			}
		};
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		server.createContext("/", handler);
		httpsServer = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
		httpsServer.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
		httpsServer.createContext("/", handler);
		tunnel = new ServerSocket(0, 50, loopback);
	}

	/** Starts the servers on 127.0.0.1 and routes the JVM's http and https traffic to them. */
	public static BackendServer start() {
		try {
			final BackendServer b = new BackendServer();
			b.server.start();
			b.httpsServer.start();
			daemon(new Runnable() {
				public void run() {
					b.acceptTunnels();
				}
			});
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(b.getPort()));
			System.setProperty("http.nonProxyHosts", "");
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", String.valueOf(b.tunnel.getLocalPort()));
			return b;
		} catch (Exception e) {
			throw new IllegalStateException("backend server did not start", e);
		}
	}

	/** Stops the servers and clears the proxy properties start() set. */
	public void stop() {
		server.stop(0);
		httpsServer.stop(0);
		try {
			tunnel.close();
		} catch (IOException e) {
			// closed already
		}
		for (String p : PROXY_PROPS) System.clearProperty(p);
	}

	/** The text switch_app answers (default "0": no update). */
	public synchronized void setAppVersion(String version) {
		appVersion = version == null ? "" : version;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	// ---------------------------------------------------------------- HTTP plumbing

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getPath() == null ? "" : uri.getPath();
			Map<String, String> p = new HashMap<String, String>();
			parseForm(uri.getRawQuery(), p);
			byte[] body = readAll(ex.getRequestBody());
			String ctype = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] file = null;
			if (ctype != null && ctype.toLowerCase(Locale.US).startsWith("multipart/form-data")) {
				file = parseMultipart(body, ctype, p);
			} else if (body.length > 0) {
				parseForm(new String(body, UTF8), p);
			}
			Object reply;
			try {
				reply = route(ex.getRequestMethod(), path, p, file);
			} catch (Exception e) {
				reply = fail(SERVER);
			}
			if (reply == null) {
				send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(UTF8));
			} else if (reply instanceof byte[]) {
				send(ex, 200, "image/jpeg", (byte[]) reply);
			} else if (reply instanceof String) {
				send(ex, 200, "text/plain; charset=utf-8", ((String) reply).getBytes(UTF8));
			} else {
				send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(UTF8));
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.length() == 0) return;
		for (String pair : s.split("&")) {
			if (pair.length() == 0) continue;
			int eq = pair.indexOf('=');
			into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s; // values are concatenated unencoded by the callers; keep what came
		}
	}

	/** Puts the text parts into {@code into} and returns the first file part's bytes (or null). */
	private static byte[] parseMultipart(byte[] body, String ctype, Map<String, String> into) {
		Matcher bm = Pattern.compile("(?i)boundary=(\"?)([^\";]+)\\1").matcher(ctype);
		if (!bm.find()) return null;
		String s = new String(body, LATIN1), delim = "--" + bm.group(2);
		byte[] file = null;
		int i = s.indexOf(delim);
		while (i >= 0 && !s.startsWith("--", i + delim.length())) {
			int headStart = i + delim.length(), headEnd = s.indexOf("\r\n\r\n", headStart);
			if (headEnd < 0) break;
			int next = s.indexOf("\r\n" + delim, headEnd + 4);
			if (next < 0) break;
			String head = s.substring(headStart, headEnd);
			byte[] content = s.substring(headEnd + 4, next).getBytes(LATIN1);
			Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(head);
			Matcher type = Pattern.compile("(?im)^content-type:\\s*(\\S+)").matcher(head);
			boolean isFile = head.toLowerCase(Locale.US).contains("filename=")
					|| (type.find() && !type.group(1).toLowerCase(Locale.US).startsWith("text/plain"));
			if (isFile) {
				if (file == null) file = content;
			} else if (name.find()) {
				into.put(name.group(1), new String(content, UTF8));
			}
			i = next + 2;
		}
		return file;
	}

	private static InputStream resource() throws IOException {
		InputStream in = BackendServer.class.getResourceAsStream("/backend/catalog.json");
		if (in == null) throw new IOException("/backend/catalog.json is not on the class path");
		return in;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	// ---------------------------------------------------------------- https

	/**
	 * The HTTPS server's key, made by keytool once per JVM (the JVM reads its trust store only
	 * once), so a later start reuses the file that javax.net.ssl.trustStore names.
	 */
	private static synchronized SSLContext serverContext() throws Exception {
		String made = System.getProperty("javax.net.ssl.trustStore");
		File file = made != null && made.endsWith(KEY_FILE) && new File(made).isFile() ? new File(made) : null;
		if (file == null) {
			File dir = Files.createTempDirectory("backend").toFile();
			file = new File(dir, KEY_FILE);
			dir.deleteOnExit();
			file.deleteOnExit();
			Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
					"-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
					"-dname", "CN=kiteapp.example", "-ext", "SAN=dns:kiteapp.example,dns:kitespots.example,"
							+ "dns:gearshop.example,dns:kitelog.example,ip:203.0.113.10",
					"-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", KEY_PASSWORD,
					"-keypass", KEY_PASSWORD).redirectErrorStream(true).start();
			String output = new String(readAll(keytool.getInputStream()), UTF8);
			if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + output);
			System.setProperty("javax.net.ssl.trustStore", file.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", KEY_PASSWORD);
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			keys.load(in, KEY_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, KEY_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private void acceptTunnels() {
		while (true) {
			final Socket client;
			try {
				client = tunnel.accept();
			} catch (IOException e) {
				return; // stopped
			}
			daemon(new Runnable() {
				public void run() {
					tunnel(client);
				}
			});
		}
	}

	/** Answers a CONNECT request, whatever its host, and pipes the connection into the HTTPS server. */
	private void tunnel(Socket client) {
		try (Socket c = client; Socket target = new Socket(InetAddress.getByName("127.0.0.1"),
				httpsServer.getAddress().getPort())) {
			InputStream in = c.getInputStream();
			for (int last = 0; last != 0x0d0a0d0a; ) { // the request line and headers end with an empty line
				int b = in.read();
				if (b < 0) return;
				last = last << 8 | b;
			}
			c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(LATIN1));
			final InputStream fromClient = in;
			final OutputStream toTarget = target.getOutputStream();
			daemon(new Runnable() {
				public void run() {
					pipe(fromClient, toTarget);
				}
			});
			pipe(target.getInputStream(), c.getOutputStream());
		} catch (IOException e) {
			// the client or the HTTPS server closed the connection
		}
	}

	private static void pipe(InputStream in, OutputStream out) {
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
		} catch (IOException e) {
			// one side closed
		}
	}

	private static void daemon(Runnable r) {
		Thread t = new Thread(r, "backend tunnel");
		t.setDaemon(true);
		t.start();
	}

	// ---------------------------------------------------------------- envelope and small helpers

	private static JSONObject ok(Object data) throws JSONException {
		return new JSONObject().put("success", "true").put("Data", data == null ? new JSONArray() : data);
	}

	private static JSONObject fail(int code) {
		try {
			return new JSONObject().put("success", "false")
					.put("Data", new JSONArray().put(new JSONObject().put("ErrorCode", String.valueOf(code))));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject copy(JSONObject from, String... keys) throws JSONException {
		JSONObject o = new JSONObject();
		for (String k : keys) if (from.has(k)) o.put(k, from.getString(k));
		return o;
	}

	private static JSONObject find(JSONArray arr, String key, String value) throws JSONException {
		for (int i = 0; arr != null && i < arr.length(); i++) {
			if (arr.getJSONObject(i).getString(key).equals(value)) return arr.getJSONObject(i);
		}
		return null;
	}

	private static String[] match(Pattern p, String path) {
		Matcher m = p.matcher(path);
		if (!m.matches()) return null;
		String[] g = new String[m.groupCount()];
		for (int i = 0; i < g.length; i++) g[i] = m.group(i + 1);
		return g;
	}

	private static boolean blank(String s) {
		return s == null || s.trim().length() == 0 || s.trim().equals("null");
	}

	private static boolean isInt(String s) {
		return s != null && s.matches("-?[0-9]{1,9}");
	}

	private static String fmtDate(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(d);
	}

	/** A dd-MM-yyyy date, normalised, or null if the text is not one. */
	private static String dayDate(String s) {
		if (blank(s)) return null;
		SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
		f.setLenient(false);
		try {
			return f.format(f.parse(s.trim()));
		} catch (ParseException e) {
			return null;
		}
	}

	/** A decimal with "." as the point; null if not a number (so "1,9" is not taken). */
	private static String decimal(String s) {
		if (blank(s)) return null;
		String t = s.trim();
		try {
			Double.parseDouble(t);
			return t;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- catalog

	private void indexCatalog() throws JSONException {
		JSONArray continents = catalog.getJSONArray("continents");
		for (int i = 0; i < continents.length(); i++) {
			JSONArray countries = continents.getJSONObject(i).getJSONArray("countries");
			for (int j = 0; j < countries.length(); j++) {
				JSONObject country = countries.getJSONObject(j);
				JSONArray spots = country.getJSONArray("spots");
				for (int k = 0; k < spots.length(); k++) {
					JSONObject s = copy(spots.getJSONObject(k), "ItemId", "Name", "Lat", "Lng");
					s.put("CountryCode", country.getString("Code"));
					spotsById.put(s.getString("ItemId"), s);
				}
			}
		}
		JSONArray brands = catalog.getJSONArray("brands");
		for (int i = 0; i < brands.length(); i++) {
			JSONObject brand = brands.getJSONObject(i);
			JSONArray types = brand.getJSONArray("types");
			for (int j = 0; j < types.length(); j++) {
				JSONObject type = types.getJSONObject(j);
				JSONArray years = type.getJSONArray("years");
				for (int k = 0; k < years.length(); k++) {
					JSONObject year = years.getJSONObject(k);
					yearsById.put(year.getString("Id"), new JSONObject()
							.put("kite", brand.getString("GearType").equals("1"))
							.put("Brand", brand.getString("Name")).put("Model", type.getString("Name"))
							.put("Title", year.getString("Title")).put("ImageUrl", type.getString("ImageUrl")));
					JSONArray sizes = year.getJSONArray("sizes");
					for (int l = 0; l < sizes.length(); l++) {
						sizesById.put(sizes.getJSONObject(l).getString("Id"), sizes.getJSONObject(l));
						yearOfSize.put(sizes.getJSONObject(l).getString("Id"), year.getString("Id"));
					}
				}
			}
		}
	}

	private JSONObject brand(String gearType, String brandId) throws JSONException {
		JSONObject b = find(catalog.getJSONArray("brands"), "Id", brandId);
		return b != null && b.getString("GearType").equals(gearType) ? b : null;
	}

	// ---------------------------------------------------------------- routes

	private synchronized Object route(String method, String path, Map<String, String> p, byte[] file)
			throws JSONException {
		String[] g;
		if (method.equals("GET")) {
			if (path.equals("/switch_app/")) return appVersion;
			if ((g = match(PHOTO, path)) != null) return photos.get(g[0]);
			if (path.equals("/api/kitespot/continent/")) return continents();
			if ((g = match(COUNTRIES, path)) != null) return countries(g[0]);
			if ((g = match(SPOTS, path)) != null) return spots(g[0], g[1]);
			if (path.equals("/api/user/kitespots/") || path.equals("/api/kitesession/spots/")) return userSpots(p);
			if ((g = match(CREATE_LOCAL, path)) != null) return localSpot(p, g[0], true);
			if ((g = match(REMOVE_LOCAL, path)) != null) return localSpot(p, g[0], false);
			if (path.equals("/api/user/equipment//") || path.equals("/api/kitesession/equipment/")) return equipment(p);
			if ((g = match(ADD2USER, path)) != null) return addGear(p, g[0], g[1]);
			if (path.equals("/api/user/equipment/retire/")) return retire(p);
			if ((g = match(BRANDS, path)) != null) return brands(g[0]);
			if ((g = match(BRAND_TYPES, path)) != null) return brandTypes(g[0], g[1]);
			if ((g = match(YEARS, path)) != null) return years(g[0], g[1], g[2]);
			if ((g = match(SIZES, path)) != null) return sizes(g[0], g[1], g[2], g[3]);
			if (path.equals("/api/user/sessions/")) return sessionList(p);
		} else if (method.equals("POST")) {
			if (path.equals("/api/kitesession/login/")) return login(p);
			if (path.equals("/api/user/checkusername/")) return checkUsername(p);
			if (path.equals("/api/user/register/")) return register(p);
			if (path.equals("/api/user/")) return profile(p);
			if (path.equals("/api/user/edit/")) return editProfile(p);
			if (path.equals("/api/kitesession/checkin/")) return checkin(p);
			if (path.equals("/api/kitesession/submit/")) return submit(p);
			if (path.equals("/api/kitesession/upload/")) return upload(p, file);
		}
		return path.startsWith("/api/") ? fail(SERVER) : null;
	}

	// users and profile

	private User byName(String name) {
		if (blank(name)) return null;
		for (User u : users.values()) if (u.name.equalsIgnoreCase(name.trim())) return u;
		return null;
	}

	private User user(Map<String, String> p) {
		return p.get("userid") == null ? null : users.get(p.get("userid").trim());
	}

	private JSONObject login(Map<String, String> p) throws JSONException {
		User u = byName(p.get("username"));
		if (u == null || !u.password.equals(p.get("password"))) return fail(AUTH);
		return ok(new JSONArray().put(new JSONObject().put("UserId", u.id)));
	}

	private JSONObject checkUsername(Map<String, String> p) throws JSONException {
		return blank(p.get("username")) || byName(p.get("username")) != null ? fail(USERNAME_EXISTS) : ok(null);
	}

	private JSONObject register(Map<String, String> p) throws JSONException {
		String name = p.get("username"), password = p.get("password"), email = p.get("email");
		if (blank(name)) return fail(EMPTY_USERNAME);
		if (password == null || password.length() == 0) return fail(EMPTY_PASSWORD);
		if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail(BAD_EMAIL);
		if (byName(name) != null) return fail(USERNAME_EXISTS);
		User u = new User();
		u.id = String.valueOf(++lastUser);
		u.name = name.trim();
		u.password = password;
		u.profile.put("email", email.trim());
		users.put(u.id, u);
		return ok(new JSONArray().put(new JSONObject().put("UserId", u.id)));
	}

	private JSONObject profile(Map<String, String> p) throws JSONException {
		User u = user(p);
		if (u == null) return fail(AUTH);
		JSONObject o = new JSONObject();
		for (Map.Entry<String, String> e : u.profile.entrySet()) o.put(e.getKey(), e.getValue());
		if (!o.has("genderid")) o.put("genderid", "1");
		return ok(new JSONArray().put(o));
	}

	/** user/edit sends birthdate/startedsurfingdate/website; user/ answers birthday/startsurfingdate/link. */
	private static final String[][] EDIT_KEYS = {
		{"email", "email"}, {"countrycode", "countrycode"}, {"countrycurrencycode", "countrycurrencycode"},
		{"firstname", "firstname"}, {"lastname", "lastname"}, {"city", "city"}, {"signature", "signature"},
		{"website", "link"}, {"genderid", "genderid"}, {"length", "length"}, {"weight", "weight"},
		{"birthdate", "birthday"}, {"startedsurfingdate", "startsurfingdate"}};

	private JSONObject editProfile(Map<String, String> p) throws JSONException {
		User u = user(p);
		if (u == null) return fail(AUTH);
		String name = p.get("username");
		if (!blank(name) && !name.trim().equals(u.name)) {
			User other = byName(name);
			if (other != null && other != u) return fail(USERNAME_EXISTS);
			u.name = name.trim();
		}
		if (p.get("password") != null && p.get("password").length() > 0) u.password = p.get("password");
		for (String[] k : EDIT_KEYS) {
			if (!p.containsKey(k[0])) continue; // not sent: left as it was
			String v = p.get(k[0]);
			if (k[0].equals("genderid")) {
				v = "1".equals(v) || "2".equals(v) ? v : null;
			} else if (k[0].equals("length") || k[0].equals("weight")) {
				v = decimal(v);
			} else if (k[1].equals("birthday") || k[1].equals("startsurfingdate")) {
				v = dayDate(v);
			} else if (blank(v)) {
				v = null;
			}
			if (v == null) u.profile.remove(k[1]); // unknown: omitted from user/, never "" or null
			else u.profile.put(k[1], v.trim());
		}
		return ok(null);
	}

	// spots

	private JSONObject continents() throws JSONException {
		JSONArray out = new JSONArray(), cs = catalog.getJSONArray("continents");
		for (int i = 0; i < cs.length(); i++) out.put(copy(cs.getJSONObject(i), "Code", "Name"));
		return ok(out);
	}

	private JSONObject countries(String continent) throws JSONException {
		JSONObject c = find(catalog.getJSONArray("continents"), "Code", continent);
		if (c == null) return fail(SERVER);
		JSONArray out = new JSONArray(), cs = c.getJSONArray("countries");
		for (int i = 0; i < cs.length(); i++) out.put(copy(cs.getJSONObject(i), "Code", "Name"));
		return ok(out);
	}

	private JSONObject spots(String continent, String country) throws JSONException {
		JSONObject c = find(catalog.getJSONArray("continents"), "Code", continent);
		JSONObject cc = c == null ? null : find(c.getJSONArray("countries"), "Code", country);
		if (cc == null) return fail(SERVER);
		JSONArray out = new JSONArray(), ss = cc.getJSONArray("spots");
		for (int i = 0; i < ss.length(); i++) out.put(copy(ss.getJSONObject(i), "ItemId", "Name", "Lat", "Lng"));
		return ok(out);
	}

	/** user/kitespots and kitesession/spots: the spots the user added (lat/lng are not used). */
	private JSONObject userSpots(Map<String, String> p) throws JSONException {
		User u = user(p);
		if (u == null) return fail(AUTH);
		JSONArray out = new JSONArray();
		for (String id : u.spots) out.put(copy(spotsById.get(id), "ItemId", "Name", "CountryCode", "Lat", "Lng"));
		return ok(out);
	}

	private JSONObject localSpot(Map<String, String> p, String spotId, boolean add) throws JSONException {
		User u = user(p);
		if (u == null) return fail(AUTH);
		if (!spotsById.containsKey(spotId)) return fail(SERVER);
		if (add) u.spots.add(spotId);
		else u.spots.remove(spotId);
		return ok(null);
	}

	// gear

	private JSONObject equipment(Map<String, String> p) throws JSONException {
		User u = user(p);
		if (u == null) return fail(AUTH);
		JSONArray boards = new JSONArray(), kites = new JSONArray();
		for (Item it : items.values()) {
			if (it.userId.equals(u.id) && !it.retired) (it.kite ? kites : boards).put(it.json);
		}
		// The same content twice: getEquipment reads Data[0], getKites Data[1].
		JSONArray data = new JSONArray();
		for (int i = 0; i < 2; i++) data.put(new JSONObject().put("Boards", boards).put("Kites", kites));
		return ok(data);
	}

	private JSONObject addGear(Map<String, String> p, String yearId, String sizeId) throws JSONException {
		User u = user(p);
		if (u == null) return fail(AUTH);
		JSONObject year = yearsById.get(yearId), size = sizesById.get(sizeId);
		if (year == null || size == null || !yearId.equals(yearOfSize.get(sizeId))) return fail(SERVER);
		Item it = new Item();
		it.id = String.valueOf(++lastItem);
		it.userId = u.id;
		it.kite = year.getBoolean("kite");
		String sz = it.kite ? size.getString("SizeInM") : size.getString("HeightInCm") + "x" + size.getString("WidthInCm");
		String type = year.getString("Model") + " " + year.getString("Title");
		it.json = new JSONObject().put("Id", it.id).put("Brand", year.getString("Brand")).put("Type", type)
				.put("Size", sz).put("ImageUrl", year.getString("ImageUrl"))
				.put("Name", year.getString("Brand") + " " + type + " " + sz + (it.kite ? "m" : "cm"));
		items.put(it.id, it);
		return ok(null);
	}

	private JSONObject retire(Map<String, String> p) throws JSONException {
		User u = user(p);
		if (u == null) return fail(AUTH);
		Item it = items.get(p.get("useritemid"));
		if (it == null || !it.userId.equals(u.id) || it.retired) return fail(SERVER);
		it.retired = true;
		return ok(null);
	}

	private JSONObject brands(String gearType) throws JSONException {
		JSONArray out = new JSONArray(), bs = catalog.getJSONArray("brands");
		for (int i = 0; i < bs.length(); i++) {
			if (bs.getJSONObject(i).getString("GearType").equals(gearType)) out.put(copy(bs.getJSONObject(i), "Id", "Name"));
		}
		return ok(out);
	}

	private JSONObject brandTypes(String gearType, String brandId) throws JSONException {
		JSONObject b = brand(gearType, brandId);
		if (b == null) return fail(SERVER);
		JSONArray out = new JSONArray(), ts = b.getJSONArray("types");
		for (int i = 0; i < ts.length(); i++) {
			JSONObject t = copy(ts.getJSONObject(i), "Id", "Name");
			out.put(t.put("ID", t.getString("Id"))); // getBrandTypes reads "ID"
		}
		return ok(out);
	}

	private JSONObject years(String gearType, String brandId, String typeId) throws JSONException {
		JSONObject b = brand(gearType, brandId), t = b == null ? null : find(b.getJSONArray("types"), "Id", typeId);
		if (t == null) return fail(SERVER);
		JSONArray out = new JSONArray(), ys = t.getJSONArray("years");
		for (int i = 0; i < ys.length(); i++) out.put(copy(ys.getJSONObject(i), "Id", "Title"));
		return ok(out);
	}

	private JSONObject sizes(String gearType, String brandId, String typeId, String yearId) throws JSONException {
		JSONObject b = brand(gearType, brandId), t = b == null ? null : find(b.getJSONArray("types"), "Id", typeId);
		JSONObject y = t == null ? null : find(t.getJSONArray("years"), "Id", yearId);
		if (y == null) return fail(SERVER);
		JSONArray out = new JSONArray(), ss = y.getJSONArray("sizes");
		for (int i = 0; i < ss.length(); i++) {
			out.put(copy(ss.getJSONObject(i), "Id", "SizeInM", "AspectRatio", "WindSpeedMin", "WindSpeedMax",
					"WidthInCm", "HeightInCm", "WeightInKg"));
		}
		return ok(out);
	}

	// sessions

	private boolean ownsGear(User u, String itemId, boolean kite) {
		Item it = items.get(itemId);
		return it != null && it.userId.equals(u.id) && it.kite == kite;
	}

	/** Checks the values a check-in or submit sends; null when they are fine. */
	private String badSessionValues(User u, Map<String, String> p, boolean needSpot) {
		String spot = p.get("itemid");
		if (needSpot ? !spotsById.containsKey(spot) : spot != null && !spotsById.containsKey(spot)) return "itemid";
		if (needSpot ? !isInt(p.get("activityid")) : p.containsKey("activityid") && !isInt(p.get("activityid"))) {
			return "activityid";
		}
		for (String k : new String[] {"weatherid", "windspeedmin", "windspeedmax", "ratingid"}) {
			if (p.containsKey(k) && !isInt(p.get(k))) return k;
		}
		if (p.containsKey("kiteid") && !ownsGear(u, p.get("kiteid"), true)) return "kiteid";
		if (p.containsKey("boardid") && !ownsGear(u, p.get("boardid"), false)) return "boardid";
		return null;
	}

	private Session newSession(User u) {
		Session s = new Session();
		s.id = String.valueOf(++lastSession);
		s.userId = u.id;
		s.start = new Date();
		sessions.put(s.id, s);
		return s;
	}

	private void store(Session s, Map<String, String> p) {
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (!e.getKey().equals("userid") && !e.getKey().equals("kitesessionid")) s.values.put(e.getKey(), e.getValue());
		}
	}

	private JSONObject checkin(Map<String, String> p) throws JSONException {
		User u = user(p);
		if (u == null) return fail(AUTH);
		if (badSessionValues(u, p, true) != null) return fail(CHECKIN);
		Session s = newSession(u);
		store(s, p);
		return ok(new JSONArray().put(new JSONObject().put("KiteSessionId", s.id)));
	}

	/** Check-out: updates the checked-in session, or records a new one when no kitesessionid is sent. */
	private JSONObject submit(Map<String, String> p) throws JSONException {
		User u = user(p);
		if (u == null) return fail(AUTH);
		Session s = null;
		if (!blank(p.get("kitesessionid"))) {
			s = sessions.get(p.get("kitesessionid").trim());
			if (s == null || !s.userId.equals(u.id)) return fail(CHECKOUT);
		}
		if (badSessionValues(u, p, s == null) != null) return fail(CHECKOUT);
		if (s == null) s = newSession(u);
		store(s, p);
		s.values.put("submitted", "true");
		return ok(null);
	}

	private JSONObject upload(Map<String, String> p, byte[] file) throws JSONException {
		User u = user(p);
		if (u == null) return fail(AUTH);
		Session s = null;
		if (!blank(p.get("kitesessionid"))) {
			s = sessions.get(p.get("kitesessionid").trim());
			if (s == null || !s.userId.equals(u.id)) return fail(PHOTO_UPLOAD);
		}
		if (file == null || file.length == 0) return fail(PHOTO_UPLOAD);
		String id = String.valueOf(++lastPhoto);
		photos.put(id, file);
		String link = "http://kitelog.example/media/photo/" + id + ".jpg";
		if (s != null) s.values.put("photo", link);
		return ok(new JSONObject().put("thumb100", link));
	}

	private JSONObject sessionList(Map<String, String> p) throws JSONException {
		User u = user(p);
		if (u == null) return fail(AUTH);
		List<Session> mine = new ArrayList<Session>();
		for (Session s : sessions.values()) if (s.userId.equals(u.id)) mine.add(0, s); // newest first
		JSONArray out = new JSONArray();
		for (Session s : mine) {
			Map<String, String> v = s.values;
			JSONObject o = new JSONObject().put("KiteSessionId", s.id).put("StartDate", fmtDate(s.start))
					.put("RatingId", v.containsKey("ratingid") ? v.get("ratingid") : "0")
					.put("WindSpeedMin", v.containsKey("windspeedmin") ? v.get("windspeedmin") : "0")
					.put("WindSpeedMax", v.containsKey("windspeedmax") ? v.get("windspeedmax") : "0");
			if (v.containsKey("weatherid")) o.put("WeatherId", v.get("weatherid"));
			JSONObject spot = spotsById.get(v.get("itemid"));
			if (spot != null) o.put("SpotItemId", spot.getString("ItemId")).put("SpotTitle", spot.getString("Name"));
			Item kite = items.get(v.get("kiteid")), board = items.get(v.get("boardid"));
			if (kite != null) o.put("KiteItemId", kite.id).put("KiteTitle", kite.json.getString("Name"));
			if (board != null) o.put("BoardItemId", board.id).put("BoardTitle", board.json.getString("Name"));
			out.put(o);
		}
		return ok(out);
	}
}
