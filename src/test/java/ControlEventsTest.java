/*
 * One test a job of ControlEvents, joined as the browser joins it (stubs/AppletHost) to the server
 * stand-in (stubs/ControlEventsServer) on a free port with a temporary events file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests ControlEvents end to end: each test writes "<number> <text>" lines to a temporary events
 * file, which the server rereads on every request, then builds hosts through init and checks the
 * applet's list items or its printed output. A fresh server on a free port is started before each
 * test, and every host that init created is stopped, destroyed and disposed after it, so hosts
 * must come from init to be cleaned up. Polling tests change the file after init, call start, and
 * then poll for the expected list, because the fetches run on another thread.
 */
public class ControlEventsTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private HttpServer server;
  private Path events;
  private final List<AppletHost> hosts = new ArrayList<>();

  @Before public void startServer() throws Exception {
    events = folder.getRoot().toPath().resolve("events.txt");
    // Port 0 lets the system choose a free port, which documentBase reads back from the server's
    // address.
    server = ControlEventsServer.start(0, events, Paths.get("src/main/webapp"));
  }

  @After public void stopAll() {
    for (AppletHost host : hosts) {
      host.applet.stop();
      host.applet.destroy();
      host.frame.dispose();
    }
    server.stop(0);
  }

  private String documentBase() {
    return "http://localhost:" + server.getAddress().getPort() + "/";
  }

  /**
   * A null lines leaves the events file untouched, so charset is read only when lines is given;
   * the NAME=VALUE parameters follow the document base, as AppletHost expects.
   */
  private AppletHost init(String lines, Charset charset, String... parameters) throws Exception {
    if (lines != null) Files.write(events, lines.getBytes(charset));
    List<String> args = new ArrayList<>(Arrays.asList(parameters));
    args.add(0, documentBase());
    AppletHost host = new AppletHost(args.toArray(new String[0]));
    hosts.add(host);
    // Only init runs here, so each test decides when start begins polling.
    host.init();
    return host;
  }

  private AppletHost init(String lines) throws Exception {
    return init(lines, StandardCharsets.US_ASCII);
  }

  private void append(String lines) throws Exception {
    Files.write(events, lines.getBytes(StandardCharsets.US_ASCII), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
  }

  private static List<String> items(AppletHost host) {
    return Arrays.asList(host.applet.ControlEventList.getItems());
  }

  private static void awaitItems(AppletHost host, String... expected) throws Exception {
    // Waits up to 50 × 100 ms = 5 s and then asserts anyway, so a timeout reports the list that
    // was actually shown.
    for (int i = 0; i < 50 && !items(host).equals(Arrays.asList(expected)); i++) Thread.sleep(100);
    assertEquals(Arrays.asList(expected), items(host));
  }

  /**
   * The fields are private to ControlEvents, so setAccessible is needed before reading or setting
   * them.
   */
  private static Field field(String name) throws Exception {
    Field field = ControlEvents.class.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  @Test public void initShowsEveryEventNewestFirst() throws Exception {
    AppletHost host = init("1 a\n2 b\n3 c\n");
    assertEquals(Arrays.asList("3 c", "2 b", "1 a"), items(host));

    // A background image that fails to load has width and height -1.
    ControlEvents blank = new ControlEvents();
    blank.setSize(100, 100);
    // An image made from no bytes never loads, and painting runs on a daemon thread so that a
    // paint that never returns fails the assertion after 5 s instead of hanging the test run.
    field("bgImage").set(blank, Toolkit.getDefaultToolkit().createImage(new byte[0]));
    Thread painter = new Thread(() -> blank.paint(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).getGraphics()));
    painter.setDaemon(true);
    painter.start();
    painter.join(5000);
    assertFalse(painter.isAlive());
  }

  @Test public void pollingAddsOnlyNewEventsAtTop() throws Exception {
    AppletHost host = init("1 a\n2 b\n");
    append("3 c\n4 d\n");
    host.applet.start();
    awaitItems(host, "4 d", "3 c", "2 b", "1 a");

    // Event numbers past the short range.
    AppletHost wide = init("32767 c\n");
    append("32768 d\n");
    wide.applet.start();
    awaitItems(wide, "32768 d", "32767 c");
  }

  @Test public void pollingRepeatsFullFetchUntilOneSucceeds() throws Exception {
    // The CGI fails at init: no events file, so the server answers 404.
    AppletHost host = init(null, null);
    assertEquals(Arrays.asList(), items(host));
    append("1 a\n");
    host.applet.start();
    awaitItems(host, "1 a");
  }

  @Test public void lastLineWithoutNumberLeavesFullFetchUnsuccessful() throws Exception {
    AppletHost host = init("1 a\nno number\n");
    // The unnumbered line is still listed; rewriting the file afterwards makes the next poll show
    // only "2 b" and "1 a", the result of a full fetch.
    assertEquals(Arrays.asList("no number", "1 a"), items(host));
    Files.write(events, "1 a\n2 b\n".getBytes(StandardCharsets.US_ASCII));
    host.applet.start();
    awaitItems(host, "2 b", "1 a");
  }

  @Test public void langConvertsLines() throws Exception {
    assertEquals(Arrays.asList("1 你好"), items(init("1 你好\n", Charset.forName("GB2312"), "LANG=4")));
    assertEquals(Arrays.asList("1 año"), items(init("1 año\n", StandardCharsets.UTF_8, "LANG=3")));
    // Without LANG, the two UTF-8 bytes of "ñ" stay two chars, Ã and ±.
    assertEquals(Arrays.asList("1 a\u00c3\u00b1o"), items(init("1 año\n", StandardCharsets.UTF_8)));
  }

  @Test public void idleAppletGoesToIndexAndMouseMovementResetsClock() throws Exception {
    AppletHost host = init("1 a\n");
    Field startTime = field("lStartTime");
    // A null receiver works because lStartTime is static; after the move, the clock must be less
    // than a minute old.
    startTime.setLong(null, 0);
    host.applet.ControlEventList.dispatchEvent(new MouseEvent(host.applet.ControlEventList,
        MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 5, 5, 0, false));
    assertTrue(System.currentTimeMillis() - startTime.getLong(null) < 60000);

    // 1800001 ms is one millisecond past thirty minutes.
    startTime.setLong(null, System.currentTimeMillis() - 1800001);
    PrintStream out = System.out;
    ByteArrayOutputStream shown = new ByteArrayOutputStream();
    // AppletHost.showDocument prints the URL, so System.out is captured here and restored in
    // finally even if the wait fails.
    System.setOut(new PrintStream(shown, true));
    try {
      host.applet.start();
      for (int i = 0; i < 50 && shown.size() == 0; i++) Thread.sleep(100);
    } finally {
      System.setOut(out);
    }
    assertEquals(documentBase() + "index.html", shown.toString().trim());
  }

  @Test public void stopSuspendsPollingStartResumesDestroyEnds() throws Exception {
    AppletHost host = init("1 a\n");
    host.applet.start();
    Thread timer = (Thread) field("timer").get(host.applet);
    Thread.sleep(1000);
    host.applet.stop();
    append("2 b\n");
    // The thread finishes its ten-second sleep, then waits instead of fetching.
    Thread.sleep(10500);
    // The timer thread has finished its sleep and is blocked, and "2 b" has not been fetched.
    assertEquals(Thread.State.WAITING, timer.getState());
    assertEquals(Arrays.asList("1 a"), items(host));
    host.applet.start();
    awaitItems(host, "2 b", "1 a");
    host.applet.destroy();
    // After destroy, the same timer thread must end within 5 s.
    timer.join(5000);
    assertFalse(timer.isAlive());
  }
}
