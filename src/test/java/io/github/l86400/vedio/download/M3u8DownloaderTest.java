/*
 * Runs M3u8Downloader end to end against FileServer. The tests cover main saving the original
 * playlist, the decrypted segments and a rewritten local playlist, relative and rooted addresses,
 * IVs taken from the media sequence, progress events when one segment fails, and a playlist with
 * no segments.
 */
package io.github.l86400.vedio.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.l86400.vedio.FileServer;
import io.github.l86400.vedio.m3u8.M3u8File;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class M3u8DownloaderTest {

  static String read(Path file) throws Exception {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }

  /**
   * Creates parent folders first, so site files can sit in subfolders such as root.
   */
  static void write(Path file, String text) throws Exception {
    Files.createDirectories(file.getParent());
    Files.write(file, text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void mainSavesDecryptedSegmentsAndLocalPlaylist(@TempDir Path dir) throws Exception {
    try (FileServer server = new FileServer(FileServer.SAMPLE)) {
      // The arguments are the playlist address and the output folder; the assertions show the
      // names main uses: test.m3u8, the test folder and test_.m3u8.
      M3u8Downloader.main(new String[]{server.url("index.m3u8"), dir.toString()});
    }
    // test.m3u8 is an unchanged copy of the remote playlist.
    assertEquals(read(FileServer.SAMPLE.resolve("index.m3u8")), read(dir.resolve("test.m3u8")));
    for (int i = 0; i < 3; i++) {
      assertEquals("sample segment " + i + "\n", read(dir.resolve("test/" + i + ".ts")));
    }
    // test_.m3u8 is the local playlist. Its key line becomes METHOD=NONE because the stored
    // segments are already decrypted, and its segment lines point into the test folder; in the
    // sample, line index 7 holds the first segment and 11 the third.
    List<String> lines = Files.readAllLines(dir.resolve("test_.m3u8"));
    assertTrue(lines.contains("#EXT-X-KEY:METHOD=NONE"));
    assertTrue(lines.get(7).endsWith("test" + File.separator + "0.ts"));
    assertTrue(lines.get(11).endsWith("test" + File.separator + "2.ts"));
  }

  @Test
  void keylessRelativeSegmentsAreResolvedAndProgressIsTold(@TempDir Path dir) throws Exception {
    Path site = dir.resolve("site");
    write(site.resolve("s0.ts"), "plain segment");
    // A playlist with no key line, whose second segment, gone.ts, is answered with 404.
    write(site.resolve("index.m3u8"), "#EXTM3U\n#EXTINF:1.0,\ns0.ts\n#EXTINF:1.0,\ngone.ts\n#EXT-X-ENDLIST\n");
    List<String> events = new ArrayList<>();
    StreamProgress progress = new StreamProgress() {
      public void start() {
        events.add("start");
      }

      public void progress(long progressSize, long total) {
        events.add(progressSize + "/" + total);
      }

      public void finish() {
        events.add("finish");
      }

      public void error(String e) {
        events.add("error");
      }
    };
    try (FileServer server = new FileServer(site)) {
      new M3u8Downloader().download(new M3u8File(server.url("index.m3u8")), dir.toString(), "test.m3u8", progress);
    }
    assertEquals("plain segment", read(dir.resolve("test/0.ts")));
    // Traced order: start, the first segment gives 1/2, the failed gone.ts reports error and still
    // counts as 2/2, then finish, so one failure does not stop the run.
    assertEquals(Arrays.asList("start", "1/2", "error", "2/2", "finish"), events);
  }

  @Test
  void rootedKeyAddressKeepsSchemeAndPort(@TempDir Path dir) throws Exception {
    Path site = dir.resolve("site");
    Files.createDirectories(site.resolve("root"));
    Files.copy(FileServer.SAMPLE.resolve("key.key"), site.resolve("root/k.bin"));
    Files.copy(FileServer.SAMPLE.resolve("s1.ts"), site.resolve("root/s1.ts"));
    // The key URI begins with a slash, so it must resolve against the server's scheme, host and
    // port rather than the playlist's folder to reach root/k.bin.
    write(site.resolve("root/index.m3u8"), "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"/root/k.bin\",IV=0x000102030405060708090a0b0c0d0e0f\n"
        + "#EXTINF:1.0,\ns1.ts\n#EXT-X-ENDLIST");
    try (FileServer server = new FileServer(site)) {
      // A null progress listener is accepted.
      new M3u8Downloader().download(new M3u8File(server.url("root/index.m3u8")), dir.toString(), "test.m3u8", null);
    }
    assertEquals("sample segment 1\n", read(dir.resolve("test/0.ts")));
  }

  @Test
  void binaryKeyWithoutIvUsesEachSegmentsMediaSequence(@TempDir Path dir) throws Exception {
    try (FileServer server = new FileServer(FileServer.sequenceIvSite(dir.resolve("site")))) {
      // No IV is given, so each segment's IV comes from its media sequence number, 7 and 8, as in
      // the BaseDownloader test.
      new M3u8Downloader().download(new M3u8File(server.url("index.m3u8")), dir.toString(), "test.m3u8", null);
    }
    assertEquals("segment 7", read(dir.resolve("test/0.ts")));
    assertEquals("segment 8", read(dir.resolve("test/1.ts")));
  }

  @Test
  void playlistWithoutSegmentsOnlySavesTheOriginal(@TempDir Path dir) throws Exception {
    // Built from text, so the address is never fetched and no server is needed.
    new M3u8Downloader().download(new M3u8File("http://127.0.0.1/index.m3u8", "#EXTM3U\n#EXT-X-ENDLIST"),
        dir.toString(), "test.m3u8", null);
    assertEquals("#EXTM3U\n#EXT-X-ENDLIST", read(dir.resolve("test.m3u8")));
    // With no segments, only the original copy is written; neither the local playlist nor the
    // segment folder is created.
    assertFalse(Files.exists(dir.resolve("test_.m3u8")));
    assertFalse(Files.exists(dir.resolve("test")));
  }
}
