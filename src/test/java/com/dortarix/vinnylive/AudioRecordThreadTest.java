package com.dortarix.vinnylive;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioRecordThreadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Recorder recorder;

    @Before
    public void setUp() {
        recorder = Recorder.publishAndWatch("mic");
        // A microphone that hears a steady 7 and takes a millisecond a read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 7);
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
    }

    @After
    public void tearDown() {
        // closeAudio is static, so reopening here keeps a failed test from leaving later tests
        // silent.
        AudioRecordThread.openAudio();
    }

    /**
     * Reading the count once after join and again 50 ms later proves no thread is still pushing;
     * join waits at most 5 s.
     */
    private void stop(AudioRecordThread thread) throws InterruptedException {
        thread.stopThread();
        thread.join(5000);
        long pushed = recorder.audioBytes.get();
        Thread.sleep(50);
        assertEquals(pushed, recorder.audioBytes.get());
    }

    @Test
    public void pushesSoundSilenceWhileClosedAndWritesThePcmFile() throws Exception {
        File pcm = new File(folder.getRoot(), "record.pcm");
        AudioRecordThread thread = new AudioRecordThread(pcm.getPath());
        thread.init();
        thread.start();
        Recorder.await(() -> recorder.soundReads.get() > 0);

        AudioRecordThread.closeAudio();
        Recorder.await(() -> recorder.silentReads.get() > 0);
        AudioRecordThread.openAudio();
        long sound = recorder.soundReads.get();
        // The count is taken after reopening, so the wait needs a sound read that came after the
        // silence.
        Recorder.await(() -> recorder.soundReads.get() > sound);
        stop(thread);

        // The file's length equals every byte pushed, silent reads included, since the Recorder
        // counts the length of each read.
        assertEquals(recorder.audioBytes.get(), pcm.length());
        assertEquals(0, recorder.audioBytes.get() % AudioRecordThread.AUDIO_FRAME_SIZE);
    }

    @Test
    public void callbackHearsOfEachRead() throws Exception {
        AudioRecordThread thread = new AudioRecordThread(recorder);
        thread.init();
        thread.start();
        Recorder.await(() -> recorder.soundReads.get() > 2);
        stop(thread);

        int reads = Collections.frequency(recorder.events, LiveObs.INFO_Record_Audio);
        assertEquals(recorder.soundReads.get(), reads);
    }
}
