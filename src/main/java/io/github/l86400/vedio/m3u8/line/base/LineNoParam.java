/*
 * Matches a line against one fixed string by exact equality, so parsing only repeats the check and
 * there is nothing to rebuild.
 */
package io.github.l86400.vedio.m3u8.line.base;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 无序列数字的行.格式化为常数字符串
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class LineNoParam extends LineObj {

  /**
   * 常量
   */
  private String fixedStr;

  public LineNoParam(String fixedStr, String line) {
    super(line);
    this.fixedStr = fixedStr;
  }

  @Override
  public boolean match() {
    // Case-sensitive and whole-line, so a tag with any suffix does not match.
    return fixedStr.equals(getLine());
  }

  @Override
  public boolean parse() {
    return match();
  }

  @Override
  public LineNoParam fixLine() {
    return this;
  }
}
