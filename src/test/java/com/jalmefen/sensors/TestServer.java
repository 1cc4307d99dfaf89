package com.jalmefen.sensors;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.util.FileHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the webapp once per test run, as deployed (web.xml, servlets, JSPs), in an embedded
 * Jetty on a free port, with the folders of the test settings (src/test/resources) made empty.
 */
public class TestServer {
	private static Server server;
	private static String base;
	/** one browser session for all requests, and a second one for another user */
	private static HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	private static HttpClient otherClient = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	public static String setting(String key) {
		return PropertiesFileReader.getInstance().getProperty(key);
	}

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		String docroot = setting("docroot");
		FileUtils.deleteDirectory(new File(docroot).getParentFile());
		FileUtils.copyDirectory(new File("src/main/webapp"), new File(docroot));
		for (String folder : new String[] { docroot + "upload", docroot + "js", docroot + setting("downloaddata.foldername"),
				setting("pic.dir"), setting("filetrigger.dir.tobrick"), setting("filetrigger.dir.tobrickprocessed"),
				setting("filetrigger.dir.frombrick"), setting("filetrigger.dir.brickconfig") }) {
			new File(folder).mkdirs();
		}
		// a provided picture, which the start-up copies into docroot/upload
		Files.write(new File(setting("pic.dir"), "STARTUP.JPG").toPath(), jpeg(320, 240));
		server = new Server(0);
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
				"org.eclipse.jetty.annotations.AnnotationConfiguration");
		WebAppContext webapp = new WebAppContext(docroot, "/");
		webapp.setParentLoaderPriority(true);
		webapp.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/jstl-[^/]*\\.jar$");
		server.setHandler(webapp);
		server.start();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
	}

	/** a JPEG picture of the given size */
	public static byte[] jpeg(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.ORANGE);
		g.fillOval(10, 10, width - 20, height - 20);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** waits up to 15 seconds for the condition */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 150 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		if (!condition.call()) {
			throw new AssertionError("waited in vain for " + what);
		}
	}

	/**
	 * writes an answer of a brick, one tab separated line, into filetrigger.dir.frombrick, in one
	 * step as the gateway does, so the watcher never reads it half written
	 */
	public static void answer(String... fields) throws Exception {
		FileHandler.writeFile(setting("filetrigger.dir.frombrick") + File.separator + "ANSWER__" + System.nanoTime() + ".txt",
				String.join("\t", fields));
	}

	/** the command lines written into filetrigger.dir.tobrick */
	public static List<String> commands() throws Exception {
		List<String> lines = new ArrayList<String>();
		for (File file : new File(setting("filetrigger.dir.tobrick")).listFiles()) {
			if (!file.getName().startsWith(".")) {
				lines.addAll(Files.readAllLines(file.toPath()));
			}
		}
		return lines;
	}

	/** swaps the browser sessions: the requests that follow are the other user's until the next swap */
	public static void otherUser() {
		HttpClient current = client;
		client = otherClient;
		otherClient = current;
	}

	public static HttpResponse<String> get(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** POST of form fields given as name, value, name, value, ... */
	public static HttpResponse<String> post(String path, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		}
		return client.send(HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
	}

	/** multipart POST of one file */
	public static HttpResponse<String> upload(String path, String fieldName, String fileName, byte[] content) throws Exception {
		String boundary = "----testboundary" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return client.send(HttpRequest.newBuilder(URI.create(base + path))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
	}
}
