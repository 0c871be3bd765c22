/*
 * Stand-in for the SDK's API servers (the users, static, gpskeeper and events servers), which
 * can't be had here. One localhost port answers all four domains, plain HTTP and TLS alike (a
 * connection's first byte tells a TLS handshake). Its state lives in memory, seeded from an
 * operator data file, and every answer is computed from that state and the request. Answers are
 * {"status":"OK","result":{...}}; errors are {"status":"NG","result":{"ecode":..,"error":{..}}}
 * with HTTP 200, as the SDK's ApiRequest reads them.
 */
package jp.quavalor.popinfo.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer implements Closeable {
	/** The port that the SDK's popinfo_domain_* settings name. */
	public static final int PORT = 18765;

	private final JSONObject apps;
	private final File icons;
	private final Map<String, JSONObject> users = new LinkedHashMap<>();
	private final List<JSONObject> posted = new ArrayList<>();
	private final SecureRandom random = new SecureRandom();
	private final Set<Socket> open = new HashSet<>();
	private final ServerSocket serverSocket;
	private final SSLSocketFactory tls;
	private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "popinfo-stub");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Starts the server on port, seeded from the operator data file, with icons served from the
	 * folder beside it and TLS from a PKCS12 keystore.
	 */
	public ApiServer(int port, File operatorData, File keystore, String password) throws Exception {
		apps = new JSONObject(new String(Files.readAllBytes(operatorData.toPath()), StandardCharsets.UTF_8))
				.getJSONObject("apps");
		icons = new File(operatorData.getParentFile(), "icons");
		long now = System.currentTimeMillis();
		for (String app : keys(apps)) {
			JSONArray messages = apps.getJSONObject(app).optJSONArray("messages");
			for (int i = 0; messages != null && i < messages.length(); i++) {
				// Seeded messages count as posted when the server starts, in file order.
				post(app, null, messages.getJSONObject(i), now - messages.length() + i);
			}
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			store.load(in, password.toCharArray());
		}
		// The JDK's own TLS provider, which can take over a connection whose first byte is read.
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		keys.init(store, password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
		context.init(keys.getKeyManagers(), null, null);
		tls = context.getSocketFactory();
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread acceptor = new Thread(this::accept, "popinfo-stub-accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Starts the server from the files the build makes, as the tests and the example run do. */
	public static ApiServer startDefault() throws Exception {
		return new ApiServer(PORT, new File(System.getProperty("popinfo.stub.data", "stubs/apiserver/operator-data.json")),
				new File(System.getProperty("popinfo.stub.keystore", "target/stub-server.p12")), "popinfo");
	}

	/** Runs the server alone until it is stopped. */
	public static void main(String[] args) throws Exception {
		startDefault();
		System.out.println("popinfo stand-in API server on localhost:" + PORT + " (http and https)");
		Thread.currentThread().join();
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
		workers.shutdownNow();
		// Connections still open end too, so no client waits on a server that is gone.
		synchronized (open) {
			for (Socket socket : open) {
				socket.close();
			}
			open.clear();
		}
	}

	// ------------------------------------------------------------------ operator actions

	/**
	 * Posts a message to every user of the app (user null) or to one user; returns it. It counts
	 * as posted now, or at its "time" when the operator gives one.
	 */
	public synchronized JSONObject addMessage(String app, String user, JSONObject message) throws JSONException {
		return post(app, user, message, System.currentTimeMillis());
	}

	/** Deactivates a user: its updates are refused with E22049 from now on. */
	public synchronized void deactivateUser(String popinfoId) throws JSONException {
		users.get(popinfoId).put("deactivated", true);
	}

	/**
	 * What the server holds of a user: what it sent with users/update merged (token, flags,
	 * segments), whether it is active, and under "updates", "event_logs", "locations" and
	 * "triggers" each body it posted.
	 */
	public synchronized JSONObject user(String popinfoId) throws JSONException {
		JSONObject user = users.get(popinfoId);
		return user == null ? null : new JSONObject(user.toString());
	}

	/** The IDs the server has issued, oldest first. */
	public synchronized List<String> userIds() {
		return new ArrayList<>(users.keySet());
	}

	// ------------------------------------------------------------------ connections

	private void accept() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				synchronized (open) {
					open.add(socket);
				}
				try {
					workers.execute(() -> serve(socket));
				} catch (RejectedExecutionException e) {
					// accepted while the server closed
					socket.close();
				}
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket raw) {
		try (Socket closing = raw) {
			raw.setSoTimeout(20000);
			InputStream in = raw.getInputStream();
			int first = in.read();
			if (first < 0) {
				return;
			}
			byte[] consumed = {(byte) first};
			Socket socket = raw;
			boolean secure = first == 0x16;
			if (secure) {
				// A TLS handshake record: hand the byte already read back to the TLS layer.
				SSLSocket ssl = (SSLSocket) tls.createSocket(raw, new ByteArrayInputStream(consumed), true);
				ssl.setUseClientMode(false);
				socket = ssl;
				in = ssl.getInputStream();
			} else {
				in = new SequenceInputStream(new ByteArrayInputStream(consumed), in);
			}
			handle(in, socket.getOutputStream(), secure);
			socket.close();
		} catch (IOException e) {
			// the client went away
		} finally {
			synchronized (open) {
				open.remove(raw);
			}
		}
	}

	private void handle(InputStream in, OutputStream out, boolean secure) throws IOException {
		String requestLine = readLine(in);
		if (requestLine == null) {
			return;
		}
		Map<String, String> headers = new HashMap<>();
		String line;
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
		}
		// Only a Content-Length header frames the body here, so a request sent with chunked
		// transfer coding is read as an empty body, unlike an HTTP/1.1 server, which must decode
		// chunked bodies.
		int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
		byte[] body = new byte[length];
		for (int read = 0; read < length; ) {
			int n = in.read(body, read, length - read);
			if (n < 0) {
				throw new IOException("body cut short");
			}
			read += n;
		}
		String[] parts = requestLine.split(" ");
		String target = parts.length > 1 ? parts[1] : "/";
		String base = (secure ? "https://" : "http://") + headers.getOrDefault("host", "localhost:" + PORT);
		Response response;
		try {
			response = route(parts[0], target, new String(body, StandardCharsets.UTF_8), base);
		} catch (JSONException e) {
			response = Response.json(error("E10001", "Bad request: " + e.getMessage()));
		}
		// Each connection carries one request and is closed after the answer, which says so with
		// Connection: close, whereas HTTP/1.1 otherwise keeps a connection open for further
		// requests.
		out.write(("HTTP/1.1 " + response.status + (response.status == 200 ? " OK" : " Not Found")
				+ "\r\nContent-Type: " + response.type
				+ "\r\nContent-Length: " + response.body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(response.body);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n') {
			if (c != '\r') {
				line.write(c);
			}
		}
		return c < 0 && line.size() == 0 ? null : line.toString("UTF-8");
	}

	// ------------------------------------------------------------------ the API

	private static final Pattern ID = Pattern.compile("^/api/3\\.0/users/id/android/$");
	private static final Pattern ACTIVATE = Pattern.compile("^/api/3\\.0/users/id_activate/android/([^/]+)/([^/]+)/$");
	private static final Pattern UPDATE = Pattern.compile("^/api/3\\.0/users/update/android/([^/]+)/$");
	private static final Pattern STATUS = Pattern.compile("^/api/3\\.0/users/status/android/([^/]+)/$");
	private static final Pattern TIMESTAMP = Pattern.compile("^/api/3\\.0/users/timestamp/android/([^/]+)/([^/]+)/$");
	private static final Pattern SEGMENT_FORM = Pattern.compile("^/api/3\\.0/users/segment_form/android/([^/]+)/$");
	private static final Pattern MIGRATE = Pattern.compile("^/api/3\\.0/users/migrate/android/$");
	private static final Pattern INFO_LIST = Pattern.compile("^/api/3\\.0/info/list/android/([^/]+)/$");
	private static final Pattern TRIGGER_LIST = Pattern.compile("^/api/3\\.0/trigger/list/android/([^/]+)\\.json$");
	private static final Pattern TRIGGER_SEND = Pattern.compile("^/api/3\\.0/trigger/send/android/([^/]+)/([^/]+)/$");
	private static final Pattern WHITELIST = Pattern.compile("^/api/3\\.0/event/whitelist/android/([^/]+)\\.json$");
	private static final Pattern EVENT_LOG = Pattern.compile("^/api/3\\.0/event/log/android/([^/]+)/([^/]+)/$");
	private static final Pattern LOCATION = Pattern.compile("^/api/2\\.0/location/upsert/android/([^/]+)/$");
	private static final Pattern ICON = Pattern.compile("^/icons/([A-Za-z0-9_.-]+)$");

	private synchronized Response route(String method, String target, String body, String base)
			throws JSONException, IOException {
		int question = target.indexOf('?');
		String path = question < 0 ? target : target.substring(0, question);
		Map<String, String> query = parseQuery(question < 0 ? "" : target.substring(question + 1));
		boolean post = "POST".equals(method);
		JSONObject params = post && !body.isEmpty() ? new JSONObject(body) : new JSONObject();
		Matcher m;
		if (post && (m = ID.matcher(path)).matches()) {
			return Response.json(issueId(params.optString("appli_id")));
		} else if (post && (m = ACTIVATE.matcher(path)).matches()) {
			return Response.json(activate(m.group(1), m.group(2)));
		} else if (post && (m = UPDATE.matcher(path)).matches()) {
			return Response.json(update(m.group(1), params));
		} else if ((m = STATUS.matcher(path)).matches()) {
			return Response.json(status(m.group(1), query.get("fields")));
		} else if ((m = TIMESTAMP.matcher(path)).matches()) {
			JSONObject user = userOf(m.group(1), m.group(2));
			if (user == null) {
				return Response.json(unknownUser());
			}
			return Response.json(ok(new JSONObject().put("time", String.valueOf(System.currentTimeMillis()))));
		} else if ((m = SEGMENT_FORM.matcher(path)).matches()) {
			JSONObject user = users.get(m.group(1));
			return user == null ? Response.json(unknownUser()) : Response.html(segmentForm(user));
		} else if (post && (m = MIGRATE.matcher(path)).matches()) {
			return Response.json(migrate(params));
		} else if ((m = INFO_LIST.matcher(path)).matches()) {
			return Response.json(infoList(m.group(1), query.get("time_from"), base));
		} else if ((m = TRIGGER_LIST.matcher(path)).matches()) {
			JSONObject app = apps.optJSONObject(m.group(1));
			if (app == null) {
				return Response.json(unknownApp());
			}
			JSONArray infos = new JSONArray();
			JSONArray triggers = app.optJSONArray("triggers");
			for (int i = 0; triggers != null && i < triggers.length(); i++) {
				JSONObject trigger = triggers.getJSONObject(i);
				infos.put(new JSONObject().put("info_id", trigger.getInt("info_id")).put("watch", trigger.getJSONArray("watch")));
			}
			return Response.json(ok(new JSONObject().put("hash", hash(infos)).put("infos", infos)));
		} else if (post && (m = TRIGGER_SEND.matcher(path)).matches()) {
			return Response.json(triggerSend(m.group(1), m.group(2), params));
		} else if ((m = WHITELIST.matcher(path)).matches()) {
			JSONObject app = apps.optJSONObject(m.group(1));
			if (app == null) {
				return Response.json(unknownApp());
			}
			JSONArray whitelist = app.optJSONArray("whitelist");
			whitelist = whitelist == null ? new JSONArray() : whitelist;
			return Response.json(ok(new JSONObject().put("hash", hash(whitelist)).put("whitelist", whitelist)));
		} else if (post && (m = EVENT_LOG.matcher(path)).matches()) {
			JSONObject user = userOf(m.group(1), m.group(2));
			if (user == null) {
				return Response.json(unknownUser());
			}
			JSONArray events = params.optJSONArray("events");
			JSONArray sessions = params.optJSONArray("sessions");
			user.getJSONArray("event_logs").put(params);
			return Response.json(ok(new JSONObject()
					.put("events", events == null ? 0 : events.length())
					.put("sessions", sessions == null ? 0 : sessions.length())));
		} else if (post && (m = LOCATION.matcher(path)).matches()) {
			JSONObject user = userOf(params.optString("appli_id"), m.group(1));
			if (user == null) {
				return Response.json(unknownUser());
			}
			user.getJSONArray("locations").put(params);
			return Response.json(ok(new JSONObject().put("interval",
					apps.getJSONObject(user.getString("app")).optLong("location_interval", 600))));
		} else if ((m = ICON.matcher(path)).matches()) {
			File icon = new File(icons, m.group(1));
			if (icon.isFile()) {
				return new Response(200, "application/octet-stream", Files.readAllBytes(icon.toPath()));
			}
		}
		return new Response(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
	}

	private JSONObject issueId(String appId) throws JSONException {
		if (!apps.has(appId)) {
			return unknownApp();
		}
		String id;
		do {
			id = String.format("%08x", random.nextInt());
		} while (users.containsKey(id));
		JSONObject user = new JSONObject()
				.put("popinfo_id", id)
				.put("app", appId)
				.put("active", false)
				.put("segments", new JSONObject())
				.put("updates", new JSONArray())
				.put("event_logs", new JSONArray())
				.put("locations", new JSONArray())
				.put("triggers", new JSONArray());
		users.put(id, user);
		return ok(new JSONObject().put("popinfo_id", id));
	}

	private JSONObject activate(String appId, String id) throws JSONException {
		JSONObject user = userOf(appId, id);
		if (user == null) {
			return unknownUser();
		}
		String wakeup = String.valueOf(System.currentTimeMillis());
		user.put("active", true).put("latest_wakeup_time", wakeup);
		return ok(new JSONObject().put("latest_wakeup_time", wakeup));
	}

	private JSONObject update(String id, JSONObject params) throws JSONException {
		JSONObject user = users.get(id);
		if (user == null) {
			return unknownUser();
		}
		if (user.optBoolean("deactivated")) {
			return error("E22049", "This user is inactive.");
		}
		user.getJSONArray("updates").put(params);
		for (String key : keys(params)) {
			if (key.equals("segmentlist")) {
				JSONObject chosen = params.getJSONObject(key);
				for (String segmentKey : keys(chosen)) {
					user.getJSONObject("segments").put(segmentKey, chosen.getJSONArray(segmentKey));
				}
			} else {
				user.put(key, params.get(key));
			}
		}
		return ok(new JSONObject());
	}

	private JSONObject status(String id, String fields) throws JSONException {
		JSONObject user = users.get(id);
		if (user == null) {
			return unknownUser();
		}
		JSONObject status = new JSONObject().put("popinfo_id", id).put("active", user.getBoolean("active"));
		for (String flag : new String[]{"push_enabled", "location_enabled", "wifi_enabled", "bluetooth_enabled", "token"}) {
			if (user.has(flag)) {
				status.put(flag, user.get(flag));
			}
		}
		JSONArray segmentlist = new JSONArray();
		JSONArray segments = apps.getJSONObject(user.getString("app")).optJSONArray("segments");
		for (int i = 0; segments != null && i < segments.length(); i++) {
			JSONObject segment = segments.getJSONObject(i);
			JSONArray chosen = user.getJSONObject("segments").optJSONArray(segment.getString("key_id"));
			JSONArray values = segment.getJSONArray("values");
			for (int j = 0; j < values.length(); j++) {
				JSONObject value = values.getJSONObject(j);
				segmentlist.put(new JSONObject()
						.put("key_id", segment.getString("key_id"))
						.put("key_name", segment.getString("key_name"))
						.put("is_multiple", segment.optBoolean("is_multiple"))
						.put("value_id", value.getString("value_id"))
						.put("value_name", value.getString("value_name"))
						.put("is_default", value.optBoolean("is_default"))
						.put("is_set", contains(chosen, value.getString("value_id"))));
			}
		}
		status.put("segmentlist", segmentlist);
		if (fields != null) {
			JSONObject only = new JSONObject();
			for (String field : fields.split(",")) {
				if (status.has(field)) {
					only.put(field, status.get(field));
				}
			}
			status = only;
		}
		return ok(status);
	}

	private String segmentForm(JSONObject user) throws JSONException {
		StringBuilder html = new StringBuilder("<html><body><form method=\"post\" action=\"./\">");
		JSONArray segments = apps.getJSONObject(user.getString("app")).optJSONArray("segments");
		for (int i = 0; segments != null && i < segments.length(); i++) {
			JSONObject segment = segments.getJSONObject(i);
			String key = segment.getString("key_id");
			JSONArray chosen = user.getJSONObject("segments").optJSONArray(key);
			html.append("<fieldset><legend>").append(escape(segment.getString("key_name"))).append("</legend>");
			JSONArray values = segment.getJSONArray("values");
			for (int j = 0; j < values.length(); j++) {
				JSONObject value = values.getJSONObject(j);
				html.append("<label><input type=\"").append(segment.optBoolean("is_multiple") ? "checkbox" : "radio")
						.append("\" name=\"").append(escape(key)).append("\" value=\"").append(escape(value.getString("value_id")))
						.append(contains(chosen, value.getString("value_id")) ? "\" checked>" : "\">")
						.append(escape(value.getString("value_name"))).append("</label>");
			}
			html.append("</fieldset>");
		}
		return html.append("<input type=\"submit\"></form></body></html>").toString();
	}

	private JSONObject migrate(JSONObject params) throws JSONException {
		String token = params.optString("token");
		for (JSONObject user : users.values()) {
			if (!token.isEmpty() && token.equals(user.optString("token"))) {
				if (!user.getString("app").equals(params.optString("appli_id"))) {
					return error("E27022", "The token belongs to another application.");
				}
				user.put("token", params.optString("new_token"));
				return ok(new JSONObject().put("popinfo_id", user.getString("popinfo_id")));
			}
		}
		return error("E27021", "The token is not registered.");
	}

	private JSONObject infoList(String id, String timeFrom, String base) throws JSONException {
		JSONObject user = users.get(id);
		if (user == null) {
			return unknownUser();
		}
		long from = timeFrom == null ? Long.MIN_VALUE : Long.parseLong(timeFrom);
		long now = System.currentTimeMillis();
		SimpleDateFormat format = tokyoFormat();
		JSONArray list = new JSONArray();
		for (JSONObject entry : posted) {
			boolean forUser = entry.isNull("user") ? entry.getString("app").equals(user.getString("app"))
					: entry.getString("user").equals(id);
			if (forUser && entry.getLong("posted") > from && entry.getLong("posted") <= now) {
				JSONObject message = new JSONObject(entry.getJSONObject("message").toString());
				String icon = message.optString("icon");
				// Icons are named in the data by file; the list gives their URL on this server.
				message.put("icon", icon.isEmpty() || icon.contains("://") ? icon : base + "/icons/" + icon);
				message.put("time", format.format(new Date(entry.getLong("posted"))));
				list.put(message);
			}
		}
		return ok(new JSONObject().put("time", String.valueOf(now)).put("info_list", list));
	}

	private JSONObject triggerSend(String appId, String id, JSONObject params) throws JSONException {
		JSONObject user = userOf(appId, id);
		JSONObject app = apps.optJSONObject(appId);
		if (user == null || app == null) {
			return unknownUser();
		}
		JSONArray processed = new JSONArray();
		JSONArray sent = params.getJSONArray("triggers");
		JSONArray triggers = app.optJSONArray("triggers");
		for (int i = 0; i < sent.length(); i++) {
			JSONObject request = sent.getJSONObject(i);
			user.getJSONArray("triggers").put(request);
			for (int j = 0; triggers != null && j < triggers.length(); j++) {
				JSONObject trigger = triggers.getJSONObject(j);
				if (trigger.getInt("info_id") != request.getInt("info_id")) {
					continue;
				}
				// A trigger's message reaches this user's list. One with an interval may come
				// again after it, so the SDK is told not to retry before then.
				post(appId, id, trigger.getJSONObject("message"), System.currentTimeMillis());
				JSONObject answer = new JSONObject().put("info_id", trigger.getInt("info_id"));
				if (trigger.has("interval")) {
					answer.put("status", "do_not_retry").put("interval", trigger.getInt("interval"));
				} else {
					answer.put("status", "sent");
				}
				processed.put(answer);
			}
		}
		return ok(new JSONObject().put("processed", processed));
	}

	// ------------------------------------------------------------------ helpers

	private JSONObject post(String app, String user, JSONObject message, long at) throws JSONException {
		if (message.has("time")) {
			// The operator gave the posting time (yyyy/MM/dd HH:mm:ss, Tokyo time).
			try {
				at = tokyoFormat().parse(message.getString("time")).getTime();
			} catch (java.text.ParseException e) {
				throw new JSONException("bad time: " + message.getString("time"));
			}
		}
		JSONObject entry = new JSONObject().put("app", app).put("user", user == null ? JSONObject.NULL : user)
				.put("posted", at).put("message", message);
		posted.add(entry);
		return message;
	}

	private static SimpleDateFormat tokyoFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		return format;
	}

	/** The user with that ID if it belongs to the app, else null. */
	private JSONObject userOf(String appId, String id) throws JSONException {
		JSONObject user = users.get(id);
		return user != null && user.getString("app").equals(appId) ? user : null;
	}

	private static JSONObject ok(JSONObject result) throws JSONException {
		return new JSONObject().put("status", "OK").put("result", result);
	}

	private static JSONObject error(String code, String message) {
		try {
			return new JSONObject().put("status", "NG").put("result", new JSONObject()
					.put("ecode", code)
					.put("error", new JSONObject().put("en", message).put("ja", message)));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject unknownUser() {
		return error("E22001", "Unknown user.");
	}

	private static JSONObject unknownApp() {
		return error("E21001", "Unknown application.");
	}

	private static List<String> keys(JSONObject object) {
		List<String> keys = new ArrayList<>();
		for (java.util.Iterator<String> it = object.keys(); it.hasNext(); ) {
			keys.add(it.next());
		}
		return keys;
	}

	private static boolean contains(JSONArray array, String value) throws JSONException {
		for (int i = 0; array != null && i < array.length(); i++) {
			if (value.equals(array.getString(i))) {
				return true;
			}
		}
		return false;
	}

	private static String hash(JSONArray content) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(content.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> map = new HashMap<>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static final class Response {
		final int status;
		final String type;
		final byte[] body;

		Response(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Response json(JSONObject json) {
			return new Response(200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
		}

		static Response html(String html) {
			return new Response(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
		}
	}
}
