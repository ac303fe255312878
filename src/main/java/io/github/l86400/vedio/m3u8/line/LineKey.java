/*
 * Parses and rebuilds an #EXT-X-KEY line. doParse copies the method, URI and IV groups of
 * LINE_PATTERN into fields, and fixLine writes the line back from those fields, so a caller can
 * change a field and then call fixLine to update the text.
 */
package io.github.l86400.vedio.m3u8.line;

import io.github.l86400.vedio.m3u8.line.base.LinePattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 加密信息行
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class LineKey extends LinePattern {

  /**
   * e.g. "#EXT-X-KEY:METHOD=AES-128,URI="key.key",IV=0x00...0f"; URI and IV may be absent.
   */
  static final Pattern LINE_PATTERN = Pattern.compile(
      "^#EXT-X-KEY:METHOD=(?<method>[^,]+)(,URI=\"(?<uri>[^\"]*)\")?(,IV=(?<iv>[^,]+))?");
  private String method;
  private String uri;
  private String iv;

  /**
   * Rebuilds the line; a null URI or IV is left out.
   */
  @Override
  public LineKey fixLine() {
    setLine("#EXT-X-KEY:METHOD=" + method
        + (uri == null ? "" : ",URI=\"" + uri + "\"")
        + (iv == null ? "" : ",IV=" + iv));
    return this;
  }

  public LineKey(String line) {
    super(line);
  }

  @Override
  public Pattern linePattern() {
    return LINE_PATTERN;
  }

  @Override
  public boolean doParse(Matcher m) {
    this.method = m.group("method");
    // Null when the URI part is absent; fixLine then leaves it out.
    this.uri = m.group("uri");
    this.iv = m.group("iv");
    // Every match carries a method, so the parse always succeeds once the pattern matches.
    return true;
  }
}
