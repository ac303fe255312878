/*
 * Reads the #EXT-X-VERSION line into an Integer and keeps the line unchanged.
 */
package io.github.l86400.vedio.m3u8.line;

import io.github.l86400.vedio.m3u8.line.base.LinePattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 版本行
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class LineVersion extends LinePattern {

  /**
   * e.g. "#EXT-X-VERSION:3"
   */
  static final Pattern LINE_PATTERN = Pattern.compile("^#EXT-X-VERSION:(?<version>\\d+)$");
  /**
   * Only a plain digit run matches, such as 3 in the sample.
   */
  private Integer version;

  /**
   * Nothing changes the value, so the line stands as read.
   */
  @Override
  public LineVersion fixLine() {
    return this;
  }

  public LineVersion(String line) {
    super(line);
  }

  @Override
  public Pattern linePattern() {
    return LINE_PATTERN;
  }

  @Override
  public boolean doParse(Matcher m) {
    // Digits beyond the range of an int match but make Integer.valueOf throw
    // NumberFormatException.
    this.version = Integer.valueOf(m.group("version"));
    return true;
  }
}
