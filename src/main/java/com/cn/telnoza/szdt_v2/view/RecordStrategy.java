package com.cn.telnoza.szdt_v2.view;

/** 录音按钮使用的录音文件管理 */
public interface RecordStrategy {
    /** 停止录音 */
    void stop();

    /** 删除录音文件 */
    void deleteOldFile();

    /** 录音文件路径 */
    String getFilePath();
}
