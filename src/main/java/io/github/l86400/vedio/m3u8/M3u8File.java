/*
 * Builds a structured M3U8 playlist from a URL, raw text or already-parsed line objects. Raw text
 * is cut into pieces at each '#' and each piece is matched and parsed into a LineObj. The list is
 * then sorted into typed fields, with segment durations summed into duration. indexUrl then
 * rewrites segment and key URIs to absolute URLs against the playlist URL. fixContent rebuilds
 * fileContent from the line objects.
 */
package io.github.l86400.vedio.m3u8;

import cn.hutool.core.net.url.UrlBuilder;

import io.github.l86400.util.bean.EmptyUtil;
import io.github.l86400.vedio.HlsFile;
import io.github.l86400.vedio.exception.M3u8BuildException;
import io.github.l86400.vedio.m3u8.line.LineEnd;
import io.github.l86400.vedio.m3u8.line.LineExtInf;
import io.github.l86400.vedio.m3u8.line.LineKey;
import io.github.l86400.vedio.m3u8.line.LineMediaSequence;
import io.github.l86400.vedio.m3u8.line.LinePlayListType;
import io.github.l86400.vedio.m3u8.line.LineStart;
import io.github.l86400.vedio.m3u8.line.LineTargetDuration;
import io.github.l86400.vedio.m3u8.line.LineVersion;
import io.github.l86400.vedio.m3u8.line.base.LineObj;
import io.github.l86400.vedio.util.DownloadHelper;
import io.github.l86400.vedio.util.LineUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@ToString(callSuper = true)
@Accessors(chain = true)
public class M3u8File extends HlsFile {

    private static final Logger log = LoggerFactory.getLogger(M3u8File.class);


    /**
     * Holds the validated playlist URL; buildUrl resolves relative URIs against it.
     */
    private UrlBuilder url;

    /**
     * Holds the raw text when parsed from a string, and otherwise is null until fixContent runs.
     */
    private String fileContent;

    /**
     * 结构化文件内容开始
     */
    private LineStart start;

    /**
     * 结构化文件内容版本
     */
    private LineVersion version;

    /**
     * 结构化文件内容TS时长
     */
    private LineTargetDuration lineTargetDuration;

    /**
     * 结构化文件内容类型
     */
    private LinePlayListType playListType;

    /**
     * 结构化文件内容序号
     */
    private LineMediaSequence mediaSequence;

    /**
     * 结构化文件内容主体内容，即ts文件列表
     */
    private List<LineExtInf> extInfList;

    /**
     * 加密信息，ts文件的key
     */
    private LineKey key;

    /**
     * 结构化文件内容结束
     */
    private LineEnd end;

    /**
     * ts的时间总和，秒为单位
     */
    private BigDecimal duration = BigDecimal.ZERO;


    private final static String SCHEME_HTTP_PRE = "http";
    private final static String SCHEME_HTTPS_PRE = "https";
    /**
     * Holds the ordered line objects that construct(List) accepted; fixContent iterates it.
     */
    List<LineObj> lineObjs;


    public M3u8File(String url) {
        this(url, true);
    }


    /**
     * When parse is false only the URL is checked and lineObjs stays null, so fixContent cannot be
     * used on that instance.
     */
    public M3u8File(String url, boolean parse) {
        constructUrl(url);

        if (parse) {
            // Throws when the download yields empty content, so no instance exists without parsed
            // lines.
            String m3u8Content = DownloadHelper.get(url, 5);
            if (EmptyUtil.isEmpty(m3u8Content)) {
                throw new M3u8BuildException("url get error:" + url);
            }
            construct(construct(m3u8Content));
        }

    }

    /**
     * Here fileContent stays null until fixContent is called.
     */
    public M3u8File(String url, List<LineObj> lineObjs) {
        constructUrl(url);
        construct(lineObjs);
    }

    public M3u8File(String url, String m3u8Content) {
        constructUrl(url);
        construct(construct(m3u8Content));
    }


    public M3u8File fixContent() {
        StringBuilder sb = new StringBuilder();
        for (LineObj lineObj : lineObjs) {
            sb.append(lineObj.getLine()).append("\n");
        }
        // The list is never empty after construct(List), so this only drops the final newline.
        sb.setLength(sb.length() - 1);


        return setFileContent(sb.toString());

    }

    private void constructUrl(String url) {
        UrlBuilder urlBuilder = UrlBuilder.of(url);
        // isHttp matches any scheme that begins with "http" once lowercased, so "https" passes
        // through it as well.
        if (!isHttp(url)&&!isHttps(url)) {

            throw new M3u8BuildException("url不支持的scheme:" + url);
        }
        this.url = urlBuilder;
    }

    /**
     * Each piece runs from one '#' up to the next one, so a tag and the URI line after it stay
     * together: "#A\n#B\nx.ts" gives "#A\n" and "#B\nx.ts".
     */
    private List<LineObj> construct(String m3u8Content) {
        List<LineObj> lineObjs = new ArrayList<>();
        int start = 0, end;
        while (true) {
            // The search starts one past start so the '#' that opens the current piece is skipped.
            end = m3u8Content.indexOf("#", start + 1);
            // After the last piece start becomes -1, and the loop stops here before taking another
            // substring.
            if (start == -1) {
                break;
            }
            String line = end == -1 ? m3u8Content.substring(start) : m3u8Content.substring(start, end);
            LineObj lineObj = LineUtil.match(line);
            // Any piece that no line type matches, or whose parse fails, aborts the whole build.
            if (EmptyUtil.isEmpty(lineObj) || !lineObj.parse()) {
                throw new M3u8BuildException("unknown line" + line);
            }
            lineObjs.add(lineObj);
            start = end;
        }
        fileContent = m3u8Content;
        return lineObjs;
    }


    private void construct(List<LineObj> lineObjs) {
        if (EmptyUtil.isEmpty(lineObjs)) {
            throw new M3u8BuildException("lineObjs is empty");
        }
        LineObj lineObj = lineObjs.get(0);
        // The first line must be the start marker, or the build fails.
        if (lineObj instanceof LineStart) {
            this.start = (LineStart) lineObj;
        } else {
            throw new M3u8BuildException("head is not start flag");

        }
        for (int i = 1; i < lineObjs.size(); i++) {
            lineObj = lineObjs.get(i);
            if (lineObj instanceof LineExtInf) {
                // The list is created only when the first segment appears, so it stays null for a
                // playlist with no segments.
                if (EmptyUtil.isEmpty(extInfList)) {
                    extInfList = new ArrayList<>(lineObjs.size());
                }
                extInfList.add((LineExtInf) lineObj);
                // Adds onto the existing total, which starts at zero because each constructor
                // calls this method once.
                duration = duration.add(((LineExtInf) lineObj).getDuration());
            } else if (lineObj instanceof LineVersion && EmptyUtil.isEmpty(version)) {
                version = (LineVersion) lineObj;
            } else if (lineObj instanceof LinePlayListType && EmptyUtil.isEmpty(playListType)) {
                playListType = (LinePlayListType) lineObj;
            } else if (lineObj instanceof LineMediaSequence && EmptyUtil.isEmpty(mediaSequence)) {
                mediaSequence = (LineMediaSequence) lineObj;
            } else if (lineObj instanceof LineKey && EmptyUtil.isEmpty(key)) {
                key = (LineKey) lineObj;
            } else if (lineObj instanceof LineEnd && EmptyUtil.isEmpty(end)) {
                end = (LineEnd) lineObj;
            } else if (lineObj instanceof LineTargetDuration && EmptyUtil.isEmpty(lineTargetDuration)) {
                lineTargetDuration = (LineTargetDuration) lineObj;
            } else {
                throw new M3u8BuildException("unknown line" + lineObj.toString());
            }

        }
        this.lineObjs = lineObjs;


    }


    public M3u8File indexUrl() {
        // Segment URLs are always resolved; the key URI only when there is a key.
        if (!EmptyUtil.isEmpty(key) && !EmptyUtil.isEmpty(key.getUri())) {
            key.setUri(buildUrl(key.getUri()));
        }
        if (!EmptyUtil.isEmpty(extInfList)) {
            for (LineExtInf lineExtInf : extInfList) {
                lineExtInf.setTsUrl(buildUrl(lineExtInf.getTsUrl()));

            }
        }

        return this;
    }

    /**
     * An absolute URI is kept as is; a path starting with "/" goes to DownloadHelper with the full
     * playlist URL. Any other path goes with the playlist URL up to its last '/'.
     */
    private String buildUrl(String uri) {
        if (isHttps(uri) || isHttp(uri)) {
            return uri;
        }
        if (uri.startsWith("/")) {
            return DownloadHelper.buildUrl(this.url.build(), uri);
        }
        return DownloadHelper.buildUrl(url.build().substring(0, url.build().lastIndexOf("/") + 1), uri);

    }


    private boolean isHttp(String url) {
        String scheme = UrlBuilder.of(url).getScheme();
        return scheme.toLowerCase().startsWith(SCHEME_HTTP_PRE);
    }

    private boolean isHttps(String url) {
        String scheme = UrlBuilder.of(url).getScheme();
        return scheme.toLowerCase().startsWith(SCHEME_HTTPS_PRE);
    }

}
