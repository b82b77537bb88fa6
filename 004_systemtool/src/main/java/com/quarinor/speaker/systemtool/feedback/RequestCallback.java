package com.quarinor.speaker.systemtool.feedback;

/**
 * 定义上传log文件的接口回调
 *
 *
 * @param <T> T
 */
public interface RequestCallback<T> {
    /**
     * 上传开始时回调接口
     */
    void onStart();

    /**
     * 上传成功时回调接口
     *
     * @param data 回调的数据
     */
    void onSuccess(T data);

    /**
     * 上传失败时回调接口
     *
     * @param errCode 错误代码
     * @param errMsg 错误原因
     */
    void onFailed(int errCode, String errMsg);
}
