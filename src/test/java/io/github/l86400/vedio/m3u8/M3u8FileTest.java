/*
 * Checks that M3u8File parses the sample playlist the same way whether it is built from text or
 * fetched over FileServer. It reads each header line, the key, the segment names and the total
 * duration, and checks that fixContent rebuilds the exact text. It also checks that bad content, a
 * non-http address and a missing file throw M3u8BuildException.
 */
package io.github.l86400.vedio.m3u8;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.github.l86400.vedio.FileServer;
import io.github.l86400.vedio.exception.M3u8BuildException;
import io.github.l86400.vedio.m3u8.line.LineExtInf;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class M3u8FileTest {

  @Test
  void parsesPlaylistFromTextAndFromUrl() throws Exception {
    // Trimmed, because fixContent must reproduce this exact text below.
    String text = new String(Files.readAllBytes(FileServer.SAMPLE.resolve("index.m3u8")), StandardCharsets.UTF_8).trim();
    try (FileServer server = new FileServer(FileServer.SAMPLE)) {
      // The text-built file carries an address that is never fetched; both must give the same
      // results.
      for (M3u8File file : Arrays.asList(new M3u8File("http://127.0.0.1/index.m3u8", text),
          new M3u8File(server.url("index.m3u8")))) {
        assertEquals(3, file.getVersion().getVersion());
        assertEquals(10, file.getLineTargetDuration().getTargetDuration());
        assertEquals(0L, file.getMediaSequence().getMediaSequence());
        assertEquals("VOD", file.getPlayListType().getPlayListType());
        assertEquals("AES-128", file.getKey().getMethod());
        assertEquals("key.key", file.getKey().getUri());
        assertEquals("0x000102030405060708090a0b0c0d0e0f", file.getKey().getIv());
        assertEquals(Arrays.asList("s0.ts", "s1.ts", "s2.ts"),
            file.getExtInfList().stream().map(LineExtInf::getTsUrl).collect(Collectors.toList()));
        // The sum of the sample's segment durations.
        assertEquals(new BigDecimal("25.5"), file.getDuration());
        // Rebuilding every line from its parsed fields must give back the source text unchanged.
        assertEquals(text, file.fixContent().getFileContent());
      }
    }
    // A title after the comma in EXTINF is kept, and fixLine writes it back along with the segment
    // line below it.
    LineExtInf titled = new M3u8File("http://127.0.0.1/index.m3u8", "#EXTM3U\n#EXTINF:1.5,Intro\ns0.ts").getExtInfList().get(0);
    assertEquals("Intro", titled.getTitle());
    assertEquals("#EXTINF:1.5,Intro\ns0.ts", titled.fixLine().getLine());
  }

  @Test
  void badPlaylistsAndAddressesFailToBuild() throws Exception {
    String url = "http://127.0.0.1/index.m3u8";
    // Fails because a tag comes before #EXTM3U.
    assertThrows(M3u8BuildException.class, () -> new M3u8File(url, "#EXT-X-VERSION:3\n#EXTM3U\n"));
    // Fails on a tag that no line type recognises.
    assertThrows(M3u8BuildException.class, () -> new M3u8File(url, "#EXTM3U\n#EXT-X-UNKNOWN:1\n"));
    // Fails on an address whose scheme is not http.
    assertThrows(M3u8BuildException.class, () -> new M3u8File("ftp://127.0.0.1/index.m3u8", "#EXTM3U\n"));
    try (FileServer server = new FileServer(FileServer.SAMPLE)) {
      // Fails when the server answers 404 for the playlist.
      assertThrows(M3u8BuildException.class, () -> new M3u8File(server.url("missing.m3u8")));
    }
  }
}
