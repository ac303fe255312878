/*
 * Recognises the end tag, matching only a line that, once trimmed, equals it exactly.
 */
package io.github.l86400.vedio.m3u8.line;

import io.github.l86400.vedio.m3u8.line.base.LineNoParam;

/**
 * 结束行
 *
 */
public class LineEnd extends LineNoParam {

  public static final String LINE = "#EXT-X-ENDLIST";

  public LineEnd(String line) {
    super(LINE, line);
  }
}
