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

  @Test
  void queuesEverySegmentDecrypted(@TempDir Path dir) throws Exception {
    CountDownLatch finished = new CountDownLatch(3);
    DownloadPool pool = new DownloadPool().setFinishCallback(result -> finished.countDown());
    try (FileServer server = new FileServer(FileServer.SAMPLE)) {
      new BaseDownloader().setDestDirFile(dir.toString()).downloader(new M3u8File(server.url("index.m3u8")), pool);
      assertTrue(finished.await(20, TimeUnit.SECONDS));
    }
    pool.getExecutor().shutdown();
    Path run;
    try (Stream<Path> folders = Files.list(dir)) {
      run = folders.findFirst().get();
    }
    for (int i = 0; i < 3; i++) {
      assertEquals("sample segment " + i + "\n",
          new String(Files.readAllBytes(run.resolve(i + ".ts")), StandardCharsets.UTF_8));
    }
  }
}
