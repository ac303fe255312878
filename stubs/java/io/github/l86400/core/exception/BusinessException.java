package io.github.l86400.core.exception;

import lombok.Getter;

/**
 * Stand-in for the maker's own core library, which can't be had here: an unchecked exception that
 * carries a business error code beside its message.
 */
@Getter
public class BusinessException extends RuntimeException {

  private final String code;

  public BusinessException(String code, String message) {
    super(message);
    this.code = code;
  }
}
