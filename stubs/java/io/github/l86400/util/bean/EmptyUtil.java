package io.github.l86400.util.bean;

import cn.hutool.core.util.ObjectUtil;

/**
 * Stand-in for the maker's own util library, which can't be had here: only the call the project
 * makes, handed on to hutool.
 */
public class EmptyUtil {

  /**
   * True for null, empty text, an empty collection, map or array; false for any other object.
   */
  public static boolean isEmpty(Object obj) {
    return ObjectUtil.isEmpty(obj);
  }
}
