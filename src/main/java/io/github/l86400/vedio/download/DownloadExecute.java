/*
 * Downloads one address into one file, decrypting on the way when a cipher is set, and reports the
 * outcome through up to three optional callbacks. run fetches the whole body, recreates the
 * destination file and writes the body through CryptoFileOutputStream in a single write, then
 * calls the success callback. Any exception is kept in throwable, raises repeatCount and goes to
 * the error callback. The finish callback runs in the finally block after both paths, and every
 * callback receives this task, so it can read the address, the count and the cause.
 */
package io.github.l86400.vedio.download;

import cn.hutool.crypto.symmetric.SymmetricCrypto;
import cn.hutool.http.HttpUtil;

import io.github.l86400.util.bean.EmptyUtil;
import io.github.l86400.vedio.util.DownloadHelper;

import java.io.File;
import java.io.IOException;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

/**
 * <p>
 * 单个文件的下载任务
 * </p>
 */
@Slf4j
@Data
public class DownloadExecute implements Runnable {

    private String id;
    private String url;
    /**
     * Full path of the output file itself, not a folder: run creates it and opens it directly.
     */
    private String destDirFile;
    /**
     * Each callback may be null; run checks with EmptyUtil before calling.
     */
    private FinishCallback finishCallback;
    private SuccessCallback successCallback;
    private ErrorCallback errorCallback;
    /**
     * 已失败的次数
     */
    private int repeatCount;
    /**
     * null 时原样保存
     */
    private SymmetricCrypto crypto;

    /**
     * 失败原因, 成功时为 null
     */
    private Throwable throwable;

    public DownloadExecute(String id, String url, String destDirFile, FinishCallback finishCallback,
                           SuccessCallback successCallback, ErrorCallback errorCallback, int repeatCount, SymmetricCrypto crypto) {
        this.id = id;
        this.url = url;
        this.destDirFile = destDirFile;
        this.finishCallback = finishCallback;
        this.successCallback = successCallback;
        this.errorCallback = errorCallback;
        this.repeatCount = repeatCount;
        this.crypto = crypto;
    }

    @Override
    public void run() {
        try {
            // 下载内容
            byte[] bytes = HttpUtil.downloadBytes(url);
            // The stream appends and decrypts each write as one message, so start from an empty
            // file and write the whole body at once.
            if (!DownloadHelper.createNewFile(destDirFile, true)) {
                // Thrown into the catch below, so a file that can't be created counts as a failed
                // attempt, just like a failed download.
                throw new IOException("无法创建文件:" + destDirFile);
            }
            // Closing sits inside the outer try, so a failure while flushing or closing is also
            // reported as an error.
            try (CryptoFileOutputStream out = new CryptoFileOutputStream(new File(destDirFile), crypto)) {
                out.write(bytes);
            }
            // An exception from the success callback is caught below, so the error callback then
            // runs for the same task.
            if (!EmptyUtil.isEmpty(successCallback)) {
                successCallback.call(this);
            }
        } catch (Exception e) {
            this.throwable = e;
            // The pool resubmits with this count and stops once it reaches its own repeatCount.
            this.repeatCount++;
            if (!EmptyUtil.isEmpty(errorCallback)) {
                errorCallback.call(this);
            }
        } finally {
            if (!EmptyUtil.isEmpty(finishCallback)) {
                finishCallback.call(this);
            }
        }
    }

    /**
     * All three callbacks share this shape; the task passed in carries the outcome in throwable
     * and repeatCount.
     */
    public interface FinishCallback {
        void call(DownloadExecute result);
    }

    public interface SuccessCallback {
        void call(DownloadExecute result);
    }

    public interface ErrorCallback {
        void call(DownloadExecute result);
    }
}
