/*
 * A LiveObs observer for tests that records events, video frames, H.264 types and audio counts in
 * concurrent collections, since callbacks may come from worker threads such as
 * AudioRecordThread's. The static helpers rebuild the engine before each use, and await polls a
 * condition.
 */
package com.dortarix.vinnylive;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/** A LiveObs observer that keeps what reaches it. */
class Recorder implements LiveObs.LiveCallback {

    final List<Integer> events = new CopyOnWriteArrayList<>();
    final List<byte[]> videos = new CopyOnWriteArrayList<>();
    final List<Integer> h264Types = new CopyOnWriteArrayList<>();
    final AtomicLong audioBytes = new AtomicLong();
    final AtomicLong soundReads = new AtomicLong();
    final AtomicLong silentReads = new AtomicLong();

    /** Makes the engine with the 640x480 params, and a recorder that observes it. */
    static Recorder observe() {
        NativeLive.CreateDortarixLive();
        NativeLive.AddObs();
        Recorder recorder = new Recorder();
        LiveObs.setCallback(recorder);
        NativeLive.SetParam(LiveParam.getParam(LiveParam.TYPE_HDPI).getParamStr());
        return recorder;
    }

    /** Makes the engine as observe does, publishes under name and watches that stream. */
    static Recorder publishAndWatch(String name) {
        Recorder recorder = observe();
        NativeLive.StartPublish(LiveParam.rtmpPublishBaseUrl + name);
        NativeLive.StartRecv(LiveParam.rtmpWatchBaseUrl + name);
        return recorder;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 tries 10 ms apart, about 5 s; the check after the loop lets a condition that
        // turns true on the last try pass.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    @Override
    public void notifyEvent(int cmd, String evt) {
        events.add(cmd);
    }

    @Override
    public void notifyVideoData(byte[] data) {
        videos.add(data);
    }

    @Override
    public int notifyAudioData(byte[] data, int datalen) {
        // Every read adds its length; silence is counted by a first byte of 0, against the fake
        // microphone's 7.
        audioBytes.addAndGet(datalen);
        (data[0] == 0 ? silentReads : soundReads).incrementAndGet();
        return 0;
    }

    @Override
    public void onH264Video(byte[] data, int datalen, int type) {
        h264Types.add(type);
    }
}
