package com.cn.telnoza.szdt_v2.view;

import com.cn.telnoza.szdt_v2.util.CommenUtil;

import java.io.File;

/**
 * 录音文件管理。声音由AudioRecorder2Mp3Util录制，这里保存录音文件的位置并负责删除。
 */
public class AudioRecorder implements RecordStrategy {
    private String filePath = CommenUtil.tempImgPath() + "/voice.mp3";

    @Override
    public void stop() {
        // 录音由AudioRecorder2Mp3Util停止
    }

    @Override
    public void deleteOldFile() {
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
