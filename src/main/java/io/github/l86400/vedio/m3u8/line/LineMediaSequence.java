/*
 * Reads the #EXT-X-MEDIA-SEQUENCE line into a Long, the number of the first segment, and keeps the
 * line unchanged.
 */
package io.github.l86400.vedio.m3u8.line;

import io.github.l86400.vedio.m3u8.line.base.LinePattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 序号行
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class LineMediaSequence extends LinePattern {

  /**
   * e.g. "#EXT-X-MEDIA-SEQUENCE:0"
   */
  static final Pattern LINE_PATTERN = Pattern.compile("^#EXT-X-MEDIA-SEQUENCE:(?<mediaSequence>\\d+)$");
  /**
   * The pattern admits only decimal digits, so the value is never negative; the tests read 0 from
   * the sample and 7 from the sequence site.
   */
  private Long mediaSequence;

  /**
   * Nothing changes the value, so the line stands as read.
   */
  @Override
  public LineMediaSequence fixLine() {
    return this;
  }

  public LineMediaSequence(String line) {
    super(line);
  }

  @Override
  public Pattern linePattern() {
    return LINE_PATTERN;
  }

  @Override
  public boolean doParse(Matcher m) {
    // More digits than a long can hold still match but make Long.valueOf throw
    // NumberFormatException.
    this.mediaSequence = Long.valueOf(m.group("mediaSequence"));
    return true;
  }
}
