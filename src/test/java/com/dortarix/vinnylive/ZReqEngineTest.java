/*
 * Runs ZReqEngine's web calls against a local WebApiServer, whose base address reaches ZReqEngine
 * through a system property, and its attendance socket against a local AttendServer. Each answer
 * arrives on a callback, so Answers queues it and the test waits for it. The tests cover starting,
 * stopping only while live, watching, the HLS url while live against the playback url after
 * stopping, and an attendee's token showing until it leaves. One server serves the whole class, so
 * each test uses ids of its own.
 */
package com.dortarix.vinnylive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZReqEngineTest {

    private static WebApiServer api;

    /** Answers of one request, "ok " or "fail " before what came back. */
    private static class Answers implements ZReqEngine.ReqCallback {
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        @Override
        public void OnSuccess(String data) {
            queue.add("ok " + data);
        }

        @Override
        public void OnFail(String msg) {
            queue.add("fail " + msg);
        }

        String next() throws InterruptedException {
            // Waits at most 10 s and gives null if no answer came.
            return queue.poll(10, TimeUnit.SECONDS);
        }
    }

    @BeforeClass
    public static void startApi() throws Exception {
        api = new WebApiServer();
        // Set before ZReqEngine loads, which reads it once.
        System.setProperty("vinnylive.api.base", api.base());
    }

    @AfterClass
    public static void stopApi() {
        System.clearProperty("vinnylive.api.base");
        api.stop();
    }

    private static String start(String id) throws Exception {
        Answers answers = new Answers();
        ZReqEngine.start(id, "key", "secret", "token", answers);
        return answers.next();
    }

    private static String stop(String id) throws Exception {
        Answers answers = new Answers();
        ZReqEngine.stop(id, "key", "secret", "token", answers);
        return answers.next();
    }

    @Test
    public void startAndStart2StartAWebinar() throws Exception {
        String started = start("101");
        // The answer is the message, so a failure shows what came back; substring(3) strips the
        // "ok " prefix.
        assertTrue(started, started.startsWith("ok "));
        assertEquals(LiveParam.rtmpPublishBaseUrl + "101",
                new JSONObject(started.substring(3)).getString("publish_url"));

        Answers answers = new Answers();
        ZReqEngine.start2("102", "key", "secret", "token", answers);
        String started2 = answers.next();
        assertEquals("102", new JSONObject(started2.substring(3)).getString("id"));

        // An empty id gives no callback at all within 300 ms, neither success nor failure; the
        // answer above already emptied the queue.
        ZReqEngine.start("", "key", "secret", "token", answers);
        ZReqEngine.start2("", "key", "secret", "token", answers);
        assertNull(answers.queue.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void stopEndsOnlyALiveWebinar() throws Exception {
        start("201");
        assertEquals("ok webinar 201 stopped", stop("201"));
        // The first stop ends the webinar, so a second finds it no longer live.
        assertEquals("fail webinar 201 is not live", stop("201"));
    }

    @Test
    public void watchGivesALiveWebinarsUrl() throws Exception {
        start("301");
        Answers answers = new Answers();
        ZReqEngine.watch("301", "key", "secret", "Ann", "ann@example.org", "pw", answers);
        JSONObject data = new JSONObject(answers.next().substring(3));
        assertEquals(LiveParam.rtmpWatchBaseUrl + "301", data.getString("watch_url"));
        assertEquals("Ann", data.getString("name"));

        // An id never started is not live either.
        ZReqEngine.watch("399", "key", "secret", "Ann", "ann@example.org", "pw", answers);
        assertEquals("fail webinar 399 is not live", answers.next());
    }

    @Test
    public void liveWebinarHasAnHlsUrlAndAStoppedOneAPlaybackUrl() throws Exception {
        start("401");
        Answers answers = new Answers();
        ZReqEngine.getDirectUrl("401", answers);
        assertEquals("ok " + api.base() + "/hls/401/index.m3u8", answers.next());
        ZReqEngine.getVideoUrl("401", answers);
        // A live webinar has no playback url yet, and after stopping the direct url fails in turn.
        assertTrue(answers.next().startsWith("fail "));

        stop("401");
        ZReqEngine.getVideoUrl("401", answers);
        assertEquals("ok " + LiveParam.OpenPlayHlsUrl + "401", answers.next());
        ZReqEngine.getDirectUrl("401", answers);
        assertTrue(answers.next().startsWith("fail "));
    }

    @Test
    public void attendeeShowsWithItsTokenUntilItLeaves() throws Exception {
        AttendServer socket = new AttendServer();
        try {
            // Attend is an inner class, so it needs a ZReqEngine instance; the server keeps the
            // token sent in the connect handshake until the client disconnects.
            ZReqEngine.Attend attend = new ZReqEngine().new Attend(socket.url(), "t-42");
            attend.attend();
            Recorder.await(() -> socket.tokens().contains("t-42"));
            attend.disAttend();
            Recorder.await(() -> socket.tokens().isEmpty());
        } finally {
            socket.stop();
        }
    }
}
