/*
 * Reads the #EXT-X-TARGETDURATION line, the longest segment time in whole seconds, and keeps the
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
 * TS最大时长行
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class LineTargetDuration extends LinePattern {

  /**
   * e.g. "#EXT-X-TARGETDURATION:10"
   */
  static final Pattern LINE_PATTERN = Pattern.compile("^#EXT-X-TARGETDURATION:(?<targetDuration>\\d+)$");
  /**
   * Only digits match, so a decimal such as 10.5 fails the pattern; the sample gives 10.
   */
  private Integer targetDuration;

  /**
   * Nothing changes the value, so the line stands as read.
   */
  @Override
  public LineTargetDuration fixLine() {
    return this;
  }

  public LineTargetDuration(String line) {
    super(line);
  }

  @Override
  public Pattern linePattern() {
    return LINE_PATTERN;
  }

  @Override
  public boolean doParse(Matcher m) {
    // Digits beyond the range of an int still match but make Integer.valueOf throw
    // NumberFormatException.
    this.targetDuration = Integer.valueOf(m.group("targetDuration"));
    return true;
  }
}
