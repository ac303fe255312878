/*
 * Pushes three downloads through one DownloadPool: an encrypted segment to be decrypted, a key
 * file to be stored as is, and a missing file that keeps failing. The pool's own error callback is
 * wrapped to count failures, and the finish callback counts down a latch. The test then checks the
 * two saved files and the number of failures.
 */
package io.github.l86400.vedio.download;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.symmetric.AES;

import io.github.l86400.vedio.FileServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadPoolTest {

  @Test
  void savesDecryptedAndPlainFilesAndRetriesFailuresThreeTimes(@TempDir Path dir) throws Exception {
    // Five finish calls: one each for the two good files plus three attempts at missing.ts,
    // matching the three errors asserted below.
    CountDownLatch finished = new CountDownLatch(5);
    AtomicInteger errors = new AtomicInteger();
    DownloadPool pool = new DownloadPool().config(2).setFinishCallback(result -> finished.countDown());
    // Keeps the pool's own error callback, which does the retrying, and wraps it so each failure
    // is counted before being passed on.
    DownloadExecute.ErrorCallback retry = pool.getErrorCallback();
    pool.setErrorCallback(result -> {
      errors.incrementAndGet();
      retry.call(result);
    });
    // With this key and IV, s1.ts must decrypt to the text asserted below; a null cipher saves the
    // bytes unchanged.
    AES crypto = new AES("CBC", "PKCS7Padding", "hls-sample-key16".getBytes(StandardCharsets.UTF_8),
        HexUtil.decodeHex("000102030405060708090a0b0c0d0e0f"));
    try (FileServer server = new FileServer(FileServer.SAMPLE)) {
      pool.push(server.url("s1.ts"), dir.resolve("a/1.ts").toString(), crypto);
      pool.push(server.url("key.key"), dir.resolve("b/key").toString(), null);
      // FileServer answers 404 for this name, so every attempt fails.
      pool.push(server.url("missing.ts"), dir.resolve("c/missing.ts").toString(), null);
      assertTrue(finished.await(20, TimeUnit.SECONDS));
      // Awaiting termination while the server still runs lets any resubmitted attempt finish
      // before the files are checked.
      pool.getExecutor().shutdown();
      assertTrue(pool.getExecutor().awaitTermination(20, TimeUnit.SECONDS));
    }
    assertArrayEquals("sample segment 1\n".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(dir.resolve("a/1.ts")));
    assertArrayEquals(Files.readAllBytes(FileServer.SAMPLE.resolve("key.key")), Files.readAllBytes(dir.resolve("b/key")));
    assertEquals(3, errors.get());
    // No attempt got far enough to leave a file for the missing download.
    assertFalse(Files.exists(dir.resolve("c/missing.ts")));
  }
}
