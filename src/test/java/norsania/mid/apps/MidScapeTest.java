/*
 * Drives the MidScape browser canvas inside MicroEmulator's headless runner, with no network, and
 * checks what it draws and which screens it shows. Each test loads an MML page, sends keys or
 * commands on the MIDlet's event thread, and compares rendered pixels or the current Displayable.
 * Every step that touches the view goes through callSerially, and settle() waits for it, so the
 * test never races the event thread. The static midlet and view are shared with the helpers and
 * with MidScapeWebTest, and each @Before replaces them.
 */
package norsania.mid.apps;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

/** What MidScape does without a web server, run in MicroEmulator's Headless as the MIDlet starts. */
public class MidScapeTest {
	/**
	 * Static so the static helpers, and MidScapeWebTest through its static import, reach the same
	 * running instance.
	 */
	static MidScapeMidlet midlet;
	static MidScape view;

	@Before
	public void start() throws Exception {
		// The in-memory RMS leaves no record stores behind between runs. The system class loader
		// gives the MIDlet the test's own classes, so the cast of getCurrentMIDlet() below can
		// succeed.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", MidScapeMidlet.class.getName()});
		midlet = (MidScapeMidlet) MIDletBridge.getCurrentMIDlet();
		view = midlet.midscape;
		settle();
	}

	/** Waits until the MIDlet's event queue has run what was put in it so far. */
	static void settle() throws InterruptedException {
		// A second round lets anything that the first round's callbacks queued also run before
		// settle returns.
		for (int i = 0; i < 2; i++) {
			CountDownLatch done = new CountDownLatch(1);
			Display.getDisplay(midlet).callSerially(done::countDown);
			// Fails the test rather than hanging when the event thread is stuck.
			assertTrue(done.await(10, TimeUnit.SECONDS));
		}
	}

	/** Presses a key on the event thread, as the phone delivers it. */
	static void press(int gameAction) throws InterruptedException {
		// getKeyCode turns the portable game action into this device's key code, which keyPressed
		// expects.
		Display.getDisplay(midlet).callSerially(() -> view.keyPressed(view.getKeyCode(gameAction)));
		settle();
	}

	static Displayable current() throws InterruptedException {
		settle();
		return Display.getDisplay(midlet).getCurrent();
	}

	/** What paint() shows, as 0xRRGGBB pixels. */
	static int[] screen() throws InterruptedException {
		int w = view.getWidth(), h = view.getHeight();
		Image image = Image.createImage(w, h);
		// Painting into an offscreen image on the event thread captures a frame that no pending
		// key event can change halfway.
		Display.getDisplay(midlet).callSerially(() -> view.paint(image.getGraphics()));
		settle();
		int[] pixels = new int[w * h];
		image.getRGB(pixels, 0, w, 0, 0, w, h);
		// getRGB yields ARGB, so the alpha byte is masked off to compare against plain 0xRRGGBB
		// literals.
		for (int i = 0; i < pixels.length; i++) pixels[i] &= 0xffffff;
		return pixels;
	}

	static int pixel(int[] screen, int x, int y) {
		// Row-major: pixel (2, 13) sits at index 13 * width + 2.
		return screen[y * view.getWidth() + x];
	}

	static boolean shows(int[] screen, int rgb) {
		for (int p : screen) if (p == rgb) return true;
		return false;
	}

	static int[] screenOf(String mml) throws InterruptedException {
		view.loadString(mml);
		return screen();
	}

	/** The command behind the soft button with this label, as the user sees it. */
	static Command softCommand(String label) throws InterruptedException {
		settle();
		// Reads the emulator's soft buttons, so a command counts only if it is mapped to a button;
		// null when no label matches.
		for (Enumeration e = DeviceFactory.getDevice().getSoftButtons().elements(); e.hasMoreElements();) {
			Command c = ((SoftButton) e.nextElement()).getCommand();
			if (c != null && c.getLabel().equals(label)) return c;
		}
		return null;
	}

	@Test
	public void startShowsTheStartPageWithArrowsAndMain() throws Exception {
		assertSame(view, current());
		int[] s = screen();
		// Black pixels near both edges in the same row are the arrows.
		assertEquals(0, pixel(s, 2, 13));
		assertEquals(0, pixel(s, view.getWidth() - 3, 13));
		assertTrue("the url field's frame", shows(s, 0x333333));
		assertNotNull(softCommand("Main"));
	}

	@Test
	public void mainBringsTheStartPageBack() throws Exception {
		int[] start = screen();
		// The page is first shown to differ, so the equal screen afterwards proves Main restored
		// the start page.
		assertFalse(java.util.Arrays.equals(start, screenOf("<mml><bg color=\"00ff00\"/></mml>")));
		midlet.commandAction(softCommand("Main"), view);
		assertSame(view, current());
		assertArrayEquals(start, screen());
	}

	@Test
	public void pageDrawsItsTags() throws Exception {
		int[] s = screenOf("<mml><bg color=\"ffff00\"/><textcolor color=\"0000ff\"/><br vspace=\"20\"/>"
				+ "<text text=\"one two three four five six seven eight nine ten\" color=\"ff0000\" align=\"LEFT\" vspace=\"0\"/>"
				+ "<text text=\"blue\"/><link text=\"link\" href=\"x\" color=\"00ff00\" activecolor=\"00ff00\"/>"
				+ "<img src=\"missing.png\"/><hr width=\"50\" color=\"ff00ff\"/><font style=\"BOLD\"/>"
				+ "<edit name=\"e\" value=\"v\" activecolor=\"0\"/></mml>");
		// The bottom-right corner shows that the yellow background fills the whole canvas, not
		// just the content.
		assertEquals(0xffff00, pixel(s, view.getWidth() - 1, view.getHeight() - 1));
		boolean wrapped = false;
		// Indices width * 34 up to width * 48 cover whole rows 34 through 47, below the 20-pixel
		// break.
		for (int i = view.getWidth() * 34; i < view.getWidth() * 48; i++) wrapped |= s[i] == 0xff0000;
		assertTrue("second line of the red text", wrapped);
		for (int rgb : new int[] {0x0000ff, 0x00ff00, 0x808080, 0xff00ff, 0x333333}) {
			assertTrue(Integer.toHexString(rgb), shows(s, rgb));
		}
		assertEquals("tiled bg image", 0x808080, pixel(screenOf("<mml><bg src=\"file://no.png\"/></mml>"), 100, 100));
	}

	@Test
	public void editShowsPasswordAsStarsAndClipsLongValues() throws Exception {
		// A password field must draw exactly like a plain field whose value is already stars.
		assertArrayEquals(screenOf("<mml><edit name=\"p\" value=\"*******\" activecolor=\"0\"/></mml>"),
				screenOf("<mml><edit name=\"p\" type=\"PASSWORD\" value=\"secret\" activecolor=\"0\"/></mml>"));
		int[] s = screenOf("<mml><edit name=\"e\" width=\"50\" value=\"WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW\" activecolor=\"0\"/></mml>");
		// Every pixel in the top 30 rows from half the width plus 50 up to six pixels short of the
		// right edge must stay white, so the long value stays inside its 50-pixel field.
		for (int y = 0; y < 30; y++)
			for (int x = view.getWidth() / 2 + 50; x < view.getWidth() - 6; x++)
				assertEquals("right of the field", 0xffffff, pixel(s, x, y));
	}

	@Test
	public void blinkingTextAlternatesAndMarqueeMoves() throws Exception {
		view.loadString("<mml><text text=\"blink\" color=\"ff0000\" blinkcolor=\"0000ff\"/>"
				+ "<marquee text=\"marquee\" color=\"00ff00\"/></mml>");
		int[] before = screen();
		long end = System.currentTimeMillis() + 3000;
		int[] after = before;
		// Polls every 50 ms, for at most three seconds, until the blue blink colour appears or
		// vanishes.
		while (shows(after, 0x0000ff) == shows(before, 0x0000ff) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			after = screen();
		}
		assertNotEquals(shows(before, 0xff0000), shows(after, 0xff0000));
		// The marquee has moved if its leftmost green column differs between the two frames.
		assertNotEquals(leftmost(before, 0x00ff00), leftmost(after, 0x00ff00));
	}

	static int leftmost(int[] screen, int rgb) {
		// Scans column by column, so the first hit is the leftmost x. It returns -1 when the
		// colour is absent.
		for (int x = 0; x < view.getWidth(); x++)
			for (int y = 0; y < view.getHeight(); y++)
				if (pixel(screen, x, y) == rgb) return x;
		return -1;
	}

	@Test
	public void keysScrollThePageAndFocusTheActiveLine() throws Exception {
		int[] top = screenOf("<mml><br vspace=\"64\"/><link text=\"link\" href=\"x\" activecolor=\"ff0000\"/>"
				+ "<br vspace=\"200\"/></mml>");
		press(Canvas.UP);
		// At the top of the page, UP leaves every pixel unchanged.
		assertArrayEquals("never above the top", top, screen());
		press(Canvas.LEFT);
		assertTrue(shows(screen(), 0xff0000));
		press(Canvas.RIGHT);
		assertArrayEquals(top, screen());
		for (int i = 0; i < 6; i++) {
			// Six repeats are queued at once, without settling in between. The screen() call after
			// the loop settles them all.
			Display.getDisplay(midlet).callSerially(() -> view.keyRepeated(view.getKeyCode(Canvas.DOWN)));
		}
		assertTrue(shows(screen(), 0xff0000));
	}

	@Test
	public void editFormStoresTheTypedValue() throws Exception {
		view.loadString("<mml><edit name=\"pin\" type=\"NUMERIC\" maxlength=\"4\" value=\"12\" activecolor=\"ff0000\"/></mml>");
		assertTrue("focused", shows(screen(), 0xff0000));
		press(Canvas.FIRE);
		Form form = (Form) current();
		assertEquals("Edit", form.getTitle());
		TextField field = (TextField) form.get(0);
		assertEquals("12", field.getString());
		assertEquals(TextField.NUMERIC, field.getConstraints());
		assertEquals(4, field.getMaxSize());
		field.setString("34");
		// Ok is sent straight to the view, as its command listener would receive it.
		view.commandAction(softCommand("Ok"), form);
		assertSame(view, current());
		int[] typed = screen();
		// The screen is captured before screenOf replaces the page, and a page built with value 34
		// must match it pixel for pixel.
		assertArrayEquals(screenOf("<mml><edit name=\"pin\" value=\"34\" activecolor=\"ff0000\"/></mml>"), typed);
	}

	@Test
	public void radioButtonGivesItsGroupItsValue() throws Exception {
		String group = "<mml><radiogroup name=\"g\" title=\"pick\" default=\"%s\"/>"
				+ "<radiobutton text=\"a\" value=\"a\" activecolor=\"ff0000\"/>"
				+ "<radiobutton text=\"b\" value=\"b\" activecolor=\"ff0000\"/><br vspace=\"200\"/></mml>";
		// The expected frame is the group with "b" already chosen, at the same focus after two
		// DOWNs.
		view.loadString(String.format(group, "b"));
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		int[] expected = screen();
		view.loadString(String.format(group, "a"));
		press(Canvas.DOWN);
		press(Canvas.DOWN);
		// FIRE on the focused button must give the group that button's value, so the frame matches
		// the "b" default.
		press(Canvas.FIRE);
		assertArrayEquals(expected, screen());
	}

	@Test
	public void checkboxFlipsItsTick() throws Exception {
		view.loadString("<mml><checkbox name=\"c\" text=\"tick\" value=\"false\" activecolor=\"ff0000\"/></mml>");
		// (9, 8) lies inside the tick box: white means unticked and black means ticked.
		assertEquals(0xffffff, pixel(screen(), 9, 8));
		press(Canvas.FIRE);
		assertEquals(0, pixel(screen(), 9, 8));
		press(Canvas.FIRE);
		assertEquals(0xffffff, pixel(screen(), 9, 8));
	}

	@Test
	public void linkFollowsARelativeFileLink() throws Exception {
		view.loadString("<mml><link text=\"next\" href=\"page2.mml\" activecolor=\"ff0000\"/></mml>");
		press(Canvas.FIRE);
		int[] page = screen();
		assertEquals(0x00ff00, pixel(page, 100, 100));
		try (InputStream in = getClass().getResourceAsStream("/page2.mml")) {
			byte[] bytes = new byte[1000];
			// The page reached by the link must match the resource loaded directly from its text.
			assertArrayEquals("read whole, not in 100-byte pieces", screenOf(new String(bytes, 0, in.read(bytes))), page);
		}
	}

	@Test
	public void loadStringShowsTheGivenPage() throws Exception {
		view.loadString("<mml><bg color=\"00ff00\"/></mml>");
		assertEquals(0x00ff00, pixel(screen(), 100, 100));
		// A second view with its own listener only has to load a page with a missing image without
		// throwing.
		new MidScape(midlet, new MidScapeListener()).loadString("<mml><img src=\"no.png\"/></mml>");
	}
}
