package io.github.l86400.vedio.download;

/**
 * <p>
 * 进度条
 * </p>
 */
public interface StreamProgress {


    /**
     * 开始
     */
    void start();

    /**
     * 进度条
     */
    void progress(long progressSize, long total);

    /**
     * 完成
     */
    void finish();

    /**
     * 错误
     */
    void error(String e);

}
