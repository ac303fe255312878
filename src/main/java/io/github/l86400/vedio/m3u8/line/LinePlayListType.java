/*
 * Reads the #EXT-X-PLAYLIST-TYPE line and keeps its value as text, leaving the line unchanged.
 */
package io.github.l86400.vedio.m3u8.line;

import io.github.l86400.vedio.m3u8.line.base.LinePattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 类型行
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class LinePlayListType extends LinePattern {

  /**
   * e.g. "#EXT-X-PLAYLIST-TYPE:VOD"
   */
  static final Pattern LINE_PATTERN = Pattern.compile("^#EXT-X-PLAYLIST-TYPE:(?<playListType>\\w+)$");
  /**
   * Any run of word characters is accepted, such as VOD; the value is not checked against a fixed
   * list of types.
   */
  private String playListType;

  /**
   * Nothing changes the value, so the line stands as read.
   */
  @Override
  public LinePlayListType fixLine() {
    return this;
  }

  public LinePlayListType(String line) {
    super(line);
  }

  @Override
  public Pattern linePattern() {
    return LINE_PATTERN;
  }

  @Override
  public boolean doParse(Matcher m) {
    // A value with a hyphen or a trailing space fails the anchored pattern and never reaches here.
    this.playListType = m.group("playListType");
    return true;
  }
}
