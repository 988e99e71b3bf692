/*
 * Stand-in for the web server that MidScape talks to, which is not part of this code: a small
 * MML server on localhost. GET serves the file under FOLDER at the request's path (404 when there
 * is none); POST answers a page that shows each posted field, decoded, as name=value.
 * Start: java stubs/MmlServer.java FOLDER PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MmlServer {
	public static void main(String[] args) throws Exception {
		Path folder = Paths.get(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
		server.createContext("/", exchange -> {
			byte[] reply = null;
			if (exchange.getRequestMethod().equals("POST")) {
				StringBuilder page = new StringBuilder("<mml>\n");
				for (String field : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
					page.append("<text text=\"").append(escape(URLDecoder.decode(field, "UTF-8"))).append("\"/>\n");
				}
				reply = page.append("</mml>").toString().getBytes("UTF-8");
			} else {
				Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
				if (Files.isRegularFile(file)) reply = Files.readAllBytes(file);
			}
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + (reply == null ? 404 : 200));
			exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : reply.length);
			if (reply != null) exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		System.out.println("Serving " + folder.toAbsolutePath() + " at http://localhost:" + args[1] + "/");
	}

	/** The reverse of MidScape.getAttribute's unescaping. */
	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
