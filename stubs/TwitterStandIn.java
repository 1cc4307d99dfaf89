/*
 * STAND-IN for the Twitter API (REST API v1.1) that the tweet actions of the rules engine call
 * through twitter4j. It is no part of the web application; it lets the application run on a
 * machine that cannot reach Twitter. Start (in the project folder):
 *
 *     java stubs/TwitterStandIn.java [port, default 8096]
 *
 * and point the setting twitter.api.url at it: http://localhost:<port>/1.1/ (the default of
 * src/main/resources/sensors.properties). It listens on the loopback address only.
 *
 * What it answers, as the API does:
 * - POST /1.1/statuses/update.json with the form field status: the new tweet as JSON (created_at,
 *   id, id_str, text, user, ...), HTTP 200. Refused as the API refuses: no OAuth 1.0a
 *   Authorization header with consumer key, token, nonce, timestamp, signature method and
 *   signature: 401, code 32; no status: 403, code 170; more than 280 characters: 403, code 186;
 *   the same text as the account's latest tweet: 403, code 187. The signature itself is not
 *   checked (the stand-in does not know the secrets).
 * - GET /1.1/statuses/user_timeline.json: the tweets received, newest first (count=N caps them);
 *   no Authorization needed here, so a person can look with curl or a browser.
 * - GET /1.1/account/verify_credentials.json: the account of the access token.
 * - anything else: 404, code 34.
 * The account of a tweet is the user id that starts the access token ("12345-...", as Twitter's
 * tokens do), else 1. Each tweet received is also printed on standard output.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

public class TwitterStandIn {
	static final int MAX_LENGTH = 280;
	static final String[] OAUTH_FIELDS = { "oauth_consumer_key", "oauth_token", "oauth_nonce", "oauth_timestamp", "oauth_signature_method",
			"oauth_signature" };

	/** the tweets received, newest first: id, user id, text, time */
	static final LinkedList<Map<String, String>> tweets = new LinkedList<>();
	static final AtomicLong nextId = new AtomicLong(1_000_000_000_000_000_000L + System.currentTimeMillis() % 1_000_000_000L * 1000);

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8096;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", TwitterStandIn::handle);
		server.start();
		System.out.println("TWITTER STAND-IN: http://localhost:" + port + "/1.1/ (set twitter.api.url to it)");
	}

	static void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			if (path.equals("/1.1/statuses/update.json") && method.equals("POST")) {
				update(exchange);
			} else if (path.equals("/1.1/statuses/user_timeline.json") && method.equals("GET")) {
				timeline(exchange);
			} else if (path.equals("/1.1/account/verify_credentials.json") && method.equals("GET")) {
				String userId = authenticatedUser(exchange);
				if (userId != null) {
					send(exchange, 200, user(userId));
				}
			} else {
				error(exchange, 404, 34, "Sorry, that page does not exist.");
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			error(exchange, 500, 131, "Internal error");
		} finally {
			exchange.close();
		}
	}

	static void update(HttpExchange exchange) throws IOException {
		String userId = authenticatedUser(exchange);
		if (userId == null) {
			return;
		}
		Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		form.putAll(parse(exchange.getRequestURI().getRawQuery()));
		String text = form.get("status");
		if (text == null || text.isEmpty()) {
			error(exchange, 403, 170, "Missing required parameter: status.");
			return;
		}
		if (text.codePointCount(0, text.length()) > MAX_LENGTH) {
			error(exchange, 403, 186, "Tweet needs to be a bit shorter.");
			return;
		}
		Map<String, String> tweet;
		synchronized (tweets) {
			for (Map<String, String> earlier : tweets) {
				if (earlier.get("user").equals(userId)) {
					if (earlier.get("text").equals(text)) {
						error(exchange, 403, 187, "Status is a duplicate.");
						return;
					}
					break;
				}
			}
			tweet = new HashMap<>();
			tweet.put("id", String.valueOf(nextId.getAndIncrement()));
			tweet.put("user", userId);
			tweet.put("text", text);
			tweet.put("created_at", twitterDate(new Date()));
			tweets.addFirst(tweet);
		}
		System.out.println("TWEET " + tweet.get("id") + " BY USER " + userId + ": " + text);
		send(exchange, 200, status(tweet));
	}

	static void timeline(HttpExchange exchange) throws IOException {
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 20;
		List<String> items = new ArrayList<>();
		synchronized (tweets) {
			for (Map<String, String> tweet : tweets) {
				if (items.size() >= count) {
					break;
				}
				if (!query.containsKey("user_id") || query.get("user_id").equals(tweet.get("user"))) {
					items.add(status(tweet));
				}
			}
		}
		send(exchange, 200, "[" + String.join(",", items) + "]");
	}

	/** the user id of a request with an OAuth 1.0a header, else answers 401 and gives null */
	static String authenticatedUser(HttpExchange exchange) throws IOException {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		Map<String, String> oauth = new HashMap<>();
		if (header != null && header.startsWith("OAuth ")) {
			for (String part : header.substring(6).split(",")) {
				String[] pair = part.trim().split("=", 2);
				if (pair.length == 2) {
					oauth.put(pair[0], URLDecoder.decode(pair[1].replace("\"", ""), StandardCharsets.UTF_8));
				}
			}
		}
		for (String field : OAUTH_FIELDS) {
			if (oauth.getOrDefault(field, "").isEmpty()) {
				error(exchange, 401, 32, "Could not authenticate you.");
				return null;
			}
		}
		String token = oauth.get("oauth_token");
		String userId = token.contains("-") ? token.substring(0, token.indexOf('-')) : "";
		return userId.matches("\\d{1,18}") ? userId : "1";
	}

	static String status(Map<String, String> tweet) {
		return "{\"created_at\":\"" + tweet.get("created_at") + "\",\"id\":" + tweet.get("id") + ",\"id_str\":\"" + tweet.get("id")
				+ "\",\"text\":\"" + json(tweet.get("text")) + "\",\"truncated\":false,\"source\":\"sensors\",\"in_reply_to_status_id\":null,"
				+ "\"user\":" + user(tweet.get("user")) + ",\"geo\":null,\"coordinates\":null,\"place\":null,\"is_quote_status\":false,"
				+ "\"retweet_count\":0,\"favorite_count\":0,\"entities\":{\"hashtags\":[],\"symbols\":[],\"user_mentions\":[],\"urls\":[]},"
				+ "\"favorited\":false,\"retweeted\":false,\"lang\":\"en\"}";
	}

	static String user(String userId) {
		return "{\"id\":" + userId + ",\"id_str\":\"" + userId + "\",\"name\":\"Sensor network\",\"screen_name\":\"sensors" + userId
				+ "\",\"location\":\"\",\"description\":\"stand-in account\",\"protected\":false,\"followers_count\":0,\"friends_count\":0,"
				+ "\"listed_count\":0,\"created_at\":\"Mon Jan 05 10:00:00 +0000 2015\",\"favourites_count\":0,\"verified\":false,"
				+ "\"statuses_count\":" + count(userId) + ",\"lang\":null}";
	}

	static int count(String userId) {
		synchronized (tweets) {
			return (int) tweets.stream().filter(t -> t.get("user").equals(userId)).count();
		}
	}

	static void error(HttpExchange exchange, int httpStatus, int code, String message) throws IOException {
		send(exchange, httpStatus, "{\"errors\":[{\"code\":" + code + ",\"message\":\"" + json(message) + "\"}]}");
	}

	static void send(HttpExchange exchange, int httpStatus, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		exchange.getResponseHeaders().set("x-rate-limit-limit", "300");
		exchange.getResponseHeaders().set("x-rate-limit-remaining", "299");
		exchange.getResponseHeaders().set("x-rate-limit-reset", String.valueOf(System.currentTimeMillis() / 1000 + 900));
		exchange.sendResponseHeaders(httpStatus, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** a form or query string as name to value */
	static Map<String, String> parse(String encoded) {
		Map<String, String> fields = new HashMap<>();
		if (encoded != null && !encoded.isEmpty()) {
			for (String pair : encoded.split("&")) {
				String[] nameValue = pair.split("=", 2);
				fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return fields;
	}

	static String twitterDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	static String json(String text) {
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray()) {
			switch (c) {
			case '"':
				out.append("\\\"");
				break;
			case '\\':
				out.append("\\\\");
				break;
			case '\n':
				out.append("\\n");
				break;
			case '\r':
				out.append("\\r");
				break;
			case '\t':
				out.append("\\t");
				break;
			default:
				if (c < 0x20) {
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
			}
		}
		return out.toString();
	}
}
