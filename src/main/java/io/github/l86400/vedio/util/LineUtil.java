package io.github.l86400.vedio.util;

import cn.hutool.core.util.HexUtil;
import cn.hutool.crypto.symmetric.AES;
import cn.hutool.crypto.symmetric.SymmetricCrypto;

import io.github.l86400.util.bean.EmptyUtil;
import io.github.l86400.vedio.m3u8.line.LineEnd;
import io.github.l86400.vedio.m3u8.line.LineExtInf;
import io.github.l86400.vedio.m3u8.line.LineKey;
import io.github.l86400.vedio.m3u8.line.LineMediaSequence;
import io.github.l86400.vedio.m3u8.line.LinePlayListType;
import io.github.l86400.vedio.m3u8.line.LineStart;
import io.github.l86400.vedio.m3u8.line.LineTargetDuration;
import io.github.l86400.vedio.m3u8.line.LineVersion;
import io.github.l86400.vedio.m3u8.line.base.LineObj;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LineUtil {

  private static final Logger log = LoggerFactory.getLogger(LineUtil.class);

  /**
   * Returns the first type whose match succeeds, or null when none does.
   */
  public static LineObj match(String line) {
    LineObj lineObj;
    // 注意匹配的顺序
    if ((lineObj = new LineExtInf(line)).match()) {
      return lineObj;
    }
    if ((lineObj = new LineStart(line)).match()) {
      return lineObj;
    }
    if ((lineObj = new LineEnd(line)).match()) {
      return lineObj;
    }

    if ((lineObj = new LineExtInf(line)).match()) {
      return lineObj;
    }

    if ((lineObj = new LineKey(line)).match()) {
      return lineObj;
    }

    if ((lineObj = new LineMediaSequence(line)).match()) {
      return lineObj;
    }

    if ((lineObj = new LinePlayListType(line)).match()) {
      return lineObj;
    }

    if ((lineObj = new LineTargetDuration(line)).match()) {
      return lineObj;
    }
    if ((lineObj = new LineVersion(line)).match()) {
      return lineObj;
    }

    return null;
  }

  /**
   * Only the exact method string "AES-128" is handled; anything else returns null.
   */
  public static SymmetricCrypto fromLineKey(LineKey lineKey, byte[] key) {
    if (EmptyUtil.isEmpty(lineKey) || !"AES-128".equals(lineKey.getMethod())) {
      return null;
    }
    byte[] ivByte;
    if (EmptyUtil.isEmpty(lineKey.getIv())) {
      // Without an IV each segment uses its media sequence number; callers set it with sequenceIv.
      ivByte = new byte[16];
    } else {
      // A "0x" or "0X" prefix is read as hex, so 32 hex digits give a 16-byte IV.
      if (lineKey.getIv().toLowerCase().startsWith("0x")) {
        // 去掉 0x 前缀后按十六进制解析
        ivByte = HexUtil.decodeHex(lineKey.getIv().substring(2));
      } else {
        // The raw string must be 16 UTF-8 bytes to fit the AES block size.
        ivByte = lineKey.getIv().getBytes(StandardCharsets.UTF_8);
      }
    }
    // The key bytes as fetched become the AES key, so they must be 16, 24 or 32 bytes long.
    return new AES("CBC",
        "PKCS7Padding",
        key,
        ivByte);
  }

  /**
   * 无 IV 时的分片 IV: 媒体序号加分片下标, 大端写入 16 字节
   */
  public static byte[] sequenceIv(LineMediaSequence mediaSequence, int index) {
    long sequence = EmptyUtil.isEmpty(mediaSequence) ? 0 : mediaSequence.getMediaSequence();
    return ByteBuffer.allocate(16).putLong(8, sequence + index).array();
  }
}
