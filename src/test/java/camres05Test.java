/*
 * Tests camres05 against a local HttpServer whose contexts stand in for camera answers: /jpeg
 * serves a red JPEG sized by its query, /text serves bytes that are no image, /nolength sends a
 * body with no Content-Length, and /stall sends half a body and then pauses. setUp starts that
 * server before the applet is built, put in a Frame and inited, so the stub's code base can point
 * at the server. Tests either start the applet's fetch loop and poll its fields with waitFor, or
 * call the static getImage through get. The uris list records each /jpeg request, so tests read
 * back the sizes the applet asked for.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class camres05Test {
  static {
    // Headers and body leave together, as from a camera; see stubs/CameraServer.java.
    System.setProperty("sun.net.httpserver.nodelay", "true");
  }

  /**
   * Synchronized because handler threads from the executor add to it while the test thread reads
   * it.
   */
  final List<String> uris = Collections.synchronizedList(new ArrayList<>());
  /**
   * Volatile because handler threads read it; once set, /jpeg answers 404, still with a JPEG body.
   */
  volatile boolean failing;
  HttpServer server;
  Frame frame;
  camres05 applet;

  @Before
  public void setUp() throws IOException {
    // Port 0 lets the system pick a free port, which url reads back from the server address.
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/jpeg", e -> {
      uris.add(e.getRequestURI().toString());
      String q = e.getRequestURI().getQuery();
      // The first three query digits are the width and the rest the height: "320240" gives 320 by
      // 240.
      answer(e, failing ? 404 : 200, jpeg(Integer.parseInt(q.substring(0, 3)), Integer.parseInt(q.substring(3))));
    });
    server.createContext("/text", e -> answer(e, 200, "not an image".getBytes()));
    server.createContext("/nolength", e -> answer(e, 0, jpeg(64, 64)));
    server.createContext("/stall", e -> {
      byte[] body = jpeg(64, 64);
      e.sendResponseHeaders(200, body.length);
      e.getResponseBody().write(body, 0, body.length / 2);
      e.getResponseBody().flush();
      // After half of the declared length is sent, the handler sleeps for a second, so a reader
      // waits for bytes that do not come in that time.
      try { Thread.sleep(1000); } catch (InterruptedException ignored) { }
    });
    // A cached pool keeps the stall handler's sleep from holding up other requests.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    applet = new camres05();
    applet.setStub(new Stub());
    frame = new Frame();
    frame.add(applet);
    applet.init();
    frame.pack();
  }

  @After
  public void tearDown() {
    // stop is skipped when no fetch thread was created.
    if (applet.fetch != null)
      applet.stop();
    frame.dispose();
    server.stop(0);
  }

  /** Answers code with body; code 0 is a 200 with no Content-Length. */
  static void answer(HttpExchange e, int code, byte[] body) throws IOException {
    // With HttpExchange, a response length of 0 means a body of any length, sent with no
    // Content-Length.
    e.sendResponseHeaders(code == 0 ? 200 : code, code == 0 ? 0 : body.length);
    e.getResponseBody().write(body);
    e.close();
  }

  static byte[] jpeg(int w, int h) throws IOException {
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics g = image.getGraphics();
    g.setColor(Color.red);
    g.fillRect(0, 0, w, h);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "jpg", out);
    return out.toByteArray();
  }

  /**
   * Polls up to 100 times, 50 ms apart (about 5 s), then asserts once more so a timeout fails the
   * test.
   */
  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
      Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  URL url(String path) throws IOException {
    return new URL("http://localhost:" + server.getAddress().getPort() + path);
  }

  Image get(String path, Image current) throws IOException {
    return camres05.getImage(url(path), new byte[8 * 1024], new byte[640 * 480 * 3], null, applet, current);
  }

  String lastUri() {
    // Gives an empty string before any request, so equals checks keep failing until one arrives.
    return uris.isEmpty() ? "" : uris.get(uris.size() - 1);
  }

  void click() {
    applet.component.dispatchEvent(new MouseEvent(applet.component, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 1, false));
  }

  @Test
  public void liveViewDrawsServedFrame() throws Exception {
    applet.start();
    waitFor(() -> applet.resultImage != null);
    BufferedImage result = (BufferedImage) applet.resultImage;
    // This pixel is set to black first, so the later check only passes once a new frame has
    // whitened it again.
    result.setRGB(400, 300, 0);
    // Thresholds rather than exact red, because JPEG compression shifts colour values.
    waitFor(() -> new Color(result.getRGB(10, 10)).getRed() > 200 && new Color(result.getRGB(10, 10)).getGreen() < 60);
    assertEquals("/jpeg?320240", uris.get(0));
    // Each frame is drawn on white, so what lay outside the served 320 x 240 is cleared.
    waitFor(() -> result.getRGB(400, 300) == Color.white.getRGB());
  }

  @Test
  public void clickPausesAndResumes() throws Exception {
    applet.start();
    waitFor(() -> uris.size() > 3);
    click();
    // The pause lets a request already in flight finish before the count is taken.
    Thread.sleep(300);
    int paused = uris.size();
    Thread.sleep(1500);
    assertEquals(paused, uris.size());
    click();
    waitFor(() -> uris.size() > paused);
  }

  @Test
  public void setDimRoundsAndClamps() throws Exception {
    applet.start();
    waitFor(() -> applet.fetch != null);
    applet.setDim(330, 99);
    // The expected URIs show that 330 by 99 is asked as 328 by 104, and 2000 by 50 as 992 by 104.
    waitFor(() -> lastUri().equals("/jpeg?328104"));
    applet.setDim(2000, 50);
    waitFor(() -> lastUri().equals("/jpeg?992104"));
  }

  @Test
  public void setDimBeforeStartIsUsedByRun() throws Exception {
    applet.setDim(200, 160);
    applet.start();
    waitFor(() -> !uris.isEmpty());
    assertEquals("/jpeg?200160", uris.get(0));
  }

  @Test
  public void failedLoadsFlagErrorAndEndTheLoopAfterFifty() throws Exception {
    // /none has no context, so the server answers 404; both it and non-image text give null.
    assertNull(get("/none", null));
    assertNull(get("/text", null));
    failing = true;
    applet.start();
    waitFor(() -> applet.errorLoad);
    camres05.fetchImage fetcher = applet.fetch;
    // Setting the counter to fifty ends the loop without fifty real failures.
    fetcher.errorcount = 50;
    waitFor(() -> !applet.runStatus);
    fetcher.join(3000);
    assertFalse(fetcher.isAlive());
  }

  @Test
  public void timeOutKeepsCurrentImage() throws Exception {
    Image current = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
    // Both a body with no length and a stalled body are expected to hand back the current image
    // unchanged.
    assertSame(current, get("/nolength", current));
    assertSame(current, get("/stall", current));
  }

  /**
   * Code base and document base are both the server root; every parameter is null.
   */
  class Stub implements AppletStub {
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return getCodeBase(); }
    public URL getCodeBase() {
      try { return url("/"); } catch (IOException e) { throw new RuntimeException(e); }
    }
    public String getParameter(String name) { return null; }
    public AppletContext getAppletContext() { return null; }
    public void appletResize(int width, int height) { }
  }
}
