/*
 * Recognises the header tag, matching only a line that, once trimmed, equals it exactly.
 */
package io.github.l86400.vedio.m3u8.line;

import io.github.l86400.vedio.m3u8.line.base.LineNoParam;

/**
 * 开始行
 *
 */
public class LineStart extends LineNoParam {

  public static final String LINE = "#EXTM3U";

  public LineStart(String line) {
    super(LINE, line);
  }
}
