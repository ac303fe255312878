package io.github.l86400.vedio;

import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.symmetric.AES;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Serves the files under a folder on 127.0.0.1 (any free port); anything else answers 404.
 */
public class FileServer implements AutoCloseable {

  /**
   * The sample playlist; segment N decrypts to "sample segment N\n".
   */
  public static final Path SAMPLE = Paths.get("stubs", "hls");

  private final HttpServer server;

  public FileServer(Path root) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
      byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
      exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  /**
   * Writes a playlist with a binary key, no IV and media sequence 7 into dir: index.m3u8 lists
   * s7.ts and s8.ts, and segment N, encrypted with IV N, decrypts to "segment N".
   */
  public static Path sequenceIvSite(Path dir) throws IOException {
    byte[] key = HexUtil.decodeHex("808182838485868788898a8b8c8d8e8f");
    Files.createDirectories(dir);
    Files.write(dir.resolve("k.bin"), key);
    for (int n = 7; n < 9; n++) {
      AES aes = new AES("CBC", "PKCS7Padding", key, HexUtil.decodeHex(String.format("%032x", n)));
      Files.write(dir.resolve("s" + n + ".ts"), aes.encrypt("segment " + n));
    }
    Files.write(dir.resolve("index.m3u8"), ("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n#EXT-X-KEY:METHOD=AES-128,URI=\"k.bin\"\n"
        + "#EXTINF:1.0,\ns7.ts\n#EXTINF:1.0,\ns8.ts\n#EXT-X-ENDLIST").getBytes(StandardCharsets.UTF_8));
    return dir;
  }

  public String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
