// Stands in for the platform server the app talks to over HTTP (login, provisioning, sync downloads
// and uploads, card reset keys). Not part of the app: a small working replacement on 127.0.0.1.
package com.cyraria.stubs.platform;

import com.cyraria.oneapp.nfc.AESDiversifier;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;
import org.mindrot.jbcrypt.BCrypt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The platform stand-in: serves {@link PlatformData} under {@code /api/<method>} the way
 * HttpWebServiceUtils calls it, and keeps what the app uploads, in memory and as one JSON line per
 * upload in {@code <data file>.uploads.jsonl}. That log is replayed on start, so issued device
 * tokens and merged cards/biometrics survive a restart.
 */
public class PlatformServer {
	private static final Logger logger = LoggerFactory.getLogger(PlatformServer.class);

	/** AppSettings.getApiRelativePath(). */
	public static final String API = "/api";

	/** POSTs whose JSON array body is kept as it is. */
	private static final Set<String> JSON_UPLOADS = new HashSet<>(Arrays.asList("uploadSales", "cfw2/uploadCFW2SiteProgress",
			"cfw2/uploadClockInOutActivities", "uploadCommodityStockWaybillActions", "uploadFingerprintVerifications",
			"uploadEventSessionAttendances", "uploadRRC2Forms", "uploadCommodityStockTransferActions", "uploadTraceData"));

	/** POSTs whose body is a JSON string: Base64 of a Java-serialized array. */
	private static final Set<String> SERIALIZED_UPLOADS = new HashSet<>(Arrays.asList("uploadBeneficiaryCardRegistrationData2",
			"uploadBiometricRegistrations", "uploadTransactionsOnChip2"));

	private final HttpServer http;
	private final ExecutorService executor;
	private final PlatformData data;
	private final File uploadLog;
	private final Map<String, List<JsonElement>> uploads = new LinkedHashMap<>();
	/** CSRF token of each login → id of the user who logged in. */
	private final Map<String, String> sessions = new HashMap<>();
	private final Set<String> usedTempTokens = new HashSet<>();
	private final Set<String> deviceTokens = new HashSet<>();
	private final SecureRandom random = new SecureRandom();

	private static class HttpError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		HttpError(int status, String reason) {
			super(reason);
			this.status = status;
		}
	}

	private static class Reply {
		final int status;
		final byte[] body;
		final String contentType;

		Reply(int status, byte[] body, String contentType) {
			this.status = status;
			this.body = body;
			this.contentType = contentType;
		}

		static Reply json(int status, JsonElement body) {
			return new Reply(status, PlatformData.GSON.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
		}
	}

	private PlatformServer(int port, File dataFile) throws IOException {
		data = PlatformData.load(dataFile);
		uploadLog = new File(dataFile.getAbsoluteFile().getParentFile(), dataFile.getName() + ".uploads.jsonl");
		replayUploadLog();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "platform-stand-in");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext(API + "/", this::handle);
	}

	/**
	 * Starts on 127.0.0.1 at the given port (0 = any free port) with the given data file.
	 */
	public static PlatformServer start(int port, File dataFile) throws IOException {
		PlatformServer server = new PlatformServer(port, dataFile);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/**
	 * The platform URL without the API path, as a provisioning QR holds it.
	 */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public String getApiUrl() {
		return getBaseUrl() + API;
	}

	/**
	 * The content of a provisioning QR code: {@code <tempToken>|<platformUrl>}.
	 */
	public String provisioningCode(String tempToken) {
		return tempToken + "|" + getBaseUrl();
	}

	public File getUploadLog() {
		return uploadLog;
	}

	/**
	 * What was posted to a method (path after /api/, e.g. "uploadSales" or
	 * "cfw2/uploadClockInOutActivities"), oldest first. Java-serialized bodies appear decoded.
	 */
	public synchronized List<JsonElement> uploads(String method) {
		return new ArrayList<>(uploads.getOrDefault(method, Collections.emptyList()));
	}

	public synchronized Map<String, List<JsonElement>> allUploads() {
		Map<String, List<JsonElement>> copy = new LinkedHashMap<>();
		uploads.forEach((k, v) -> copy.put(k, new ArrayList<>(v)));
		return copy;
	}

	/**
	 * Copies of the rows now served from a data file section, merged uploads included.
	 */
	/**
	 * A password change made on the platform: the user's next login needs the new password.
	 */
	public synchronized void changePassword(String username, String newPassword) {
		JsonObject user = data.findUser(username);
		user.addProperty("password", org.mindrot.jbcrypt.BCrypt.hashpw(newPassword, org.mindrot.jbcrypt.BCrypt.gensalt(4)));
		user.addProperty("version", System.currentTimeMillis());
	}

	public synchronized List<JsonObject> rows(String section) {
		List<JsonObject> copy = new ArrayList<>();
		data.rows(section).forEach(r -> copy.add(r.deepCopy()));
		return copy;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			String method = exchange.getRequestURI().getPath().substring(API.length() + 1);
			byte[] body = exchange.getRequestBody().readAllBytes();
			synchronized (this) {
				if ("GET".equals(exchange.getRequestMethod())) {
					reply = get(method, query(exchange.getRequestURI()), exchange.getRequestHeaders());
				} else if ("POST".equals(exchange.getRequestMethod())) {
					reply = post(method, body, exchange.getRequestHeaders());
				} else {
					throw new HttpError(405, exchange.getRequestMethod() + " is not served");
				}
			}
		} catch (HttpError e) {
			reply = Reply.json(e.status, new JsonPrimitive(e.getMessage()));
		} catch (RuntimeException e) {
			logger.error("Platform stand-in failed on {}", exchange.getRequestURI(), e);
			reply = Reply.json(500, new JsonPrimitive(String.valueOf(e)));
		}
		try {
			send(exchange, reply);
		} finally {
			exchange.close();
		}
	}

	private Reply get(String method, Map<String, String> query, Headers headers) {
		switch (method) {
			case "test":
				return Reply.json(200, new JsonPrimitive("OK"));
			case "login":
				return login(headers);
			case "resetCardAndGetDiversifiedKey4":
				return resetCard(query);
			default:
				PlatformData.Table table = PlatformData.table(method, false);
				if (table == null) {
					throw new HttpError(404, "Unknown method " + method);
				}
				PlatformData.Page page = data.page(table, query);
				if (table.packClass == null) {
					JsonArray rows = new JsonArray();
					page.rows.forEach(rows::add);
					return Reply.json(200, rows);
				}
				byte[] pack = data.pack(table, page.rows, page.remaining, "true".equals(query.get("compress")));
				return new Reply(200, pack, "application/octet-stream");
		}
	}

	private Reply login(Headers headers) {
		String authorization = headers.getFirst("Authorization");
		if (authorization == null || !authorization.startsWith("Basic ")) {
			throw new HttpError(401, "login: credentials are missing");
		}
		String[] credentials;
		try {
			credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		} catch (IllegalArgumentException e) {
			throw new HttpError(401, "login: unreadable credentials");
		}
		JsonObject user = data.findUser(credentials[0]);
		if (user == null || credentials.length < 2 || !passwordMatches(credentials[1], PlatformData.string(user, "password"))) {
			throw new HttpError(401, "login: wrong username or password");
		}
		String status = PlatformData.string(user, "accountStatus");
		if (status != null && !"Active".equals(status)) {
			throw new HttpError(401, "login: the account is " + status);
		}
		String csrfToken = randomHex(16);
		sessions.put(csrfToken, PlatformData.string(user, "id"));

		JsonObject response = new JsonObject();
		response.addProperty("id", PlatformData.string(user, "id"));
		response.addProperty("csrfToken", csrfToken);
		response.addProperty("currentTime", System.currentTimeMillis());
		response.add("supportedVersionCodes", data.supportedVersionCodes().deepCopy());
		response.add("cardKeystore", data.cardKeystore().deepCopy());
		return Reply.json(200, response);
	}

	private static boolean passwordMatches(String password, String hash) {
		try {
			return hash != null && BCrypt.checkpw(password, hash);
		} catch (IllegalArgumentException e) {
			return false; // not a bcrypt hash
		}
	}

	/**
	 * Keys 3 of RR0 and RR1 for the card, derived as EV1Helper.getCardKey does: the master key with
	 * its IV diversified by AN10922 over SV = 0x01 || UID, or the master key as it is without IV.
	 */
	private Reply resetCard(Map<String, String> query) {
		String chipId = query.get("chipId");
		if (chipId == null || !chipId.matches("([0-9A-Fa-f]{2})+")) {
			throw new HttpError(400, "The chip id (card UID in hex) is missing or malformed");
		}
		byte[] uid = new byte[chipId.length() / 2];
		for (int i = 0; i < uid.length; i++) {
			uid[i] = (byte) Integer.parseInt(chipId.substring(2 * i, 2 * i + 2), 16);
		}
		byte[] key3 = cardKey(uid, "KEY3");
		byte[] rr1Key3 = data.keystoreValue("DF_KEY_RR1_KEY3") != null ? cardKey(uid, "RR1_KEY3") : key3;

		JsonObject request = new JsonObject();
		query.forEach(request::addProperty);
		keep("resetCardAndGetDiversifiedKey4", request);

		JsonObject response = new JsonObject();
		response.addProperty("diversifiedKey3", Base64.getEncoder().encodeToString(key3));
		response.addProperty("diversifiedRR1Key3", Base64.getEncoder().encodeToString(rr1Key3));
		return Reply.json(200, response);
	}

	private byte[] cardKey(byte[] uid, String name) {
		byte[] key = data.keystoreValue("DF_KEY_" + name), iv = data.keystoreValue("DF_IV_" + name);
		if (key == null) {
			throw new HttpError(400, "The card keystore has no DF_KEY_" + name);
		}
		if (iv == null) {
			return key;
		}
		byte[] sv = new byte[1 + uid.length];
		sv[0] = 0x01;
		System.arraycopy(uid, 0, sv, 1, uid.length);
		return new AESDiversifier().diversifyAN10922AES128(key, iv, sv);
	}

	private Reply post(String method, byte[] body, Headers headers) {
		if ("acraReport".equals(method)) {
			// the app's crash/support report sender carries no session
			String text = new String(body, StandardCharsets.UTF_8);
			JsonElement report;
			try {
				report = JsonParser.parseString(text);
			} catch (JsonParseException e) {
				report = new JsonPrimitive(text);
			}
			keep(method, report);
			return Reply.json(200, new JsonPrimitive("OK"));
		}
		String userId = null;
		if (!"provisionDevice".equals(method)) {
			userId = sessions.get(headers.getFirst("X-CSRF-TOKEN"));
			if (userId == null) {
				throw new HttpError(403, method + ": invalid CSRF token, log in first");
			}
			String deviceToken = headers.getFirst("RR-ProvisionToken");
			if (deviceToken != null && !deviceTokens.contains(deviceToken)) {
				throw new HttpError(403, method + ": this device's provision token was not issued here");
			}
		}
		JsonElement json;
		try {
			json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
		} catch (JsonParseException e) {
			throw new HttpError(400, method + ": the body is not JSON");
		}
		if ("provisionDevice".equals(method)) {
			return provision(json);
		} else if ("postUpdateCheckPack".equals(method)) {
			if (!json.isJsonObject()) {
				throw new HttpError(400, method + ": expected an UpdateCheckPack2 object");
			}
			JsonObject user = data.findById("users", userId);
			List<String> rights = new ArrayList<>();
			if (user != null && user.get("rights") instanceof JsonArray) {
				user.getAsJsonArray("rights").forEach(r -> rights.add(r.getAsString()));
			}
			return Reply.json(200, new JsonPrimitive(data.hasNewerRows(json.getAsJsonObject(), rights)));
		} else if ("uploadDBBackup".equals(method)) {
			keep(method, describeBackup(base64(method, json)));
		} else if (SERIALIZED_UPLOADS.contains(method)) {
			keep(method, deserialize(method, base64(method, json)));
		} else if (JSON_UPLOADS.contains(method)) {
			if (!json.isJsonArray()) {
				throw new HttpError(400, method + ": expected a JSON array");
			}
			keep(method, json);
		} else {
			throw new HttpError(404, "Unknown method " + method);
		}
		return Reply.json(200, new JsonPrimitive("OK"));
	}

	private Reply provision(JsonElement json) {
		if (!json.isJsonPrimitive()) {
			throw new HttpError(400, "Expected the temporary provision token as a JSON string");
		}
		String tempToken = json.getAsString();
		if (!data.provisionTokens().contains(tempToken) || usedTempTokens.contains(tempToken)) {
			throw new HttpError(400, "Unknown or already used provision token");
		}
		String permanentToken = "DEV-" + randomHex(16);
		JsonObject record = new JsonObject();
		record.addProperty("tempToken", tempToken);
		record.addProperty("permanentToken", permanentToken);
		keep("provisionDevice", record);
		return Reply.json(200, new JsonPrimitive(permanentToken));
	}

	private static byte[] base64(String method, JsonElement json) {
		try {
			return Base64.getMimeDecoder().decode(json.getAsString());
		} catch (RuntimeException e) {
			throw new HttpError(400, method + ": expected a Base64 JSON string");
		}
	}

	/**
	 * Reads the app's Java-serialized array (only the app's and the JDK's classes) as JSON.
	 */
	private static JsonElement deserialize(String method, byte[] bytes) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			in.setObjectInputFilter(info -> {
				Class<?> c = info.serialClass();
				while (c != null && c.isArray()) {
					c = c.getComponentType();
				}
				if (c == null || c.isPrimitive() || c.getName().startsWith("java.") || c.getName().startsWith("com.cyraria.")
						|| c.getName().startsWith("org.joda.time.")) {
					return ObjectInputFilter.Status.UNDECIDED;
				}
				return ObjectInputFilter.Status.REJECTED;
			});
			return PlatformData.GSON.toJsonTree(in.readObject());
		} catch (IOException | ClassNotFoundException e) {
			throw new HttpError(400, method + ": unreadable serialized body: " + e);
		}
	}

	/**
	 * The backup is a zip of the app's decrypted databases; its size and entry names are kept.
	 */
	private static JsonObject describeBackup(byte[] zip) {
		JsonObject backup = new JsonObject();
		backup.addProperty("size", zip.length);
		JsonArray entries = new JsonArray();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				entries.add(e.getName());
			}
		} catch (IOException e) {
			backup.addProperty("error", String.valueOf(e));
		}
		backup.add("entries", entries);
		return backup;
	}

	/**
	 * Applies and logs one upload.
	 */
	private void keep(String method, JsonElement body) {
		long time = System.currentTimeMillis();
		apply(method, body, time);
		JsonObject line = new JsonObject();
		line.addProperty("method", method);
		line.addProperty("time", time);
		line.add("body", body);
		try (Writer writer = Files.newBufferedWriter(uploadLog.toPath(), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
				StandardOpenOption.APPEND)) {
			writer.write(PlatformData.GSON.toJson(line));
			writer.write('\n');
		} catch (IOException e) {
			logger.warn("Cannot append to {}", uploadLog, e);
		}
	}

	/**
	 * What an upload changes, both when it arrives and when the log is replayed on start.
	 */
	private void apply(String method, JsonElement body, long time) {
		uploads.computeIfAbsent(method, m -> new ArrayList<>()).add(body);
		switch (method) {
			case "provisionDevice":
				usedTempTokens.add(PlatformData.string(body.getAsJsonObject(), "tempToken"));
				deviceTokens.add(PlatformData.string(body.getAsJsonObject(), "permanentToken"));
				break;
			case "uploadBeneficiaryCardRegistrationData2":
				data.mergeCardRegistrations(body.getAsJsonArray(), time);
				break;
			case "uploadBiometricRegistrations":
				data.mergeBiometricRegistrations(body.getAsJsonArray(), time);
				break;
			case "uploadCommodityStockWaybillActions":
				data.mergeCommodityStockWaybillActions(body.getAsJsonArray(), time);
				break;
			case "uploadCommodityStockTransferActions":
				data.mergeCommodityStockTransferActions(body.getAsJsonArray(), time);
				break;
			default:
				break;
		}
	}

	private void replayUploadLog() throws IOException {
		if (!uploadLog.isFile()) {
			return;
		}
		for (String line : Files.readAllLines(uploadLog.toPath(), StandardCharsets.UTF_8)) {
			if (StringUtils.isNotBlank(line)) {
				JsonObject entry = JsonParser.parseString(line).getAsJsonObject();
				apply(entry.get("method").getAsString(), entry.get("body"), entry.get("time").getAsLong());
			}
		}
	}

	private static Map<String, String> query(URI uri) {
		Map<String, String> query = new HashMap<>();
		if (uri.getRawQuery() != null) {
			for (String part : uri.getRawQuery().split("&")) {
				int eq = part.indexOf('=');
				if (eq > 0) {
					query.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	/**
	 * JSON replies are gzipped (Content-Encoding: gzip) when the client accepts it, as the app
	 * does; packs are already gzipped inside and go out plain.
	 */
	private static void send(HttpExchange exchange, Reply reply) throws IOException {
		byte[] body = reply.body;
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		if (reply.contentType.startsWith("application/json") && accept != null && accept.toLowerCase(Locale.ROOT).contains("gzip")) {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
				out.write(body);
			}
			body = zipped.toByteArray();
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			exchange.getResponseBody().write(body);
		}
	}

	private String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	/**
	 * Runs the stand-in by hand: {@code PlatformServer [port [data file]]} (port 0 = any free port).
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		File dataFile = new File(args.length > 1 ? args[1] : "stubs/platform/sample-data.json");
		PlatformServer server = start(port, dataFile);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("Platform stand-in listening on " + server.getBaseUrl() + " (API at " + server.getApiUrl() + ")");
		System.out.println("Uploads are logged to " + server.getUploadLog());
		for (String token : server.data.provisionTokens()) {
			System.out.println("Provisioning QR content: " + server.provisioningCode(token));
		}
	}
}
