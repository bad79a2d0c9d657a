/*
 * Captures microphone audio as 16 kHz mono 16-bit PCM on its own thread and passes each block it
 * reads to NativeLive.PushAudioData, also writing it to a PCM file through FileUtil or notifying a
 * LiveCallback when one was given. init must run before start, since it sets the format, allocates
 * the read and silence buffers and raises the running flag. stopThread clears that flag, so the
 * loop ends after its current read. The static mIsAudioRecording flag, switched by closeAudio and
 * openAudio, is shared by every instance and swaps real samples for silence without stopping
 * capture.
 */
package com.dortarix.vinnylive;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * 录制线程
 * <p/>
 */
public class AudioRecordThread extends Thread {

    /**
     * 2048 bytes are 1024 16-bit mono samples, which is 64 ms of sound at the 16000 Hz rate set in
     * init.
     */
    public static final int AUDIO_FRAME_SIZE = 2048;
    private static final String TAG = "AudioRecordThread";
    public static boolean mIsAudioRecording = true;
    public static boolean mIsHw = false;
    private LiveObs.LiveCallback mLiveCallback = null;
    private FileUtil mFileUtil = null;
    private AudioRecord mAudioRecorder;

    private int mSampleRate;  //采样率
    private int mChannelConfig;
    private int mAudioFormat;


    private int mBufferSize;
    private byte[] mBuffer;
    /**
     * Nothing writes into this array after it is allocated, so it keeps Java's zero fill, which is
     * silence in 16-bit PCM.
     */
    private byte[] mMuteBuffer;
    /**
     * volatile so that stopThread, called from another thread, is seen by the read loop without
     * any other synchronisation.
     */
    private volatile boolean mIsRunning;

    public AudioRecordThread() {
        mLiveCallback = null;
        mFileUtil = null;
    }

    public AudioRecordThread(LiveObs.LiveCallback liveCallback) {
        mLiveCallback = liveCallback;
        mFileUtil = null;
    }

    public AudioRecordThread(String pcmfile) {
        mLiveCallback = null;
        mFileUtil = new FileUtil(pcmfile);
    }

    public void init() {
        mAudioRecorder = null;

        mSampleRate = 16000;
        mChannelConfig = AudioFormat.CHANNEL_IN_MONO;
        mAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
        mBufferSize = AUDIO_FRAME_SIZE;

        mIsRunning = true;

        mBuffer = new byte[mBufferSize];
        mMuteBuffer = new byte[mBufferSize];
    }

    public static void closeAudio() {
        mIsAudioRecording = false;
    }

    public static void openAudio() {
        mIsAudioRecording = true;
    }

    @Override
    public void run() {
        if (mFileUtil != null) {
            mFileUtil.createFile();
        }

        int bufferSizeInBytes = AudioRecord.getMinBufferSize(mSampleRate, mChannelConfig, mAudioFormat);
        // The recorder's internal buffer is at least one read block. If getMinBufferSize returns a
        // negative error code, this comparison also replaces it with 2048.
        if (mBufferSize > bufferSizeInBytes) {
            bufferSizeInBytes = mBufferSize;
        }

        mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, mChannelConfig, mAudioFormat, bufferSizeInBytes);
        int recordingState = mAudioRecorder.getState();
        // When the recorder fails to initialise, the loop is skipped, but the file is still closed
        // and the recorder released below.
        if (recordingState == AudioRecord.STATE_INITIALIZED) {
            mAudioRecorder.startRecording();
            int ret = 0;

            while (mIsRunning) {
                // ret is the number of bytes actually read and can be smaller than the block size;
                // only those ret bytes are saved and pushed.
                ret = mAudioRecorder.read(mBuffer, 0, mBufferSize);
                if (ret < 0) {
                    Log.e(TAG, "mAudioRecorder.read error");
                    break;
                } else {
                    // callback observer
                    if (mLiveCallback != null) {
                        mLiveCallback.notifyEvent(LiveObs.INFO_Record_Audio, "audio record ok");
                    }

                    if (mFileUtil != null) {
                        mFileUtil.saveToFile(mBuffer, ret);
                    }
                    // While muted, the same number of zero bytes is pushed, so the native side
                    // keeps receiving audio at the capture rate.
                    if (mIsAudioRecording) {
                        NativeLive.PushAudioData(mBuffer, ret);
                    } else {
                        //音频静音
                        NativeLive.PushAudioData(mMuteBuffer, ret);
                    }
                }
            } // while(mIsRunning)
        }
        if (mFileUtil != null) {
            mFileUtil.closeFile();
        }
        //无论如何,先释放设备
        mAudioRecorder.release();
        mAudioRecorder = null;
        mBuffer = null;
    }

    public void stopThread() {
        mIsRunning = false;
    }
}
