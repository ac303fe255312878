package io.github.l86400.vedio.m3u8.line;

import io.github.l86400.vedio.m3u8.line.base.LinePattern;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 内容行
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class LineExtInf extends LinePattern {

  /**
   * Matches a tag and its URI line joined by one newline, e.g. "#EXTINF:10.0,Intro\nseg1.ts"
   * gives duration 10.0, title "Intro" (empty when absent) and ts "seg1.ts"; the URI must end in
   * "ts".
   */
  static final Pattern LINE_PATTERN =
      Pattern.compile("^#EXTINF:(?<duration>\\d*\\.?(\\d*)?),(?<title>.*)\n(?<ts>.*ts)");
  private BigDecimal duration;
  private String title;
  private String tsUrl;

  /**
   * Rebuilds the two-line form; toPlainString keeps the duration out of exponent notation.
   */
  @Override
  public LineExtInf fixLine() {
    setLine("#EXTINF:" + duration.toPlainString() + "," + title + "\n" + tsUrl);
    return this;
  }

  public LineExtInf(String line) {
    super(line);
  }

  @Override
  public Pattern linePattern() {
    return LINE_PATTERN;
  }

  /**
   * Called only after a successful find, so all named groups are set.
   */
  @Override
  public boolean doParse(Matcher m) {
    this.duration = new BigDecimal(m.group("duration"));
    this.title = m.group("title");
    this.tsUrl = m.group("ts");
    return true;
  }
}
