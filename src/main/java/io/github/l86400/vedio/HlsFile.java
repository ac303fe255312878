/*
 * Abstract root type for the stream files that downloaders accept, with a default playlist
 * address.
 */
package io.github.l86400.vedio;

public abstract class HlsFile {
    public static final String DEFAULT_URL = "https://vip5.ddyunbo.com/20211023/gPLcHayj/600kb/hls/index.m3u8";
}
