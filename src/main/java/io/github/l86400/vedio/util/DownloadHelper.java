/*
 * Fetches URLs with Hutool's HTTP client as text or bytes, giving null for an empty URL or a
 * non-success status, resolves relative paths against a host, and prepares target files by
 * creating parent directories before creating or replacing the file. Redirects are followed only
 * when a count above zero is passed.
 */
package io.github.l86400.vedio.util;

import cn.hutool.core.util.URLUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;

import io.github.l86400.util.bean.EmptyUtil;

import java.io.File;

import lombok.SneakyThrows;

public class DownloadHelper {

  private static final String HTTP = "http";

  public static String get(String url) {
    // 默认下载不重定向
    return get(url, 0);
  }

  /**
   * 拼串 把host和url合成为完整url
   */
  public static String buildUrl(String host, String url) {
    if (EmptyUtil.isEmpty(host)) {
      return url;
    }
    // Any URL starting with "http" in any case, https included, is treated as absolute and
    // returned unchanged.
    if (url.toLowerCase().startsWith(HTTP)) {
      return url;
    }
    return URLUtil.completeUrl(host, url);
  }

  /**
   * 访问链接获取内容
   * @param url 链接
   * @param maxRedirectCount 最大重定向数量
   * @return 内容
   */
  public static String get(String url, int maxRedirectCount) {
    if (EmptyUtil.isEmpty(url)) {
      return null;
    }
    HttpRequest get = HttpUtil.createGet(url);
    // With zero, a redirect response is not followed, so it is not OK and the method returns null.
    get.setMaxRedirectCount(maxRedirectCount);
    // 执行请求
    HttpResponse response = get.execute();
    if (response.isOk()) {
      return response.body();
    }
    return null;
  }

  /**
   * 访问链接获取原始字节, 如二进制的密钥
   * @param url 链接
   * @param maxRedirectCount 最大重定向数量
   * @return 内容, 失败时为 null
   */
  public static byte[] getBytes(String url, int maxRedirectCount) {
    if (EmptyUtil.isEmpty(url)) {
      return null;
    }
    HttpResponse response = HttpUtil.createGet(url).setMaxRedirectCount(maxRedirectCount).execute();
    return response.isOk() ? response.bodyBytes() : null;
  }

  /**
   * 文件夹是否存在
   * 不存在 创建
   */
  public static boolean mkdirParent(String targetFile) {
    File file = new File(targetFile);
    // A bare file name has no parent, so nothing needs creating.
    if (file.getParentFile() == null) {
      return true;
    }
    if (file.getParentFile().exists() && file.getParentFile().isDirectory()) {
      return true;
    }
    // mkdirs returns false when the directories cannot be made, including when a plain file
    // occupies the parent path.
    return file.getParentFile().mkdirs();
  }

  /**
   * 创建文件
   * @param targetFile 目标文件路径
   * @param force 存在时是否覆盖
   * @return true创建成功
   */
  @SneakyThrows
  public static boolean createNewFile(String targetFile, boolean force) {
    if (!mkdirParent(targetFile)) {
      return false;
    }
    File file = new File(targetFile);
    // An existing file counts as success without force; with force it is deleted and recreated
    // empty.
    if (file.exists()) {
      // 文件存在
      if (force) {
        // 强制覆盖
        if (!file.delete()) {
          return false;
        }
        return file.createNewFile();
      } else {
        return true;
      }
    }
    return file.createNewFile();
  }
}
