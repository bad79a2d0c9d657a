/*
 * Holds the event codes and a single static LiveCallback, to which the static on* methods forward
 * events, decoded video, raw audio and H.264 data. Each forwarding method does nothing while no
 * observer is set.
 */
package com.dortarix.vinnylive;

public class LiveObs {

    public static final int OK_PublishConnect = 0;
    public static final int ERROR_PublishConnect = 1;
    public static final int OK_WatchConnect = 2;
    public static final int ERROR_WatchConnect = 3;
    public static final int StartBuffering = 4;
    public static final int StopBuffering = 5;
    public static final int ERROR_Param = 6;
    public static final int ERROR_NeedReconnect = 7;
    public static final int ERROR_Send = 8;
    public static final int INFO_Speed_Upload = 9;
    public static final int INFO_Speed_Download = 10;
    public static final int INFO_NetWork_Status = 11;
    public static final int INFO_Decoded_Video = 12;
    public static final int INFO_Decoded_Audio = 13;
    /**
     * AudioRecordThread sends this code once for each block it reads.
     */
    public static final int INFO_Record_Audio = 20;

    public interface LiveCallback {
        void notifyEvent(int cmd, String evt);

        void notifyVideoData(byte[] data);

        /**
         * The returned value goes back to the caller of onRawAudio.
         */
        int notifyAudioData(byte[] data, int datalen);

        void onH264Video(byte[] data, int datalen, int type);
    }


    /**
     * Only one observer exists for the whole process. setCallback replaces it, and passing null
     * detaches it.
     */
    private static LiveCallback mObserver = null;

    public static void setCallback(LiveCallback observer) {
        mObserver = observer;
    }

    public static void onEvent(int cmd, String evt) {
        if (mObserver != null) {
            mObserver.notifyEvent(cmd, evt);
        }
    }

    /**
     * Only the array reaches notifyVideoData; datalen, width and height are not passed on.
     */
    public static void onRawVideo(byte[] data, int datalen, int width, int height) {
        if (mObserver != null) {
            mObserver.notifyVideoData(data);
        }
    }

    public static int onRawAudio(byte[] data, int datalen) {
        if (mObserver != null)
            return mObserver.notifyAudioData(data, datalen);
        // -1 tells the caller that no observer was set.
        return -1;
    }

    public static void onH264Video(byte[] data, int datalen, int type) {
        if (mObserver != null) {
            mObserver.onH264Video(data, datalen, type);
        }
    }
}
