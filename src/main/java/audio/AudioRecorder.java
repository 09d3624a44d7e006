/*
 * Records microphone audio as 16-bit mono PCM on a worker thread and passes each filled buffer to
 * an AudioCallback. start must run before stop. stop ends the loop, waits for the thread, and only
 * then stops and releases the recorder.
 */
package audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records 16-bit mono PCM from the microphone on its own thread and hands each buffer to the
 * callback.
 */
public class AudioRecorder {

    /**
     * StreamingSession also writes this value into its WAV header, so both always describe the
     * same rate.
     */
    public static final int SAMPLE_RATE = 44100;

    private AudioRecord audioRecord;
    private Thread thread;
    private volatile boolean recording;

    public void start(AudioCallback callback) {
        // The buffer is at least 4096 bytes, or the platform minimum when that is larger.
        int bufferSize = Math.max(4096, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        audioRecord.startRecording();
        recording = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // One buffer is reused for every read, and the callback gets only the first read
                // bytes of it.
                byte[] buffer = new byte[bufferSize];
                while (recording) {
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read > 0) callback.onAudio(buffer, read);
                }
            }
        }, "audio");
        thread.start();
    }

    public void stop() throws InterruptedException {
        recording = false;
        // Joining first means the loop's last read has returned before the recorder is stopped and
        // released.
        thread.join();
        audioRecord.stop();
        audioRecord.release();
    }
}
