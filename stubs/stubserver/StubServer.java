// Stand-in for the game's servers on this machine: the update server (a folder's files, with
// "Range: bytes=N-" answered 206), the order and balance server (/order, /select: the sign is checked
// with sign.key) and the crash-log server (/uploadLog stores the file under uploads/).
// Run: java -cp target/classes stubserver.StubServer <folder> [port, 8090] [config, src/main/assets/lk_config.cfg]
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

	public final File root;
	public volatile String signKey;
	/** The decoded JSON of each order and balance request received, valid or not. */
	public final List<String> orders = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> selects = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	public StubServer(File root, int port, String signKey) throws IOException {
		this.root = root;
		this.signKey = signKey;
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::serveFile);
		server.createContext("/order", ex -> checkSign(ex, orders, "userName", "orderidClient", "chargeMoney", "gatewayId"));
		server.createContext("/select", ex -> checkSign(ex, selects, "zoneid", "appid", "openid", "pfkey"));
		server.createContext("/uploadLog", this::upload);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static String readSignKey(File config) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(config)) {
			properties.load(in);
		}
		return properties.getProperty("sign.key");
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
		File config = new File(args.length > 2 ? args[2] : "src/main/assets/lk_config.cfg");
		new StubServer(new File(args[0]), port, readSignKey(config));
		System.out.println("serving " + args[0] + " on port " + port);
	}

	private void serveFile(HttpExchange ex) throws IOException {
		File file = new File(root, URLDecoder.decode(ex.getRequestURI().getPath(), "UTF-8"));
		if (!file.isFile()) {
			send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null || !range.startsWith("bytes=")) {
			send(ex, 200, data);
			return;
		}
		int from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
		if (from >= data.length) {
			send(ex, 416, new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		send(ex, 206, Arrays.copyOfRange(data, from, data.length));
	}

	/** The form field "data" is base64 JSON; its "sign" must be the MD5 of the named fields and the key. */
	private void checkSign(HttpExchange ex, List<String> received, String... fields) throws IOException {
		String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String data = "";
		for (String pair : form.split("&")) {
			if (pair.startsWith("data=")) {
				data = URLDecoder.decode(pair.substring(5), "UTF-8");
			}
		}
		String json = new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8);
		received.add(json);
		StringBuilder signed = new StringBuilder();
		for (String field : fields) {
			signed.append(field(json, field));
		}
		boolean ok = md5(signed.append(signKey).toString()).equals(field(json, "sign"));
		send(ex, 200, ("{\"code\":" + (ok ? 1 : 0) + "}").getBytes(StandardCharsets.UTF_8));
	}

	private void upload(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
		int part = indexOf(body, Arrays.copyOfRange(boundary, 2, boundary.length), 0);
		while (part >= 0) {
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), part);
			int end = indexOf(body, boundary, headersEnd);
			if (headersEnd < 0 || end < 0) {
				break;
			}
			Matcher name = Pattern.compile("filename=\"([^\"]*)\"")
					.matcher(new String(body, part, headersEnd - part, StandardCharsets.UTF_8));
			if (name.find()) {
				File dir = new File(root, "uploads");
				dir.mkdirs();
				Files.write(new File(dir, new File(name.group(1)).getName()).toPath(),
						Arrays.copyOfRange(body, headersEnd + 4, end));
			}
			part = end + 2;
		}
		send(ex, 200, "ok".getBytes(StandardCharsets.UTF_8));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return i;
			}
		}
		return -1;
	}

	/** A string field of a flat JSON object; null (as the client's concatenation sees it) when absent. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
