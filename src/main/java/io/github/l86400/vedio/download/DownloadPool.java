/*
 * Runs download tasks on a lazily built thread pool: push wraps each URL in a DownloadExecute
 * carrying the callbacks and crypto, and the error callback puts a failed task back under its id
 * until its retry count reaches repeatCount. Pool sizes are read only when start first builds the
 * executor, so config must come before the first push.
 */
package io.github.l86400.vedio.download;

import cn.hutool.core.util.IdUtil;
import cn.hutool.crypto.symmetric.SymmetricCrypto;

import io.github.l86400.util.bean.EmptyUtil;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

/**
 * <p>
 * 下载的工具类
 * </p>
 */
@Slf4j
@Data
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
public class DownloadPool {

    private ThreadPoolExecutor executor;

    private int corePoolSize = 15;
    private int maximumPoolSize = 15;
    private boolean start = false;

    private DownloadExecute.FinishCallback finishCallback;

    private DownloadExecute.SuccessCallback successCallback;

    /**
     * 发生错误
     */
    private DownloadExecute.ErrorCallback errorCallback = result -> {

        // Called by failed tasks; it reads repeatCount when it runs, so a later setter call still
        // takes effect.
        log.error("download finish count:{},thread:{},result:{}", this.taskCount(), executor.getActiveCount(), result, result.getThrowable());

        if (result.getRepeatCount() >= this.repeatCount) {
            log.warn("失败了太多次,{}", result);
            return;
        }

        // The count from the result is passed back unchanged, with the same id, target and crypto.
        this.push(result.getId(), result.getUrl(), result.getDestDirFile(), result.getRepeatCount(), result.getCrypto());
    };

    private boolean monitorFlag = false;

    private Thread monitor;

    private int repeatCount = 3;

    public DownloadPool config(int threadCount) {
        this.corePoolSize = threadCount;
        this.maximumPoolSize = threadCount;
        return this;
    }


    /**
     * An empty id is replaced by a generated one, which is returned so callers can match callback
     * results.
     */
    public String push(String id, String url, String destDirFile, int repeatCount, SymmetricCrypto crypto) {
        start();
        if (EmptyUtil.isEmpty(id)) {
            id = IdUtil.simpleUUID();
        }
        executor.execute(new DownloadExecute(id, url, destDirFile, finishCallback, successCallback, errorCallback, repeatCount, crypto));
        return id;
    }

    public String push(String url, String destDirFile, SymmetricCrypto crypto) {
        start();
        return push(null, url, destDirFile, 0, crypto);
    }

    /**
     * Counts only queued tasks, not running ones; the executor is null until start, so call this
     * after the first push.
     */
    public int taskCount() {
        return executor.getQueue().size();
    }

    /**
     * 启动
     */
    public void start() {
        if (start) {
            return;
        }
        synchronized (this) {
            if (start) {
                return;
            }
            // With an unbounded queue the pool never grows past corePoolSize, which is why config
            // sets both sizes alike.
            this.executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 5L, TimeUnit.SECONDS, new LinkedBlockingDeque<>());
            start = true;
        }
    }

}
