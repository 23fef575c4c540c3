/*
 * RecordStrategy with a fixed file path: it reports that path and deletes the file there, while
 * stop does nothing.
 */
package com.cn.telnoza.szdt_v2.view;

import java.io.File;

/**
 * 语音留言的录音文件：RecordVisit用AudioRecorder2Mp3Util录制到这里，交给RecordListener后删除。
 */
public class AudioRecorder implements RecordStrategy {
    private String filePath = "/sdcard/reply2.mp3";

    @Override
    public void stop() {
        // 录音由AudioRecorder2Mp3Util停止
    }

    @Override
    public void deleteOldFile() {
        // The file is deleted only when it exists, so a second call changes nothing.
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public String getFilePath() {
        return filePath;
    }
}
