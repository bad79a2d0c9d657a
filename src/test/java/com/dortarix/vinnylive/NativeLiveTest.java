package com.dortarix.vinnylive;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeLiveTest {

    @Test
    public void watcherGetsWhatIsPushedOnItsStream() {
        Recorder recorder = Recorder.publishAndWatch("room");
        assertEquals(Arrays.asList(LiveObs.OK_PublishConnect, LiveObs.OK_WatchConnect), recorder.events);

        byte[] frame = new byte[640 * 480 * 3 / 2];
        assertEquals(0, NativeLive.PushVideoData(frame, 1, 0));
        // 640 * 480 bytes is luma only, without the half-size chroma an NV21 frame needs, so it is
        // refused.
        assertEquals(-1, NativeLive.PushVideoData(new byte[640 * 480], 1, 0));
        assertEquals(0, NativeLive.PushAudioData(new byte[] {1, 2, 3}, 3));
        assertEquals(0, NativeLive.PushH264Data(new byte[] {1}, 1, 5));
        assertEquals(Arrays.asList(frame), recorder.videos);
        assertEquals(3, recorder.audioBytes.get());
        assertEquals(Arrays.asList(5), recorder.h264Types);

        assertEquals(-1, NativeLive.StartRecv(LiveParam.rtmpWatchBaseUrl + "other"));
        // The failed watch is the third event, after the two connects.
        assertEquals(LiveObs.ERROR_WatchConnect, (int) recorder.events.get(2));

        NativeLive.StopPublish();
        assertEquals(-1, NativeLive.PushAudioData(new byte[] {1}, 1));
    }

    @Test
    public void publishNeedsAnRtmpUrl() {
        Recorder recorder = Recorder.observe();
        assertEquals(-1, NativeLive.StartPublish("http://publish.example/live/room"));
        assertEquals(Arrays.asList(LiveObs.ERROR_PublishConnect), recorder.events);
    }
}
