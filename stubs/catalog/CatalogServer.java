// Stand-in for the app catalogue server that MoreApps names (not reachable here): answers
// GET /apps/android_apps_list.php?pname=P with the JSON array of the catalogue's apps other than P,
// read from apps.json beside this file, and serves the icons under /icons/. The app reaches it
// through Java's http.proxyHost/http.proxyPort pointed at this machine; the URL in MoreApps stays.
package catalog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

public class CatalogServer {
	private final HttpServer server;
	private final File dataDir;

	/** Listens on 127.0.0.1 at the given port (0: any free one), serving the data in dataDir. */
	public CatalogServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/apps/android_apps_list.php", this::list);
		server.createContext("/icons/", this::icon);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void list(HttpExchange exchange) throws IOException {
		String pname = "";
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith("pname=")) {
					pname = URLDecoder.decode(pair.substring(6), "UTF-8");
				}
			}
		}
		try {
			JSONArray all = new JSONArray(new String(Files.readAllBytes(new File(dataDir, "apps.json").toPath()), "UTF-8"));
			JSONArray others = new JSONArray();
			for (int i = 0; i < all.length(); i++) {
				if (!pname.equals(all.getJSONObject(i).getString("pname"))) {
					others.put(all.getJSONObject(i));
				}
			}
			send(exchange, 200, "application/json", others.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private void icon(HttpExchange exchange) throws IOException {
		String name = new File(exchange.getRequestURI().getPath()).getName();
		File file = new File(new File(dataDir, "icons"), name);
		if (file.isFile()) {
			send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** java -cp target/classes catalog.CatalogServer [port] [dataDir] */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		File dir = new File(args.length > 1 ? args[1] : "stubs/catalog");
		CatalogServer server = new CatalogServer(port, dir);
		server.start();
		System.out.println("catalogue stand-in on 127.0.0.1:" + server.port());
	}
}
