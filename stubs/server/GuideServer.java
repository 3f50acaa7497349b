/*
 * Stand-in for the guide's web API and content server, which can't be had here: the in-app list of
 * a guide, the ad service's banner (plain stand-in, counting the views it receives) and the bundle
 * and in-app downloads, served on localhost. Start it with `java stubs/server/GuideServer.java`.
 */
package com.evsavel.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GuideServer {
	/** Port that the settings API_DOMAIN and bundles_base_url name. */
	public static final int PORT = 8765;
	/** Banner views received at the views URL. */
	public static final AtomicInteger bannerViews = new AtomicInteger();

	private final HttpServer server;
	private final Path dir;

	private GuideServer(int port, Path dir) throws IOException {
		this.dir = dir;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/inapps/list_inapps_in_guide.json", this::inapps);
		server.createContext("/ads/get_banner.json", this::banner);
		server.createContext("/ads/view", ex -> {
			bannerViews.incrementAndGet();
			send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/bundles/", this::file);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static GuideServer start(int port, Path dir) throws IOException {
		return new GuideServer(port, dir);
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : PORT, Paths.get(args.length > 1 ? args[1] : "stubs/server"));
		System.out.println("Guide server on http://localhost:" + (args.length > 0 ? args[0] : PORT));
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return q;
	}

	private void inapps(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		Path list = dir.resolve("inapps").resolve(q.get("guide_id") + "_" + q.get("lang_iso") + ".json");
		String inapps = Files.exists(list) ? Files.readString(list) : "[]";
		json(ex, "{\"response\":{\"status\":\"ok\",\"inapps\":" + inapps + "}}");
	}

	private void banner(HttpExchange ex) throws IOException {
		json(ex, "{\"response\":{\"status\":\"ok\",\"data\":" + Files.readString(dir.resolve("banner.json")) + "}}");
	}

	private static void json(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	/** A folder of content/ is served zipped as folder.zip; anything else as the file it names. */
	private void file(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/bundles/".length());
		Path content = dir.resolve("content").normalize();
		Path path = content.resolve(name).normalize();
		Path folder = content.resolve(name.replaceAll("\\.zip$", "")).normalize();
		byte[] data;
		if (!path.startsWith(content)) {
			data = null;
		} else if (name.endsWith(".zip") && Files.isDirectory(folder)) {
			data = zip(folder);
		} else if (Files.isRegularFile(path)) {
			data = Files.readAllBytes(path);
		} else {
			data = null;
		}
		if (data == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = range != null && range.matches("bytes=\\d+-") ? Integer.parseInt(range.substring(6, range.length() - 1)) : 0;
		if (from > 0 && from < data.length) {
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			byte[] rest = new byte[data.length - from];
			System.arraycopy(data, from, rest, 0, rest.length);
			send(ex, 206, "application/octet-stream", rest);
		} else {
			send(ex, 200, name.endsWith(".png") ? "image/png" : "application/octet-stream", data);
		}
	}

	private static byte[] zip(Path folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
				zip.putNextEntry(new ZipEntry(folder.relativize(f).toString().replace('\\', '/')));
				zip.write(Files.readAllBytes(f));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		if (head) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
		}
		ex.sendResponseHeaders(status, head ? -1 : body.length);
		if (!head) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		ex.close();
	}
}
