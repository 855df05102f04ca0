/*
 * Every request goes through the one synchronized handle method, so the user and session maps and
 * the id counter are changed by one request at a time. The method merges the query string and the
 * form body into one map, with body values winning on a repeated name. It then finds the user from
 * an access_token parameter or, failing that, the cookie, and picks a branch by path. Calls under
 * /api/ answer JSON. The other paths answer HTML, and a page given a message ends in a script that
 * posts it. A page other than /user with no known user gets a 401 login page, and any exception
 * thrown becomes a 500 JSON error.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's server, on loopback. It answers the four calls of com.caldaza.api
 * (api/game, api/user, api/logout, api/character) and serves the pages that CaldaZaActivity opens
 * (user, payment, dashboard, account); a page speaks to the SDK through window.CaldaZa.postMessage.
 * Games come from games.json beside this file; users, access tokens and characters live in memory.
 * A user's first login of a day earns the daily coin; a guest (Play now) gets hello type 2 until
 * the account page gives it a name.
 * Start: java server.SdkServer PORT, and give the game -Dcaldaza.server=http://localhost:PORT/
 */
public class SdkServer implements HttpHandler {
	private static final int DAILY_COIN = 100;

	private final HttpServer http;
	private final JSONObject games;
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, User> sessions = new HashMap<String, User>();
	private int lastId = 1000;

	private static class User {
		String id;
		String name;
		boolean guest;
		String coinDay;
		int coin;
		JSONObject character = new JSONObject();
	}

	private SdkServer(int port) throws IOException, JSONException {
		InputStream in = SdkServer.class.getResourceAsStream("games.json");
		games = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		in.close();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		http.start();
	}

	/**
	 * Port 0 takes a free one.
	 */
	public static SdkServer start(int port) throws IOException, JSONException {
		return new SdkServer(port);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws Exception {
		SdkServer server = start(Integer.parseInt(args[0]));
		System.out.println("SDK server stand-in on http://localhost:" + server.getPort() + "/");
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> q = params(exchange);
			User user = sessions.get(q.containsKey("access_token") ? q.get("access_token")
					: cookie(exchange, "access_token"));
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/api/")) {
				api(exchange, path.substring(5), q, user);
			} else if (path.equals("/user")) {
				userPage(exchange, q);
			} else if (user == null) {
				send(exchange, 401, "text/html", page("Login", "<p>Please log in first.</p>",
						path.equals("/payment") ? payment(false, "Not logged in") : null));
			} else if (path.equals("/payment")) {
				paymentPage(exchange, q, user);
			} else if (path.equals("/dashboard")) {
				JSONObject c = user.character;
				send(exchange, 200, "text/html", page("Dashboard", "<p>Hello, " + esc(user.name)
						+ "</p><p>" + esc(c.optString("role_name") + " (" + c.optString("role_id")
						+ ") in " + c.optString("area_name") + " (" + c.optString("area_id"))
						+ ")</p><a href='account'>Account</a>", null));
			} else if (path.equals("/account")) {
				accountPage(exchange, q, user);
			} else {
				send(exchange, 404, "text/html", page("Not found", "", null));
			}
		} catch (Exception e) {
			send(exchange, 500, "application/json", error(e.toString()));
		}
	}

	private void api(HttpExchange exchange, String call, Map<String, String> q, User user)
			throws IOException, JSONException {
		if (call.equals("game")) {
			JSONObject game = games.optJSONObject(String.valueOf(q.get("app_key")));
			send(exchange, game == null ? 404 : 200, "application/json",
					game == null ? error("unknown app key") : game.toString());
			return;
		}
		if (user == null) {
			send(exchange, 401, "application/json", error("access token refused"));
			return;
		}
		JSONObject answer = new JSONObject().put("status", "ok");
		if (call.equals("user")) {
			answer = new JSONObject()
					.put("user", new JSONObject().put("user_id", user.id)
							.put("account_id", "CZ" + user.id).put("user_name", user.name))
					.put("user_daily", new JSONObject().put("title", "Daily login")
							.put("coin", user.coin).put("type_hello", user.guest ? 2 : 1));
		} else if (call.equals("logout")) {
			sessions.remove(q.get("access_token"));
		} else if (call.equals("character")) {
			for (String key : new String[] { "area_id", "area_name", "role_id", "role_name" }) {
				user.character.put(key, q.get(key));
			}
		} else {
			send(exchange, 404, "application/json", error("unknown call"));
			return;
		}
		send(exchange, 200, "application/json", answer.toString());
	}

	/**
	 * The login form; a name (or Play now, a guest) logs in, sets the access token cookie and
	 * sends the login message.
	 */
	private void userPage(HttpExchange exchange, Map<String, String> q) throws IOException,
			JSONException {
		String name = q.get("user_name");
		User user;
		if (q.containsKey("guest")) {
			user = newUser("guest" + (lastId + 1));
			user.guest = true;
		} else if (name != null && !name.trim().isEmpty()) {
			user = users.containsKey(name) ? users.get(name) : newUser(name);
		} else {
			send(exchange, 200, "text/html", page("Login", "<form action='user'>"
					+ "<input name='user_name' placeholder='User name'>"
					+ "<button>Log in</button></form>"
					+ "<form action='user'><button name='guest' value='1'>Play now</button></form>",
					null));
			return;
		}
		String today = LocalDate.now().toString();
		user.coin = today.equals(user.coinDay) ? 0 : DAILY_COIN;
		user.coinDay = today;
		String token = UUID.randomUUID().toString();
		sessions.put(token, user);
		exchange.getResponseHeaders().add("Set-Cookie", "access_token=" + token + "; Path=/");
		send(exchange, 200, "text/html", page("Login", "<p>Welcome, " + esc(user.name) + "</p>",
				new JSONObject().put("category", "login").put("access_token", token)));
	}

	private User newUser(String name) {
		User user = new User();
		user.id = String.valueOf(++lastId);
		user.name = name;
		users.put(name, user);
		return user;
	}

	/**
	 * The purchase form; its answer is the payment message, with the order built from the
	 * request, the user and the character the game saved.
	 */
	private void paymentPage(HttpExchange exchange, Map<String, String> q, User user)
			throws IOException, JSONException {
		String state = q.containsKey("state") ? q.get("state") : "";
		JSONObject message;
		if (q.containsKey("cancel")) {
			message = payment(false, "Payment cancelled");
		} else if (q.containsKey("product")) {
			message = payment(true, null).put("user_id", user.id)
					.put("order_id", "OR" + System.nanoTime())
					.put("order_product", q.get("product"))
					.put("order_info", q.get("product") + " for " + user.name)
					.put("order_time", LocalDateTime.now().withNano(0).toString())
					.put("platform_price", q.get("price"))
					.put("game_price", q.get("game_price")).put("state", state)
					.put("game_role_id", user.character.optString("role_id"))
					.put("game_area_id", user.character.optString("area_id"))
					.put("is_sandbox", "1");
		} else {
			send(exchange, 200, "text/html", page("Payment", "<form action='payment'>"
					+ "<input type='hidden' name='state' value='" + esc(state) + "'>"
					+ "<input name='product' value='gems_100'>"
					+ "<input name='price' value='199'> <input name='game_price' value='100'>"
					+ "<button>Buy</button> <button name='cancel' value='1'>Cancel</button>"
					+ "</form>", null));
			return;
		}
		send(exchange, 200, "text/html", page("Payment", "<p>Done.</p>", message));
	}

	private static JSONObject payment(boolean status, String message) throws JSONException {
		JSONObject json = new JSONObject().put("category", "payment").put("status", status);
		return message == null ? json : json.put("message", message);
	}

	/**
	 * A name given here turns a guest into a full account.
	 */
	private void accountPage(HttpExchange exchange, Map<String, String> q, User user)
			throws IOException {
		String name = q.get("user_name");
		if (name != null && !name.trim().isEmpty() && !users.containsKey(name)) {
			users.remove(user.name);
			user.name = name;
			user.guest = false;
			users.put(name, user);
		}
		send(exchange, 200, "text/html", page("Account", "<p>" + esc(user.name)
				+ (user.guest ? " (guest)" : "") + "</p><form action='account'>"
				+ "<input name='user_name' placeholder='User name'><button>Save</button></form>",
				null));
	}

	private static String page(String title, String body, JSONObject message) {
		return "<!DOCTYPE html><html><head><title>" + title + "</title></head><body>" + body
				+ (message == null ? "" : "<script>CaldaZa.postMessage(JSON.stringify("
						+ message + "));</script>") + "</body></html>";
	}

	private static String error(String message) {
		return "{\"error\":" + JSONObject.quote(message) + "}";
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&#39;");
	}

	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static String cookie(HttpExchange exchange, String name) {
		String header = exchange.getRequestHeaders().getFirst("Cookie");
		for (String part : (header == null ? "" : header).split(";")) {
			if (part.trim().startsWith(name + "=")) {
				return part.trim().substring(name.length() + 1);
			}
		}
		return null;
	}

	private static void send(HttpExchange exchange, int status, String type, String body)
			throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
