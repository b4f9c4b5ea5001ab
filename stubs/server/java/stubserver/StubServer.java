/*
 * Stand-in for the ordering server that the app calls; the real one can't be had. It is a small
 * HTTPS server on this machine (the JDK's com.sun.net.httpserver and gson) that answers from its
 * data file (stubs/server/data/venues.json, on the test class path as /stubserver/venues.json) and
 * keeps accounts, saved cards and orders in memory. Nothing here is canned: menus, seats and
 * vendors come from the data file, carts are priced and orders recorded as requests arrive.
 *
 * Start: new StubServer().start(port) (0 takes a free port) and stop(); or main with the port
 * (default 8443), see README.md, "Stand-ins in stubs/". The key pair is target/stub-server.jks,
 * made by the build (alias stub, password changeit; -Dstubserver.keystore=... names another).
 *
 * Paths: every app path under /v3 (/stadiums and /counters are read as /venues and /vendors), the
 * about text at GET /v2/app/about. Parameters: the GET query or the POST form body. A refused
 * request gets an error status and {"error": "<message for the user>"}.
 *
 * Images: GET /images/<name>.png serves the file of stubs/server/data/images (/stubserver/images on
 * the class path), 404 for an unknown name. The data file's image fields hold such paths; replies
 * send a path starting with "/" as a URL on the server's own address, https://localhost:<port>/...
 *
 * The cart text that the app posts as "cart" to /user/cart (AppUtil.buildCart), one entry per row
 * of the local items table of that counter, additional_items the ids of the add-on rows of it:
 *   {"venue_id": "<stadiumId>", "vendor_id": <counter id>, "order_mode": "DELIVERY"|"PICKUP",
 *    "items": [ {"id": <Item id>, "group_id": <group_id of the row, -1 when ungrouped>,
 *                "quantity": <row's quantity, 1 when 0>,
 *                "additional_items": [<AdditionalItem id>, ...]} , ... ]}
 * The /user/cart reply; each entry of "items" is what data.CartItem is filled from by gson
 * (getItem, getGroupId, getAdditionalItems), "cost" of the item being its unit price:
 *   {"items": [ {"item": {<Item JSON as the venue data has it>}, "group_id": <int or -1>,
 *                "quantity": <int>, "additional_items": [<AdditionalItem JSON>...],
 *                "waittime": "<text, e.g. 15 min>"} ...],
 *    "original_subtotal": <number>, "subtotal": <number, after the promo discount>,
 *    "promo_code_applied": true|false, "promo_code_message": "<why refused, or a text when applied>",
 *    "promo_code": "<code, only when applied>"}
 * /user/checkout takes that reply back as "cart" and prices it again from the data file.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	private static final char[] KEY_PASSWORD = "changeit".toCharArray();
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/** First six digits of cards whose issuer the server reports as CHASE. */
	private static final String[] CHASE_PREFIXES = {"401135", "401136", "401867"};

	private final Gson gson = new Gson();
	private final SecureRandom random = new SecureRandom();
	private JsonObject data;
	private HttpsServer server;
	private ExecutorService executor;

	private final Map<String, Account> accountsById = new HashMap<String, Account>();
	private final Map<String, Account> accountsByEmail = new HashMap<String, Account>();
	private final List<JsonObject> orders = new ArrayList<JsonObject>();

	/** An account kept in memory; type 2 signed up, 1 guest. card is null or {number, expiry}. */
	private static class Account {
		String id, email, password, name, zip, token;
		int type;
		String[] card;
	}

	/** A request the server refuses: the status and the message for the user. */
	private static class Refusal extends RuntimeException {
		final int status;
		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	public static void main(String[] args) throws Exception {
		int port = new StubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
		System.out.println("Stand-in ordering server on https://localhost:" + port);
		Thread.currentThread().join();
	}

	/** Loads the data file and serves HTTPS on 127.0.0.1; returns the port (a free one for 0). */
	public int start(int port) throws Exception {
		try (InputStream in = StubServer.class.getResourceAsStream("/stubserver/venues.json")) {
			data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		}
		completeData();
		KeyStore keys = KeyStore.getInstance(new File(System.getProperty("stubserver.keystore", "target/stub-server.jks")), KEY_PASSWORD);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, KEY_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	/** The orders checked out so far, oldest first. */
	public synchronized List<JsonObject> orders() {
		return new ArrayList<JsonObject>(orders);
	}

	/**
	 * Fills what the data file leaves to the server: vendor_id and counter_id of each item, fnd_id
	 * of each add-on, and a venue's vendor and item counts.
	 */
	private void completeData() {
		for (JsonElement v : data.getAsJsonArray("venues")) {
			JsonObject venue = v.getAsJsonObject();
			int food = 0, drink = 0, mixer = 0, merch = 0;
			for (JsonElement c : venue.getAsJsonArray("vendors")) {
				JsonObject vendor = c.getAsJsonObject();
				for (JsonElement i : vendor.getAsJsonArray("items")) {
					JsonObject item = i.getAsJsonObject();
					item.addProperty("vendor_id", vendor.get("id").getAsLong());
					item.addProperty("counter_id", vendor.get("id").getAsLong());
					for (JsonElement a : item.getAsJsonArray("additional_items"))
						a.getAsJsonObject().addProperty("fnd_id", item.get("id").getAsLong());
					String type = item.get("type").getAsString();
					if (type.equals("FOOD") || type.equals("BUNDLE")) food++;
					else if (type.equals("DRINK")) drink++;
					else if (type.startsWith("MIXER")) mixer++;
					else if (type.equals("MERCH")) merch++;
				}
			}
			venue.addProperty("counter_count", venue.getAsJsonArray("vendors").size());
			venue.addProperty("food_count", food);
			venue.addProperty("drink_count", drink);
			venue.addProperty("mixer_count", mixer);
			venue.addProperty("merch_count", merch);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body, contentType = "application/json; charset=utf-8";
		byte[] bytes = null;
		try {
			String method = exchange.getRequestMethod();
			Map<String, String> params = new HashMap<String, String>();
			readParams(exchange.getRequestURI().getRawQuery(), params);
			if ("POST".equals(method)) {
				try (InputStream in = exchange.getRequestBody()) {
					readParams(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
				}
			}
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/v2/app/about")) {
				expect("GET", method);
				contentType = "text/plain; charset=utf-8";
				body = data.get("about").getAsString();
			} else if (path.startsWith("/v3/")) {
				body = gson.toJson(route(method, path.substring(4).split("/"), params))
						.replaceAll("\"(image|image_url)\":\"/", "\"$1\":\"https://localhost:" + server.getAddress().getPort() + "/");
			} else if (path.matches("/images/[\\w-]+\\.png") && (bytes = image(path)) != null) {
				expect("GET", method);
				contentType = "image/png";
				body = null;
			} else {
				throw new Refusal(404, "Not found");
			}
		} catch (Refusal r) {
			status = r.status;
			body = error(r.getMessage());
		} catch (RuntimeException e) {
			status = 500;
			body = error("Server error: " + e);
		}
		if (body != null) bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A file of the images folder beside the data file, or null. */
	private static byte[] image(String path) throws IOException {
		try (InputStream in = StubServer.class.getResourceAsStream("/stubserver" + path)) {
			return in == null ? null : in.readAllBytes();
		}
	}

	private String error(String message) {
		JsonObject json = new JsonObject();
		json.addProperty("error", message);
		return gson.toJson(json);
	}

	private static void readParams(String text, Map<String, String> params) {
		if (text == null || text.isEmpty()) return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	private static void expect(String wanted, String method) {
		if (!wanted.equals(method)) throw new Refusal(405, "Method not allowed");
	}

	private synchronized JsonElement route(String method, String[] path, Map<String, String> params) {
		String first = path.length > 0 ? path[0] : "";
		if (first.equals("venues") || first.equals("stadiums")) {
			expect("GET", method);
			return place(path);
		}
		String joined = String.join("/", path);
		if (joined.equals("authentication/new_guest_token")) {
			expect("GET", method);
			JsonObject json = new JsonObject();
			json.addProperty("auth_token", newToken());
			json.addProperty("expiration_date", new SimpleDateFormat(DATE_FORMAT).format(new Date(System.currentTimeMillis() + 24L * 3600 * 1000)));
			return json;
		}
		if (path.length == 3 && first.equals("user") && path[2].equals("payment")) {
			expect("GET", method);
			Account account = account(path[1]);
			JsonObject json = new JsonObject();
			if (account.card == null) return json; // no card on file: nothing to show
			json.addProperty("card_number", "X".repeat(account.card[0].length() - 4) + lastFour(account.card[0]));
			json.addProperty("expiration_date", account.card[1]);
			return json;
		}
		if (!joined.matches("user(/login|/edit|/payment|/cart|/checkout)?")) throw new Refusal(404, "Not found");
		expect("POST", method);
		switch (joined) {
			case "user": return signup(params);
			case "user/login": return login(params);
			case "user/edit": return changePassword(params);
			case "user/payment": return savePayment(params);
			case "user/cart": return cart(params);
			default: return checkout(params);
		}
	}

	// ---- venues, levels, seats, vendors and items ----

	/**
	 * /venues/{v}[/levels/{l}[/sections/{s}[/rows/{r}]]] followed by nothing (the venue), "levels",
	 * "seats" (the sections of a level), "vendors" (those serving the place), "vendors/{c}",
	 * "vendors/{c}/all_items" or "vendors/{c}/seats" (the levels with the rows that vendor serves).
	 * A vendor is listed for the rows it serves, and opens for any seat of a section it serves, as
	 * the section's list (/stadiums/{v}/levels/{l}/sections/{s}/counters) has it.
	 */
	private JsonElement place(String[] path) {
		JsonObject venue = find(data.getAsJsonArray("venues"), "id", path.length > 1 ? path[1] : "", "Unknown venue");
		JsonObject level = null, section = null, row = null;
		int i = 2;
		if (i + 1 < path.length && path[i].equals("levels")) {
			level = find(venue.getAsJsonArray("levels"), "id", path[i + 1], "Unknown level");
			i += 2;
			if (i + 1 < path.length && path[i].equals("sections")) {
				section = find(level.getAsJsonArray("sections"), "section_id", path[i + 1], "Unknown section");
				i += 2;
				if (i + 1 < path.length && path[i].equals("rows")) {
					row = find(section.getAsJsonArray("rows"), "row_id", path[i + 1], "Unknown row");
					i += 2;
				}
			}
		}
		String rest = i < path.length ? path[i] : "";
		if (rest.equals("counters")) rest = "vendors";
		int left = path.length - i;
		if (left == 0 && level == null) {
			return without(venue, "levels", "vendors");
		} else if (left == 1 && rest.equals("levels") && level == null) {
			JsonArray levels = new JsonArray();
			for (JsonElement l : venue.getAsJsonArray("levels"))
				levels.add(without(l.getAsJsonObject(), "sections"));
			return levels;
		} else if (left == 1 && rest.equals("seats") && level != null && section == null) {
			return sections(level, null);
		} else if (rest.equals("vendors") && left <= 3) {
			// the list is of the row's vendors; one vendor opens for any row of the section
			Set<Long> serving = servingVendors(venue, level, section, left == 1 ? row : null);
			if (left == 1) {
				JsonArray vendors = new JsonArray();
				for (JsonElement c : venue.getAsJsonArray("vendors"))
					if (serving.contains(c.getAsJsonObject().get("id").getAsLong()))
						vendors.add(without(c.getAsJsonObject(), "items"));
				return vendors;
			}
			JsonObject vendor = find(venue.getAsJsonArray("vendors"), "id", path[i + 1], "Unknown vendor");
			if (!serving.contains(vendor.get("id").getAsLong()))
				throw new Refusal(404, vendor.get("name").getAsString() + " does not serve this place");
			if (left == 2) return without(vendor, "items");
			if (path[i + 2].equals("all_items")) return vendor.getAsJsonArray("items").deepCopy();
			if (path[i + 2].equals("seats") && level == null) {
				JsonArray levels = new JsonArray();
				for (JsonElement l : venue.getAsJsonArray("levels")) {
					JsonArray sections = sections(l.getAsJsonObject(), vendor.get("id").getAsLong());
					if (sections.size() == 0) continue;
					JsonObject levelNew = new JsonObject();
					levelNew.add("level_id", l.getAsJsonObject().get("id"));
					levelNew.add("level_name", l.getAsJsonObject().get("name"));
					levelNew.add("sections", sections);
					levels.add(levelNew);
				}
				return levels;
			}
		}
		throw new Refusal(404, "Not found");
	}

	/** The sections of a level with their rows and seats; with a vendor id, only the rows it serves. */
	private static JsonArray sections(JsonObject level, Long vendorId) {
		JsonArray sections = new JsonArray();
		for (JsonElement s : level.getAsJsonArray("sections")) {
			JsonArray rows = new JsonArray();
			for (JsonElement r : s.getAsJsonObject().getAsJsonArray("rows"))
				if (vendorId == null || ids(r.getAsJsonObject().getAsJsonArray("vendors")).contains(vendorId))
					rows.add(without(r.getAsJsonObject(), "vendors"));
			if (rows.size() == 0) continue;
			JsonObject section = without(s.getAsJsonObject(), "rows");
			section.add("rows", rows);
			sections.add(section);
		}
		return sections;
	}

	/** Ids of the vendors serving a row, or any row of a section or level; every vendor for the venue. */
	private static Set<Long> servingVendors(JsonObject venue, JsonObject level, JsonObject section, JsonObject row) {
		Set<Long> ids = new LinkedHashSet<Long>();
		if (level == null) {
			for (JsonElement c : venue.getAsJsonArray("vendors"))
				ids.add(c.getAsJsonObject().get("id").getAsLong());
			return ids;
		}
		for (JsonElement s : level.getAsJsonArray("sections")) {
			if (section != null && s != section) continue;
			for (JsonElement r : s.getAsJsonObject().getAsJsonArray("rows"))
				if (row == null || r == row)
					ids.addAll(ids(r.getAsJsonObject().getAsJsonArray("vendors")));
		}
		return ids;
	}

	private static Set<Long> ids(JsonArray array) {
		Set<Long> ids = new LinkedHashSet<Long>();
		for (JsonElement e : array)
			ids.add(e.getAsLong());
		return ids;
	}

	private static JsonObject find(JsonArray array, String key, String id, String notFound) {
		for (JsonElement e : array)
			if (e.getAsJsonObject().get(key).getAsString().equals(id)) return e.getAsJsonObject();
		throw new Refusal(404, notFound);
	}

	private static JsonObject without(JsonObject object, String... keys) {
		JsonObject copy = object.deepCopy();
		for (String key : keys)
			copy.remove(key);
		return copy;
	}

	/** The vendor with that id and, as "venue", its venue; null when there is none. */
	private JsonObject[] vendor(String id) {
		for (JsonElement v : data.getAsJsonArray("venues"))
			for (JsonElement c : v.getAsJsonObject().getAsJsonArray("vendors"))
				if (id != null && c.getAsJsonObject().get("id").getAsString().equals(id.trim()))
					return new JsonObject[] {c.getAsJsonObject(), v.getAsJsonObject()};
		return null;
	}

	// ---- accounts and cards ----

	private JsonObject userJson(Account account) {
		JsonObject json = new JsonObject();
		json.addProperty("id", account.id);
		json.addProperty("email", account.email);
		json.addProperty("name", account.name);
		json.addProperty("user_type", account.type);
		json.addProperty("auth_token", account.token);
		// the saved card as the app stores it after saving one (EditPaymentProfileActivity)
		json.addProperty("credit_card", account.card == null ? null : "XXXX" + lastFour(account.card[0]));
		json.addProperty("card_issuer", account.card == null ? "" : issuer(account.card[0]));
		return json;
	}

	private Account account(String id) {
		Account account = id == null ? null : accountsById.get(id.trim());
		if (account == null) throw new Refusal(404, "Unknown user");
		return account;
	}

	private String newToken() {
		return new BigInteger(128, random).toString(16);
	}

	/** POST /user: type signup (email, password, name, zip_code) or guest_signup (email, password). */
	private JsonObject signup(Map<String, String> params) {
		String type = params.get("type");
		String email = params.getOrDefault("email", "").trim();
		String password = params.getOrDefault("password", "");
		if (!"signup".equals(type) && !"guest_signup".equals(type)) throw new Refusal(400, "Unknown sign-up type");
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refusal(400, "Please enter a valid email address");
		if (password.isEmpty()) throw new Refusal(400, "Please enter a password");
		Account account = accountsByEmail.get(email.toLowerCase());
		if ("guest_signup".equals(type)) {
			if (account != null && account.type != 1) throw new Refusal(409, "This email belongs to an account: please sign in");
		} else if (account != null && account.type != 1) {
			throw new Refusal(409, "An account with this email already exists");
		}
		if (account == null) {
			account = new Account();
			account.id = String.valueOf(accountsById.size() + 1);
			account.email = email;
			accountsById.put(account.id, account);
			accountsByEmail.put(email.toLowerCase(), account);
		}
		if ("signup".equals(type)) {
			// a guest who signs up with the same email keeps its id and card
			account.type = 2;
			account.password = password;
			account.name = params.getOrDefault("name", "");
			account.zip = params.getOrDefault("zip_code", "");
		} else if (account.type == 0) {
			account.type = 1;
			account.password = password;
			account.name = "";
		}
		account.token = newToken();
		return userJson(account);
	}

	private JsonObject login(Map<String, String> params) {
		Account account = accountsByEmail.get(params.getOrDefault("email", "").trim().toLowerCase());
		if (account == null || !account.password.equals(params.get("password")))
			throw new Refusal(401, "Wrong email or password");
		account.token = newToken();
		return userJson(account);
	}

	/** POST /user/edit: user_id, password (the old one), new_password. */
	private JsonObject changePassword(Map<String, String> params) {
		Account account = account(params.get("user_id"));
		if (!account.password.equals(params.get("password"))) throw new Refusal(401, "The current password is wrong");
		String newPassword = params.getOrDefault("new_password", "");
		if (newPassword.isEmpty()) throw new Refusal(400, "Please enter a new password");
		account.password = newPassword;
		return success();
	}

	/** POST /user/payment: user_id, card_number, expiration_date. */
	private JsonObject savePayment(Map<String, String> params) {
		Account account = account(params.get("user_id"));
		account.card = card(params.get("card_number"), params.get("expiration_date"));
		return success();
	}

	private static JsonObject success() {
		JsonObject json = new JsonObject();
		json.addProperty("success", true);
		return json;
	}

	/** A checked card {digits, "MM/YY"}: 12 to 19 digits once spaces and dashes are gone, not expired. */
	private static String[] card(String number, String expiry) {
		String digits = number == null ? "" : number.replaceAll("[\\s-]", "");
		if (!digits.matches("\\d{12,19}")) throw new Refusal(400, "Please enter a valid card number");
		String exp = expiry == null ? "" : expiry.trim();
		if (!exp.matches("(0[1-9]|1[0-2])/\\d\\d")) throw new Refusal(400, "Please enter the expiration date as MM/YY");
		YearMonth month = YearMonth.of(2000 + Integer.parseInt(exp.substring(3)), Integer.parseInt(exp.substring(0, 2)));
		if (month.isBefore(YearMonth.now())) throw new Refusal(400, "This card has expired");
		return new String[] {digits, exp};
	}

	private static String lastFour(String digits) {
		return digits.substring(digits.length() - 4);
	}

	private static String brand(String digits) {
		if (digits.startsWith("4")) return "VISA";
		if (digits.matches("5[1-5].*")) return "MC";
		if (digits.startsWith("6011")) return "DISC";
		if (digits.startsWith("34") || digits.startsWith("37")) return "AMEX";
		return "UNKNOWN";
	}

	private static String issuer(String digits) {
		for (String prefix : CHASE_PREFIXES)
			if (digits.startsWith(prefix)) return "CHASE";
		return "";
	}

	/** Taking the money: a plain stand-in, no processor is called and every charge is approved. */
	private static boolean charge(String[] card, BigDecimal amount) {
		return amount.signum() >= 0;
	}

	// ---- cart and checkout ----

	/** A cart priced from the data file: the reply's entries and sums. */
	private static class PricedCart {
		JsonArray items = new JsonArray();
		BigDecimal original = BigDecimal.ZERO.setScale(2);
		BigDecimal discount = BigDecimal.ZERO.setScale(2);
		BigDecimal merch = BigDecimal.ZERO.setScale(2);
		boolean promoApplied;
		String promoMessage = "";
	}

	/** Amounts are rounded half-even to the cent, as the app rounds them (util/Money). */
	private static BigDecimal money(double value) {
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_EVEN);
	}

	/** That percent of the amount, rounded half-even to the cent. */
	private static BigDecimal percentOf(BigDecimal amount, double percent) {
		return amount.multiply(BigDecimal.valueOf(percent)).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_EVEN);
	}

	/** The id of a cart entry's item or add-on: a number, or an object with "id". */
	private static String idOf(JsonElement e) {
		return (e.isJsonObject() ? e.getAsJsonObject().get("id") : e).getAsString();
	}

	private static String waitTime(JsonObject vendor) {
		int minutes = vendor.get("wait_h").getAsInt() * 60 + vendor.get("wait_m").getAsInt();
		return minutes >= 60 ? (minutes / 60) + " h " + (minutes % 60) + " min" : minutes + " min";
	}

	/**
	 * Prices the entries of a cart (the app's cart text or a /user/cart reply) at a vendor: the unit
	 * cost plus the chosen add-ons (DRINK and MERCH with add-ons cost only the add-ons), times the
	 * quantity; then the promo code, if any.
	 */
	private PricedCart price(JsonObject vendor, JsonObject venue, JsonArray entries, String promoCode) {
		if (entries == null || entries.size() == 0) throw new Refusal(400, "Your cart is empty");
		PricedCart cart = new PricedCart();
		for (JsonElement e : entries) {
			JsonObject entry = e.getAsJsonObject();
			JsonElement itemRef = entry.has("item") ? entry.get("item") : entry;
			String itemId = idOf(itemRef);
			JsonObject item = null;
			for (JsonElement i : vendor.getAsJsonArray("items"))
				if (i.getAsJsonObject().get("id").getAsString().equals(itemId)) item = i.getAsJsonObject();
			if (item == null) throw new Refusal(400, "Item " + itemId + " is not sold by " + vendor.get("name").getAsString());
			String name = item.get("name").getAsString();
			if (item.get("_sold_out").getAsInt() == 1) throw new Refusal(400, name + " is sold out");
			int quantity = entry.has("quantity") ? entry.get("quantity").getAsInt() : 1;
			if (quantity < 0) throw new Refusal(400, "Wrong quantity of " + name);
			quantity = Math.max(quantity, 1);
			JsonArray chosen = new JsonArray();
			BigDecimal addOns = BigDecimal.ZERO;
			if (entry.has("additional_items") && entry.get("additional_items").isJsonArray()) {
				for (JsonElement a : entry.getAsJsonArray("additional_items")) {
					JsonObject addOn = null;
					for (JsonElement offered : item.getAsJsonArray("additional_items"))
						if (offered.getAsJsonObject().get("id").getAsString().equals(idOf(a))) addOn = offered.getAsJsonObject();
					if (addOn == null) throw new Refusal(400, "Add-on " + idOf(a) + " is not offered with " + name);
					chosen.add(addOn.deepCopy());
					addOns = addOns.add(money(addOn.get("cost").getAsDouble()));
				}
			}
			String type = item.get("type").getAsString();
			BigDecimal unit = chosen.size() > 0 && (type.equals("DRINK") || type.equals("MERCH"))
					? addOns : new BigDecimal(item.get("cost").getAsString()).add(addOns);
			BigDecimal lineTotal = unit.multiply(BigDecimal.valueOf(quantity));
			cart.original = cart.original.add(lineTotal).setScale(2, RoundingMode.HALF_EVEN);
			if (type.equals("MERCH")) cart.merch = cart.merch.add(lineTotal).setScale(2, RoundingMode.HALF_EVEN);
			JsonObject line = new JsonObject();
			line.add("item", item.deepCopy());
			line.addProperty("group_id", entry.has("group_id") && !entry.get("group_id").isJsonNull() ? entry.get("group_id").getAsInt() : -1);
			line.addProperty("quantity", quantity);
			line.add("additional_items", chosen);
			line.addProperty("waittime", waitTime(vendor));
			cart.items.add(line);
		}
		applyPromo(cart, vendor, venue, promoCode);
		return cart;
	}

	private void applyPromo(PricedCart cart, JsonObject vendor, JsonObject venue, String code) {
		if (code == null || code.trim().isEmpty()) return;
		code = code.trim();
		JsonObject promo = null;
		for (JsonElement p : data.getAsJsonArray("promo_codes"))
			if (p.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code)) promo = p.getAsJsonObject();
		String vendorName = vendor.get("name").getAsString();
		if (venue.get("promo_enabled").getAsInt() != 1 || vendor.get("promo_enabled").getAsInt() != 1) {
			cart.promoMessage = vendorName + " does not take promo codes";
		} else if (promo == null) {
			cart.promoMessage = "Unknown promo code " + code;
		} else if (promo.has("expires_on") && expired(promo.get("expires_on").getAsString())) {
			cart.promoMessage = "The promo code " + code + " has expired";
		} else if (promo.has("vendor_id") && promo.get("vendor_id").getAsLong() != vendor.get("id").getAsLong()) {
			cart.promoMessage = "The promo code " + code + " is only valid at " + vendor(promo.get("vendor_id").getAsString())[0].get("name").getAsString();
		} else if (promo.has("min_subtotal") && cart.original.compareTo(money(promo.get("min_subtotal").getAsDouble())) < 0) {
			cart.promoMessage = "The promo code " + code + " needs a subtotal of at least " + money(promo.get("min_subtotal").getAsDouble());
		} else {
			BigDecimal off = promo.has("percent_off")
					? percentOf(cart.original, promo.get("percent_off").getAsDouble())
					: money(promo.get("amount_off").getAsDouble());
			cart.discount = off.min(cart.original);
			cart.promoApplied = true;
			cart.promoMessage = "Promo code " + promo.get("code").getAsString() + " applied: " + cart.discount + " off";
		}
	}

	private static boolean expired(String date) {
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(date).before(new Date());
		} catch (ParseException e) {
			return true;
		}
	}

	/** POST /user/cart: cart (the app's cart text), vendor_id, promo_code?, user_id?, user_seat_id?. */
	private JsonObject cart(Map<String, String> params) {
		JsonObject posted = parseCart(params.get("cart"));
		String vendorId = params.containsKey("vendor_id") ? params.get("vendor_id") : idOf(posted.get("vendor_id"));
		JsonObject[] vendor = vendor(vendorId);
		if (vendor == null) throw new Refusal(400, "Unknown vendor");
		if (params.containsKey("user_id")) account(params.get("user_id"));
		PricedCart cart = price(vendor[0], vendor[1], posted.getAsJsonArray("items"), params.get("promo_code"));
		JsonObject json = new JsonObject();
		json.add("items", cart.items);
		json.addProperty("original_subtotal", cart.original);
		json.addProperty("subtotal", cart.original.subtract(cart.discount));
		json.addProperty("promo_code_applied", cart.promoApplied);
		json.addProperty("promo_code_message", cart.promoMessage);
		if (cart.promoApplied) json.addProperty("promo_code", params.get("promo_code").trim());
		return json;
	}

	private static JsonObject parseCart(String text) {
		try {
			JsonObject cart = JsonParser.parseString(text == null ? "" : text).getAsJsonObject();
			if (cart.has("items") && cart.get("items").isJsonArray()) return cart;
		} catch (RuntimeException e) {
			// refused below
		}
		throw new Refusal(400, "The cart could not be read");
	}

	/**
	 * POST /user/checkout: cart (a /user/cart reply), user_id, venue_id, vendor_id, tip, order_mode,
	 * card_number?, exp_date?, save_payment_info?, user_seat_id?, mobile? (total, fee and tax are
	 * computed here again).
	 */
	private JsonObject checkout(Map<String, String> params) {
		JsonObject posted = parseCart(params.get("cart"));
		JsonObject[] vendor = vendor(params.get("vendor_id"));
		if (vendor == null) throw new Refusal(400, "Unknown vendor");
		JsonObject venue = vendor[1];
		if (params.containsKey("venue_id") && !venue.get("id").getAsString().equals(params.get("venue_id").trim()))
			throw new Refusal(400, vendor[0].get("name").getAsString() + " is not at this venue");
		if (venue.get("is_open").getAsInt() != 1) throw new Refusal(409, venue.get("name").getAsString() + " is closed");
		String mode = params.getOrDefault("order_mode", "");
		if (!mode.equals("DELIVERY") && !mode.equals("PICKUP")) throw new Refusal(400, "Unknown order mode");
		String seatId = params.get("user_seat_id");
		if (seatId != null && !seatOfVenue(venue, seatId.trim())) throw new Refusal(400, "Unknown seat");
		Account account = params.containsKey("user_id") ? account(params.get("user_id")) : null;

		String promo = posted.has("promo_code") ? posted.get("promo_code").getAsString() : null;
		PricedCart cart = price(vendor[0], venue, posted.getAsJsonArray("items"), promo);

		String[] card;
		String number = params.get("card_number");
		if (number != null && !number.trim().isEmpty()) {
			card = card(number, params.get("exp_date"));
			if (account != null && "1".equals(params.get("save_payment_info"))) account.card = card;
		} else if (account != null && account.card != null) {
			card = account.card;
		} else {
			throw new Refusal(400, "Please enter a card to pay with");
		}

		BigDecimal subtotal = cart.original.subtract(cart.discount);
		BigDecimal tip = BigDecimal.ZERO.setScale(2);
		if (vendor[0].get("tip_enabled").getAsInt() > 0) {
			try {
				tip = new BigDecimal(params.getOrDefault("tip", "0").trim()).setScale(2, RoundingMode.HALF_EVEN);
			} catch (NumberFormatException e) {
				throw new Refusal(400, "The tip could not be read");
			}
			if (tip.signum() < 0) throw new Refusal(400, "The tip could not be read");
		}
		BigDecimal tax = percentOf(subtotal, venue.get("tax_percentage").getAsDouble());
		BigDecimal fee = BigDecimal.ZERO.setScale(2);
		if (Integer.parseInt(vendor[0].get("fee").getAsString()) > 0) {
			BigDecimal convenience = money(vendor[0].get("convince_fee").getAsDouble());
			fee = Integer.parseInt(vendor[0].get("fee_in_percent").getAsString()) > 0
					? cart.original.multiply(convenience).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_EVEN) : convenience;
		}
		BigDecimal total = subtotal.add(tip).add(tax).add(fee);
		if (!charge(card, total)) throw new Refusal(400, "The card was declined");

		String code = "VB" + (1001 + orders.size());
		JsonObject order = new JsonObject();
		order.addProperty("confirmation_code", code);
		order.addProperty("created_on", new SimpleDateFormat(DATE_FORMAT).format(new Date()));
		order.addProperty("venue_id", venue.get("id").getAsLong());
		order.addProperty("vendor_id", vendor[0].get("id").getAsLong());
		order.addProperty("user_id", account == null ? null : account.id);
		order.addProperty("order_mode", mode);
		order.addProperty("order_source", params.get("order_source"));
		order.addProperty("user_seat_id", seatId);
		order.addProperty("mobile", params.get("mobile"));
		order.add("items", cart.items);
		order.addProperty("original_subtotal", cart.original);
		order.addProperty("subtotal", subtotal);
		order.addProperty("tip", tip);
		order.addProperty("tax", tax);
		order.addProperty("fee", fee);
		order.addProperty("total", total);
		order.addProperty("card_number_last_four", lastFour(card[0]));
		orders.add(order);

		JsonObject json = new JsonObject();
		json.addProperty("success", true);
		json.addProperty("confirmation_code", code);
		json.add("items", cart.items.deepCopy());
		json.addProperty("original_subtotal", cart.original.toPlainString());
		json.addProperty("subtotal", subtotal.toPlainString());
		json.addProperty("card_number_last_four", lastFour(card[0]));
		json.addProperty("card_type", brand(card[0]));
		json.addProperty("card_issuer", issuer(card[0]));
		// the vendor's voucher rate of the order's merch, earned with a CHASE card only
		String voucher = "";
		if (issuer(card[0]).equals("CHASE") && vendor[0].has("chase_merch_voucher_percent"))
			voucher = percentOf(cart.merch, vendor[0].get("chase_merch_voucher_percent").getAsDouble()).toPlainString();
		json.addProperty("chase_merch_voucher_earned_amount", voucher);
		return json;
	}

	private static boolean seatOfVenue(JsonObject venue, String seatId) {
		for (JsonElement l : venue.getAsJsonArray("levels"))
			for (JsonElement s : l.getAsJsonObject().getAsJsonArray("sections"))
				for (JsonElement r : s.getAsJsonObject().getAsJsonArray("rows"))
					for (JsonElement seat : r.getAsJsonObject().getAsJsonArray("seats"))
						if (seat.getAsJsonObject().get("seat_id").getAsString().equals(seatId)) return true;
		return false;
	}
}
