/*
 * Checks that a picture path absent from the jar is fetched from the RES-Url base named in a JAD
 * file. A loopback HTTP server serves the bytes of the jar's own /res/mark.png, the app starts
 * with that JAD, and two loaders run in turn: one for the path the server answers and one for a
 * path that neither the jar nor the server holds.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ResUrlTest extends Harness
{
  @Test
  public void aPictureMissingFromTheJarComesFromResUrl() throws Exception
  {
    byte[] png;
    try (InputStream in = getClass().getResourceAsStream("/res/mark.png")) {
      png = in.readAllBytes();
    }
    // Port 0 lets the system pick a free port, which the JAD then names.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The RES-Url base ends in /game, so the loader's /res/remote.png must arrive at exactly this
    // path.
    server.createContext("/game/res/remote.png", exchange -> {
      exchange.sendResponseHeaders(200, png.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(png);
      }
    });
    server.start();
    File jad = File.createTempFile("punapp", ".jad");
    jad.deleteOnExit();
    Files.write(jad.toPath(), ("MIDlet-Name: PunApp\nRES-Url: http://127.0.0.1:" + server.getAddress().getPort() + "/game\n").getBytes());
    try {
      start("--propertiesjad", jad.getPath());
      toMainMenu();
      AssetLoader remote = new AssetLoader(new String[] { "/res/remote.png" }, new String[0]) { };
      AssetLoader missing = new AssetLoader(new String[] { "/res/nowhere.png" }, new String[0]) { };
      int[] codes = new int[2];
      run(() -> {
        app.config.start(remote, 0L);
        codes[0] = app.config.waitForLoad(5000);
        app.config.start(missing, 0L);
        codes[1] = app.config.waitForLoad(5000);
      });
      assertEquals(0, codes[0]);
      assertEquals(8, remote.getEntry(0).getWidth2());
      assertEquals("missing here and there", 5, codes[1]);
    } finally {
      server.stop(0);
    }
  }
}
