/*
 * Contract for a downloader of one stream file type and its acceptance check.
 */
package io.github.l86400.vedio.download;

import io.github.l86400.vedio.HlsFile;

public interface Downloader<T extends HlsFile> {

    void download(T hlsFile, String baseFile, String targetFile, StreamProgress progress);

    /**
     * 是否支持此类型
     */
    boolean support(T hlsFile);
}
