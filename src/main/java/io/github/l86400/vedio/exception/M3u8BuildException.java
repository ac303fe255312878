/*
 * Unchecked-style business error raised while building an M3U8 playlist, always carrying the fixed
 * code "11000001".
 */
package io.github.l86400.vedio.exception;

import io.github.l86400.core.exception.BusinessException;

public class M3u8BuildException extends BusinessException {

    public M3u8BuildException(String message) {
        super("11000001", message);
    }
}
