/*
 * Runs MidScape against a JDK HttpServer on a free localhost port and checks which requests reach
 * it and what the browser then shows. Each test starts the headless MIDlet through
 * MidScapeTest.start, so it shares that class's static midlet, view and helpers. The handler
 * records each request as "METHOD path body" and answers from the pages map by path, or with 404.
 * The server threads write and the test thread reads, hence the concurrent collections.
 */
package norsania.mid.apps;

import static norsania.mid.apps.MidScapeTest.*;
import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** What MidScape does with a web server: one on localhost that records what arrives. */
public class MidScapeWebTest {
	HttpServer server;
	String base;
	/**
	 * Path to response bytes. Tests may add entries before triggering a fetch.
	 */
	Map<String, byte[]> pages = new ConcurrentHashMap<>();
	List<String> requests = new CopyOnWriteArrayList<>();

	@Before
	public void serve() throws Exception {
		new MidScapeTest().start();
		// Port 0 lets the system pick a free port, and base is built from the port it actually
		// got.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = new byte[4096];
			// read returns -1 on an empty body, so a GET records an empty body, as in "GET
			// /tick.png " with its trailing space.
			int n = Math.max(0, exchange.getRequestBody().read(body));
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + new String(body, 0, n));
			byte[] page = pages.get(exchange.getRequestURI().getPath());
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : page.length);
			if (page != null) exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort() + "/";
		try (InputStream in = getClass().getResourceAsStream("/pipa.png")) {
			byte[] png = new byte[1000];
			// copyOf trims the buffer to the bytes the single read returned.
			pages.put("/tick.png", Arrays.copyOf(png, in.read(png)));
		}
		pages.put("/page.mml", "<mml><img src=\"tick.png\"/></mml>".getBytes());
	}

	@After
	public void stop() {
		// Replaces the page under test before the server goes away.
		view.loadString("<mml></mml>");
		server.stop(0);
	}

	String link(String href, String namelist) {
		return "<link text=\"go\" href=\"" + href + "\" namelist=\"" + namelist + "\" activecolor=\"ff0000\"/>";
	}

	@Test
	public void buttonFetchesAnHttpPageWithItsImages() throws Exception {
		view.loadString("<mml><br vspace=\"10\"/><button src=\"file://no.png\" activesrc=\"" + base + "tick.png\" href=\""
				+ base + "page.mml\"/></mml>");
		// Before any key press, the active button already shows the fetched tick image, which is
		// the first request recorded.
		assertEquals("the active button's image", 0, pixel(screen(), view.getWidth() / 2, 12));
		press(Canvas.FIRE);
		assertEquals(0, pixel(screen(), view.getWidth() / 2, 2));
		// Order matters: the active image, then the page, then the page's own image.
		assertEquals(Arrays.asList("GET /tick.png ", "GET /page.mml ", "GET /tick.png "), requests);
	}

	@Test
	public void failedFetchesShowAnAlertAndKeepThePage() throws Exception {
		pages.put("/plain.txt", "hello".getBytes());
		// The response is fetched successfully but is not MML, so the alert appears and the old
		// page must stay.
		int[] old = screenOf("<mml>" + link(base + "plain.txt", "") + "</mml>");
		press(Canvas.FIRE);
		assertEquals("MML page required!", ((Alert) current()).getString());
		Display.getDisplay(midlet).setCurrent(view);
		assertArrayEquals(old, screen());
		int closed;
		// Binding and then closing a socket yields a port where nothing listens, so the connection
		// fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		view.loadString("<mml>" + link("http://localhost:" + closed + "/page.mml", "") + "</mml>");
		press(Canvas.FIRE);
		assertEquals("Error!", ((Alert) current()).getTitle());
	}

	String form(String href) {
		// The first value holds "&", "=" and a non-ASCII letter once unescaped, so it splits into
		// exactly two parts only if the fields are URL-encoded in the post body.
		return "<mml>" + link(href, "a b") + "<edit name=\"a\" value=\"1 &amp; b=2 é\" activecolor=\"0\"/>"
				+ "<edit name=\"b\" value=\"x\" activecolor=\"0\"/></mml>";
	}

	@Test
	public void formPostsTheNamedFields() throws Exception {
		pages.put("/form", "<mml><bg color=\"00ff00\"/></mml>".getBytes());
		view.loadString(form(base + "form"));
		press(Canvas.FIRE);
		assertEquals(0x00ff00, pixel(screen(), 100, 100));
		assertEquals(1, requests.size());
		Map<String, String> fields = new HashMap<>();
		for (String field : requests.get(0).substring("POST /form ".length()).split("&")) {
			String[] pair = field.split("=");
			assertEquals(field, 2, pair.length);
			fields.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
		}
		// The TreeMap sorts the names so the expected string is stable. The é must survive the
		// UTF-8 round trip.
		assertEquals("{a=1 & b=2 é, b=x}", new TreeMap<>(fields).toString());
	}

	@Test
	public void startPageOpensTheTypedAddress() throws Exception {
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		int[] before = screen();
		press(Canvas.FIRE);
		assertSame(view, current());
		// With the address still empty, FIRE on this line neither changes the screen nor sends a
		// request.
		assertArrayEquals("no address typed: the page stays", before, screen());
		assertTrue(requests.isEmpty());
		press(Canvas.UP);
		press(Canvas.FIRE);
		Form edit = (Form) current();
		((TextField) edit.get(0)).setString(base + "page.mml");
		view.commandAction(softCommand("Ok"), edit);
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		assertSame(view, current());
		// The top black pixel comes from tick.png on the fetched page.
		assertEquals(0, pixel(screen(), view.getWidth() / 2, 2));
	}

	@Test
	public void refreshLoadsThePageAgainWithTheSameFields() throws Exception {
		pages.put("/form", "<mml><refresh time=\"1\"/></mml>".getBytes());
		view.loadString(form(base + "form"));
		press(Canvas.FIRE);
		// Waits up to five seconds, in 100 ms steps, for the refresh to send a second request.
		for (long end = System.currentTimeMillis() + 5000; requests.size() < 2 && System.currentTimeMillis() < end;) {
			Thread.sleep(100);
		}
		assertEquals(2, requests.size());
		// The refresh repeats the same POST with the same body.
		assertEquals(requests.get(0), requests.get(1));
	}
}
