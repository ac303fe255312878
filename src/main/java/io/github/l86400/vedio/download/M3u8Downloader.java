/*
 * Downloads an HLS playlist synchronously into local files. It saves the raw playlist as the
 * target file, then fetches each segment in order, with up to three tries, into a folder named
 * after the target's base name, decrypting with the key line's crypto when there is one. Each
 * saved segment's line is pointed at its local path, the key line is set to NONE, and the
 * rewritten playlist is written beside that folder as <name>_.m3u8, with optional progress
 * callbacks around it all.
 */
package io.github.l86400.vedio.download;

import cn.hutool.core.io.FileUtil;
import cn.hutool.crypto.symmetric.SymmetricCrypto;
import cn.hutool.http.HttpUtil;

import io.github.l86400.util.bean.EmptyUtil;
import io.github.l86400.vedio.HlsFile;
import io.github.l86400.vedio.m3u8.M3u8File;
import io.github.l86400.vedio.m3u8.line.LineExtInf;
import io.github.l86400.vedio.m3u8.line.LineKey;
import io.github.l86400.vedio.util.DownloadHelper;
import io.github.l86400.vedio.util.LineUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * <p>
 * 下载m3u8
 * </p>
 */
@Slf4j
public class M3u8Downloader implements Downloader<M3u8File> {

    /**
     * With no arguments it uses the default playlist and saves into D:\temp as test.m3u8, with no
     * progress.
     */
    public static void main(String[] args) {
        // 参数: 播放列表地址 保存的文件夹
        M3u8File m3u8File = new M3u8File(args.length > 0 ? args[0] : HlsFile.DEFAULT_URL);

        new M3u8Downloader().download(m3u8File, args.length > 1 ? args[1] : "D:\\temp", "test.m3u8", null);
    }

    @Override
    public void download(M3u8File hlsFile, String baseFile, String targetFile, StreamProgress progress) {

        M3u8File m3u8File = hlsFile.indexUrl();

        // 创建文件
        String fullName = FileUtil.normalize(baseFile + File.separator + targetFile);

        // 原文件
        FileUtil.writeString(m3u8File.getFileContent(), new File(fullName), Charset.forName("utf-8"));
        // 创建文件夹
        DownloadHelper.mkdirParent(fullName);

        List<LineExtInf> extInfList = m3u8File.getExtInfList();

        // Without segment lines only the raw playlist is saved; no progress is reported and no
        // rewritten playlist is made.
        if (EmptyUtil.isEmpty(extInfList)) {
            log.warn("无extInfList:{}", m3u8File.getUrl().build());
            return;
        }

        File file = new File(fullName);
        String baseName = file.getName();
        // Only the part before the first dot names the folder, so "my.video.m3u8" under D:\temp
        // gives folder D:\temp\my and playlist D:\temp\my_.m3u8.
        String[] split = baseName.split("\\.");
        String name = split[0];
        // 扩展名
        String extension = "";
        if (split.length > 1) {
            extension = split[1];
        }


        LineKey key = m3u8File.getKey();
        SymmetricCrypto crypto = crypto(key);

        // ts文件存放的文件夹
        String tsFileParentPath = file.getParentFile().getAbsolutePath() + File.separator + name;

        if (progress != null) {
            progress.start();
        }
        for (int i = 0; i < extInfList.size(); i++) {
            // 重试
            for (int j = 0; j < 3; j++) {
                try {
                    String targetFileName = FileUtil.normalize(tsFileParentPath + File.separator + i + ".ts");
                    // 无 IV 时按分片的媒体序号解密
                    if (!EmptyUtil.isEmpty(crypto) && EmptyUtil.isEmpty(key.getIv())) {
                        // The one crypto is reset for each segment and each retry, which works
                        // because segments run one at a time.
                        crypto.setIv(LineUtil.sequenceIv(m3u8File.getMediaSequence(), i));
                    }
                    // A throw here skips the rewrite below, so a segment that fails all three
                    // tries keeps its remote address.
                    downloadTs(extInfList.get(i).getTsUrl(), targetFileName, crypto);

                    // 路径转换
                    String tsNewPath = FileUtil.subPath(baseFile, targetFileName);

                    // The line now holds the segment's path relative to baseFile, with a leading
                    // separator.
                    extInfList.get(i).setTsUrl(File.separator + tsNewPath);
                    extInfList.get(i).fixLine();
                    break;
                } catch (Exception e) {
                    log.error("", e);
                    if (j == 2 && progress != null) {
                        progress.error(e.getMessage());
                    }
                }
            }
            if (progress != null) {
                // Reported after each segment whether it succeeded or not, so ten segments give
                // (1,10) through (10,10).
                progress.progress(i + 1, extInfList.size());
            }
        }
        // Saved segments are already decrypted, so the local playlist must not ask a player to
        // decrypt them again.
        if (!EmptyUtil.isEmpty(key)) {
            key.setUri(null);
            key.setMethod("NONE");
            key.setIv(null);
            key.fixLine();
        }
        String newIndexFilePath = FileUtil.normalize(tsFileParentPath + "_.m3u8");
        FileUtil.writeString(m3u8File.fixContent().getFileContent(), newIndexFilePath, Charset.forName("utf-8"));
        if (progress != null) {
            progress.finish();
        }
    }


    /**
     * 构建解密器
     */
    public SymmetricCrypto crypto(LineKey key) {
        // Any non-empty key line is fetched, whatever its method.
        if (!EmptyUtil.isEmpty(key)) {
            // 密钥请求路径
            byte[] value = DownloadHelper.getBytes(key.getUri(), 3);
            return LineUtil.fromLineKey(key, value);
        }
        return null;
    }


    public void downloadTs(String url, String targetFile, SymmetricCrypto crypto) {
        try {
            // 创建文件
            if (!DownloadHelper.createNewFile(targetFile, true)) {
                log.warn("无法创建文件");
                // Thrown so the caller retries and keeps the remote line.
                throw new IllegalStateException("无法创建文件:" + targetFile);
            }
            // 下载内容
            byte[] bytes = HttpUtil.downloadBytes(url);
            // The whole segment is held in memory and decrypted in one call.
            byte[] decrypt = EmptyUtil.isEmpty(crypto) ? bytes : crypto.decrypt(bytes);
            FileUtil.writeBytes(decrypt, targetFile);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    public boolean support(M3u8File hlsFile) {
        if (EmptyUtil.isEmpty(hlsFile)) {
            return false;
        }
        // The parameter is already an M3u8File, so every input that passes the emptiness check
        // returns true.
        if (hlsFile instanceof M3u8File) {
            return true;
        }
        return false;
    }
}
