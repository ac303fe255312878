/*
 * Checks that BaseDownloader queues every playlist segment on a DownloadPool and that the saved
 * files come out decrypted. The download helper serves a site folder through FileServer, waits on
 * a latch that the pool's finish callback counts down, and returns the single folder the run
 * created under the output directory.
 */
package io.github.l86400.vedio.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.l86400.vedio.FileServer;
import io.github.l86400.vedio.m3u8.M3u8File;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaseDownloaderTest {

  /**
   * segments must equal the number of finish calls expected, or the await times out and the
   * assertion fails.
   */
  static Path download(Path site, Path dir, int segments) throws Exception {
    CountDownLatch finished = new CountDownLatch(segments);
    DownloadPool pool = new DownloadPool().setFinishCallback(result -> finished.countDown());
    try (FileServer server = new FileServer(site)) {
      new BaseDownloader().setDestDirFile(dir.toString()).downloader(new M3u8File(server.url("index.m3u8")), pool);
      assertTrue(finished.await(20, TimeUnit.SECONDS));
    }
    // The latch has already shown every segment finished, so the executor can stop.
    pool.getExecutor().shutdown();
    try (Stream<Path> folders = Files.list(dir)) {
      // Takes the first entry, so dir must hold only the run's folder; this is why the second test
      // keeps site and out apart.
      return folders.findFirst().get();
    }
  }

  static String read(Path file) throws Exception {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }

  @Test
  void queuesEverySegmentDecrypted(@TempDir Path dir) throws Exception {
    Path run = download(FileServer.SAMPLE, dir, 3);
    for (int i = 0; i < 3; i++) {
      assertEquals("sample segment " + i + "\n", read(run.resolve(i + ".ts")));
    }
  }

  @Test
  void binaryKeyWithoutIvUsesEachSegmentsMediaSequence(@TempDir Path dir) throws Exception {
    // With no IV and media sequence 7, files 0.ts and 1.ts must decrypt with IVs 7 and 8, which is
    // how sequenceIvSite encrypted them.
    Path run = download(FileServer.sequenceIvSite(dir.resolve("site")), dir.resolve("out"), 2);
    assertEquals("segment 7", read(run.resolve("0.ts")));
    assertEquals("segment 8", read(run.resolve("1.ts")));
  }
}
