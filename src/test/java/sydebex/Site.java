package sydebex;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

/** Serves a copy of stubs/update-site on 127.0.0.1:80, where stubs/hosts points the update site. */
class Site {
	final File root;
	final AtomicInteger requests = new AtomicInteger();
	private HttpServer server;

	/** A copy of the stand-in site in a new folder, for a test to alter. */
	Site() throws Exception {
		// Each Site gets its own temporary folder, so one test's changes never reach another.
		root = Files.createTempDirectory("site").toFile();
		File from = new File("stubs/update-site");
		for (String path : new String[] {"software/jinroupdate/update.xml", "software/jinroupdate/files/ChangeLog-0.29.txt",
				"software/jinroupdate/files/GJSS1.1.zip", "software/jinrose.html"}) {
			File to = new File(root, path);
			to.getParentFile().mkdirs();
			Files.copy(new File(from, path).toPath(), to.toPath());
		}
	}

	File file(String path) {
		return new File(root, "software/jinroupdate/" + path);
	}

	/** Replaces text in the update list. */
	void alter(String from, String to) throws Exception {
		String xml = new String(Files.readAllBytes(file("update.xml").toPath()), "UTF-8");
		// String.replace changes every occurrence, and the file is written back as UTF-8.
		Files.write(file("update.xml").toPath(), xml.replace(from, to).getBytes("UTF-8"));
	}

	Site start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			// Every request counts, including those answered 404.
			requests.incrementAndGet();
			File file = new File(root, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				byte[] data = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, data.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(data);
				}
			} else {
				// -1 means no body, so the exchange is closed here rather than through a body
				// stream.
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		server.start();
		return this;
	}

	void stop() {
		// Does nothing if start was never called.
		if (server != null) {
			server.stop(0);
		}
	}
}
