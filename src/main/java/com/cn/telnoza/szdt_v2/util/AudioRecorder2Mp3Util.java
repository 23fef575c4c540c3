/*
 * Records the microphone to an MP3 file in two steps. startRecording opens an 8000 Hz mono 16-bit
 * AudioRecord and starts a thread that writes raw little-endian PCM to rawPath while updating
 * volume. stopRecordingAndConvertFile stops that thread and then encodes rawPath into mp3Path.
 * cleanFile deletes either file, and close releases the recorder.
 */
package com.cn.telnoza.szdt_v2.util;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 录音并转成MP3：麦克风的16位单声道PCM先写入raw文件，停止后编码为MP3文件
 */
public class AudioRecorder2Mp3Util {
	private static final int SAMPLE_RATE = 8000;
	/** 当前音量（分贝），录音线程随每段数据更新 */
	public static volatile double volume = 0;
	private String rawPath;
	private String mp3Path;
	private AudioRecord audioRecord;
	private volatile boolean isRecording = false;
	private Thread recordThread;

	public AudioRecorder2Mp3Util(Activity activity, String rawPath, String mp3Path) {
		this.rawPath = rawPath;
		this.mp3Path = mp3Path;
	}

	/** 开始录音 */
	public void startRecording() {
		if (isRecording) {
			return;
		}
		final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		audioRecord.startRecording();
		isRecording = true;
		recordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// getMinBufferSize counts bytes and each 16-bit sample takes two, so 640 bytes
				// give 320 samples.
				writeRaw(bufferSize / 2);
			}
		});
		recordThread.start();
	}

	/** 录音线程：写入raw文件（小端），并计算音量 */
	private void writeRaw(int samples) {
		short[] buffer = new short[samples];
		byte[] bytes = new byte[samples * 2];
		try {
			FileOutputStream out = new FileOutputStream(rawPath);
			while (isRecording) {
				int read = audioRecord.read(buffer, 0, samples);
				if (read <= 0) {
					continue;
				}
				double sum = 0;
				for (int i = 0; i < read; i++) {
					sum += (double) buffer[i] * buffer[i];
					// Low byte first: 300 becomes 44 then 1, and since >> keeps the sign, -1
					// becomes two bytes of -1.
					bytes[i * 2] = (byte) buffer[i];
					bytes[i * 2 + 1] = (byte) (buffer[i] >> 8);
				}
				out.write(bytes, 0, read * 2);
				// Decibels of the mean square: samples that are all 1000 give 10 × log10(1000000)
				// = 60, and silence gives 0.
				volume = sum > 0 ? 10 * Math.log10(sum / read) : 0;
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 停止录音并把raw文件编码为MP3 */
	public void stopRecordingAndConvertFile() {
		// The writer loop checks this flag, and join waits until that loop has closed the raw
		// file, so the encoder reads complete data; a prior startRecording is needed.
		isRecording = false;
		try {
			recordThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		audioRecord.stop();
		volume = 0;
		// Signed 16-bit little-endian mono at 8000 Hz, matching what writeRaw wrote, at bitrate
		// 32.
		LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
				32, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		byte[] pcm = new byte[encoder.getPCMBufferSize()];
		byte[] mp3 = new byte[encoder.getMP3BufferSize()];
		try {
			FileInputStream in = new FileInputStream(rawPath);
			FileOutputStream out = new FileOutputStream(mp3Path);
			int read;
			while ((read = in.read(pcm)) > 0) {
				out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read, mp3));
			}
			// encodeFinish flushes the frames still buffered inside the encoder.
			out.write(mp3, 0, encoder.encodeFinish(mp3));
			in.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		encoder.close();
	}

	/**
	 * 删除文件
	 * 
	 * @param flag 1 raw文件，2 MP3文件，3 两者
	 */
	public void cleanFile(int flag) {
		// The flag is tested bit by bit: 3 has both bit 1 and bit 2, so both files are deleted.
		if ((flag & 1) != 0) {
			new File(rawPath).delete();
		}
		if ((flag & 2) != 0) {
			new File(mp3Path).delete();
		}
	}

	/** 释放录音资源 */
	public void close() {
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}
}
