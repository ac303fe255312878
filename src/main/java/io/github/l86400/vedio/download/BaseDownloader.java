/*
 * Queues every segment of a playlist on a DownloadPool instead of downloading it inline, so
 * downloader returns once the tasks are queued and the pool's threads write the files. It resolves
 * segment addresses, fetches the key only when the key line uses AES-128, and gives each queued
 * segment a target path under destDirFile plus the crypto it is decrypted with.
 */
package io.github.l86400.vedio.download;

import cn.hutool.core.util.IdUtil;
import cn.hutool.crypto.symmetric.SymmetricCrypto;

import io.github.l86400.util.bean.EmptyUtil;
import io.github.l86400.vedio.m3u8.M3u8File;
import io.github.l86400.vedio.m3u8.line.LineExtInf;
import io.github.l86400.vedio.util.DownloadHelper;
import io.github.l86400.vedio.util.LineUtil;

import java.io.File;
import java.security.Security;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * <p>
 * 基础的下载器
 * </p>
 */
@Data
@Accessors(chain = true)
@Slf4j
public class BaseDownloader {

    private static final String AES_METHOD = "AES-128";

    static {
        // Registered once when the class loads, before downloader builds any crypto.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Root folder for segment files, joined into every target path as text, so set it through the
     * chained setter before calling downloader.
     */
    private String destDirFile;

    public void downloader(M3u8File index, DownloadPool downloadPool) {
        SymmetricCrypto crypto = null;
        byte[] key = null;
        // 地址按播放列表的位置补全
        index.indexUrl();
        // For no key or any other method, crypto stays null and segments are queued without
        // decryption.
        if (!EmptyUtil.isEmpty(index.getKey())) {
            if (AES_METHOD.equals(index.getKey().getMethod())) {
                // 密钥请求路径
                key = DownloadHelper.getBytes(index.getKey().getUri(), 2);
                // 构建加密器
                crypto = LineUtil.fromLineKey(index.getKey(), key);
            }
        }

        List<LineExtInf> lineExtInfList = index.getExtInfList();

        // A fresh folder per call, so with destDirFile "/out" segment 3 lands at
        // "/out/<uuid>/3.ts" and repeated runs never share files.
        String uuid = IdUtil.simpleUUID();


        for (int i = 0; i < lineExtInfList.size(); i++) {
            LineExtInf lineExtInf = lineExtInfList.get(i);
            String filePath = uuid + File.separator + i + ".ts";
            String url = lineExtInf.getTsUrl();
            // When the key line carries its own IV, this one shared crypto is handed to every
            // segment.
            SymmetricCrypto segmentCrypto = crypto;
            if (!EmptyUtil.isEmpty(crypto) && EmptyUtil.isEmpty(index.getKey().getIv())) {
                // 池中分片并发解密, 每个分片用自己的解密器和媒体序号 IV
                segmentCrypto = LineUtil.fromLineKey(index.getKey(), key).setIv(LineUtil.sequenceIv(index.getMediaSequence(), i));
            }
            try {
                downloadPool.push(url, destDirFile + File.separator + filePath, segmentCrypto);
            } catch (Exception e) {
                // A failed push is only logged and the loop moves on, so that segment is not
                // queued.
                log.error("", e);
            }
        }

    }
}
