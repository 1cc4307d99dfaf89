/*
 * STAND-IN for the Twitter API (REST API v1.1) that the tweet actions of the rules engine call
 * through twitter4j. It is no part of the web application; it lets the application run on a
 * machine that cannot reach Twitter. Start (in the project folder):
 *
 *     java stubs/TwitterApiStandIn.java [port, default 8096]
 *
 * and point the setting twitter.api.url at it: http://localhost:<port>/1.1/ (the default of
 * src/main/resources/sensors.properties). It listens on the loopback address only.
 *
 * POST /1.1/statuses/update.json with the form field status answers as the API does: the new
 * tweet as a JSON status object (created_at, id, id_str, text, user); 401 without an OAuth
 * Authorization header (the signature is not checked), 403 without a status. GET
 * /1.1/statuses/user_timeline.json lists the tweets received, newest first, for a person to look
 * at; each tweet is also printed on standard output. Anything else: 404.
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
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

public class TwitterApiStandIn {
	/** the tweets received as JSON status objects, newest first */
	static final LinkedList<String> tweets = new LinkedList<>();
	static long nextId = System.currentTimeMillis() * 1000;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8096;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", TwitterApiStandIn::handle);
		server.start();
		System.out.println("TWITTER API STAND-IN: http://localhost:" + port + "/1.1/ (set twitter.api.url to it)");
	}

	static synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/1.1/statuses/update.json") && exchange.getRequestMethod().equals("POST")) {
			String authorization = exchange.getRequestHeaders().getFirst("Authorization");
			String status = null;
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				if (pair.startsWith("status=")) {
					status = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
				}
			}
			if (authorization == null || !authorization.startsWith("OAuth ")) {
				send(exchange, 401, "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
			} else if (status == null || status.isEmpty()) {
				send(exchange, 403, "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status.\"}]}");
			} else {
				SimpleDateFormat twitterDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
				twitterDate.setTimeZone(TimeZone.getTimeZone("UTC"));
				long id = nextId++;
				String tweet = "{\"created_at\":\"" + twitterDate.format(new Date()) + "\",\"id\":" + id + ",\"id_str\":\"" + id
						+ "\",\"text\":\"" + status.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
						+ "\",\"truncated\":false,\"source\":\"sensors\",\"user\":{\"id\":1,\"id_str\":\"1\",\"name\":\"Sensor network\","
						+ "\"screen_name\":\"sensors\"},\"retweet_count\":0,\"favorite_count\":0,\"favorited\":false,\"retweeted\":false}";
				tweets.addFirst(tweet);
				System.out.println("TWEET " + id + ": " + status);
				send(exchange, 200, tweet);
			}
		} else if (path.equals("/1.1/statuses/user_timeline.json")) {
			send(exchange, 200, "[" + String.join(",", tweets) + "]");
		} else {
			send(exchange, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
		}
	}

	static void send(HttpExchange exchange, int httpStatus, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
		exchange.sendResponseHeaders(httpStatus, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
