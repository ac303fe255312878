/*
 * Base for one playlist line: it stores the text and, on construction, trims trailing carriage
 * returns, newlines, tabs and form feeds, leaving matching, parsing and rebuilding to subclasses.
 */
package io.github.l86400.vedio.m3u8.line.base;

import cn.hutool.core.collection.CollectionUtil;

import io.github.l86400.util.bean.EmptyUtil;

import java.util.Set;

import lombok.Data;

/**
 * 定位后的行抽象 父类
 *
 */
@Data
public abstract class LineObj {

  /**
   * 当前行内容
   */
  private String line;

  /**
   * 需要排除的特殊字符集合
   */
  private static final Set<Character> SPECIAL_CHARS = CollectionUtil.newHashSet(
      new Character[]{'\r', '\n', '\t', '\f'}
  );

  public LineObj(String line) {
    this.line = line;
    // 清理行尾部的空白符
    cleanLine();
  }

  /**
   * 匹配 返回 true 否则 false
   */
  public abstract boolean match();

  /**
   * 解析 成功返回 true 否则 false
   */
  public abstract boolean parse();

  public abstract LineObj fixLine();

  // 处理行尾的特殊字符
  public String cleanLine() {
    if (EmptyUtil.isEmpty(line)) {
      return null;
    }
    // Removes one character per pass, so "#EXTM3U\r\n" loses '\n' then '\r'; leading and inner
    // characters stay, so a joined two-line entry keeps its inner newline.
    while (!line.isEmpty() && SPECIAL_CHARS.contains(line.charAt(line.length() - 1))) {
      line = line.substring(0, line.length() - 1);
    }
    return line;
  }

  /**
   * Unlike the constructor, this stores the text untrimmed.
   */
  public LineObj setLine(String line) {
    this.line = line;
    return this;
  }
}
