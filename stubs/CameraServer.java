// Stand-in for the network camera that camres05 shows: a plain HTTP server, not the device.
// GET or HEAD /jpeg?<w><h> (three digits each, ?320240 is 320 x 240) answers a JPEG frame of
// that size, drawn anew for each request; /camres05.jnlp and /camres05.jar serve the files that
// javaws starts the applet from. Run from the project root after the build:
//   java stubs/CameraServer.java [port]      (port 8080 when none is given)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class CameraServer {
  static final AtomicInteger frames = new AtomicInteger();

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
    // A camera sends the headers and the frame together. Without this the frame waits for the
    // ACK of the headers (about 40 ms), and the applet takes the wait for a stalled answer.
    System.setProperty("sun.net.httpserver.nodelay", "true");
    HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
    server.createContext("/jpeg", CameraServer::frame);
    server.createContext("/camres05.jnlp",
        e -> file(e, "src/main/jnlp/camres05.jnlp", "application/x-java-jnlp-file"));
    server.createContext("/camres05.jar", e -> file(e, "target/camres05.jar", "application/java-archive"));
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    System.out.println("Camera stand-in on http://localhost:" + port + "/");
  }

  static void frame(HttpExchange e) throws IOException {
    String query = e.getRequestURI().getRawQuery();
    if (query == null || !query.matches("[1-9]\\d\\d[1-9]\\d\\d")) {
      answer(e, 400, "text/plain", "expected /jpeg?<w><h>, three digits each\n".getBytes());
      return;
    }
    int w = Integer.parseInt(query.substring(0, 3));
    int h = Integer.parseInt(query.substring(3));
    int n = frames.incrementAndGet();
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.getHSBColor(n % 50 / 50f, 0.5f, 0.6f));
    g.fillRect(0, 0, w, h);
    g.setColor(Color.white);
    g.drawString("frame " + n, 10, 20);
    g.drawString(w + " x " + h, 10, 40);
    g.dispose();
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    ImageIO.write(image, "jpg", jpeg);
    answer(e, 200, "image/jpeg", jpeg.toByteArray());
  }

  static void file(HttpExchange e, String path, String type) throws IOException {
    Path p = Path.of(path);
    if (Files.isRegularFile(p))
      answer(e, 200, type, Files.readAllBytes(p));
    else
      answer(e, 404, "text/plain", (path + " not found: build first\n").getBytes());
  }

  static void answer(HttpExchange e, int code, String type, byte[] body) throws IOException {
    e.getResponseHeaders().set("Content-Type", type);
    if (e.getRequestMethod().equals("HEAD")) {
      e.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
      e.sendResponseHeaders(code, -1);
    } else {
      e.sendResponseHeaders(code, body.length);
      e.getResponseBody().write(body);
    }
    e.close();
  }
}
