package com.dortarix.vinnylive;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the maker's native streaming engine behind NativeLive, which can't be had here: a
 * Robolectric shadow that replaces the native libraries' loading and their calls. It keeps one
 * engine with no encoding and no network: a stream published on it can be watched on it by its
 * stream name, the last path segment of the url, and what is pushed then goes straight to the
 * watcher. Once AddObs has been called it reports through LiveObs, as the engine does.
 */
@Implements(value = NativeLive.class, isInAndroidSdk = false)
public class ShadowNativeLive {

    private static boolean created;
    private static boolean observed;
    private static boolean debug;
    private static int width;
    private static int height;
    private static String published;
    private static String watched;

    /**
     * The empty body replaces NativeLive's own static initializer under Robolectric, so none of
     * its code runs when the class loads.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    public static String GetVersion() {
        return "stand-in 1.0";
    }

    @Implementation
    public static synchronized int CreateDortarixLive() {
        DestoryDortarixLive();
        created = true;
        return 0;
    }

    @Implementation
    public static synchronized void DestoryDortarixLive() {
        created = false;
        observed = false;
        debug = false;
        width = 0;
        height = 0;
        published = null;
        watched = null;
    }

    @Implementation
    public static synchronized int SetParam(String param) {
        try {
            JSONObject json = new JSONObject(param);
            width = json.getInt("width");
            height = json.getInt("height");
            return 0;
        } catch (JSONException e) {
            report(LiveObs.ERROR_Param, param);
            return -1;
        }
    }

    @Implementation
    public static synchronized int StartPublish(String publishUrl) {
        if (!created || width <= 0 || height <= 0 || publishUrl == null || !publishUrl.startsWith("rtmp://")) {
            report(LiveObs.ERROR_PublishConnect, publishUrl);
            return -1;
        }
        published = streamName(publishUrl);
        report(LiveObs.OK_PublishConnect, publishUrl);
        return 0;
    }

    @Implementation
    public static synchronized int StopPublish() {
        published = null;
        return 0;
    }

    @Implementation
    public static synchronized int AddObs() {
        observed = true;
        return 0;
    }

    @Implementation
    public static synchronized int StartRecv(String recvUrl) {
        if (!created || published == null || recvUrl == null || !published.equals(streamName(recvUrl))) {
            report(LiveObs.ERROR_WatchConnect, recvUrl);
            return -1;
        }
        watched = published;
        report(LiveObs.OK_WatchConnect, recvUrl);
        return 0;
    }

    @Implementation
    public static synchronized int StopRecv() {
        watched = null;
        return 0;
    }

    /** Takes NV21 frames of the params' size only. */
    @Implementation
    public static synchronized int PushVideoData(byte[] data, int type, long pts) {
        if (published == null || data.length != width * height * 3 / 2) {
            return -1;
        }
        if (watching()) {
            LiveObs.onRawVideo(data, data.length, width, height);
        }
        return 0;
    }

    @Implementation
    public static synchronized int PushAudioData(byte[] data, int len) {
        if (published == null) {
            return -1;
        }
        if (watching()) {
            LiveObs.onRawAudio(data, len);
        }
        return 0;
    }

    @Implementation
    public static synchronized int PushH264Data(byte[] data, int size, int type) {
        if (published == null) {
            return -1;
        }
        if (watching()) {
            LiveObs.onH264Video(data, size, type);
        }
        return 0;
    }

    /** AAC is taken and not handed on. */
    @Implementation
    public static synchronized int PushAACData(byte[] data, int size) {
        return published == null ? -1 : 0;
    }

    @Implementation
    public static synchronized void EnableDebug(boolean enable) {
        debug = enable;
    }

    private static String streamName(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    private static boolean watching() {
        return observed && published.equals(watched);
    }

    private static void report(int cmd, String evt) {
        if (observed) {
            LiveObs.onEvent(cmd, evt);
        }
    }
}
