/*
 * Matches a line with a subclass-supplied regex via find, keeping the matcher so parse can pass
 * its groups to doParse without matching again.
 */
package io.github.l86400.vedio.m3u8.line.base;

import io.github.l86400.util.bean.EmptyUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class LinePattern extends LineObj {

  private Matcher matcher;

  public LinePattern(String line) {
    super(line);
  }

  /**
   * 正则表达式
   */
  public abstract Pattern linePattern();

  /**
   * 解析 后续操作
   */
  public abstract boolean doParse(Matcher m);

  @Override
  public boolean parse() {
    // If no matcher is stored yet, match runs first and doParse is reached only when the pattern
    // is found.
    if (!EmptyUtil.isEmpty(matcher) || this.match()) {
      return doParse(matcher);
    }
    return false;
  }

  @Override
  public boolean match() {
    if (EmptyUtil.isEmpty(getLine())) {
      return false;
    }
    matcher = linePattern().matcher(getLine());
    return matcher.find();
  }
}
