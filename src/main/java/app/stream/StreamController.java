/*
 * Runs a stream server and a streaming session, each started on its own single-thread executor,
 * and lets callers switch the session's streaming off and on or stop both. startStream must run
 * first, because pause, resume and stop all use the session and server that its tasks create.
 */
package app.stream;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import sollevia.ipwebcamera.MainActivity;

import streaming.StreamServer;
import streaming.StreamingSession;

public class StreamController {
    /**
     * Public and static, so each startStream replaces the server that other code reaches through
     * this class.
     */
    public static StreamServer streamer;
    /**
     * Each pool has one thread, so the server and the session start on separate threads while each
     * pool runs its own tasks in order.
     */
    private ExecutorService streamExecutor = Executors.newFixedThreadPool(1);
    private ExecutorService controlExecutor = Executors.newFixedThreadPool(1);
    private StreamingSession streamSession;

    public void pauseStream() {
        streamSession.setStreaming(false);
    }

    public void resumeStream() {
        streamSession.setStreaming(true);
    }

    public void startStream() {
        controlExecutor.execute(new Runnable() {
            @Override
            public void run() {
                streamer = new StreamServer();
                streamer.start();
            }
        });
        streamExecutor.execute(new Runnable() {
            @Override
            public void run() {
                streamSession = new StreamingSession();
                try {
                    streamSession.start();
                    // streaming is switched on right after the session has started
                    streamSession.setStreaming(true);
                } catch (Exception e) {
                    Log.e("5July", " streamThread" + e.getMessage());
                }
            }
        });
    }

    /**
     * Both executors are shut down, and their start tasks waited for, so the server and the session
     * exist before they are stopped.
     */
    public void stopStream() throws InterruptedException {
        MainActivity.setConnectedCount(0);
        controlExecutor.shutdown();
        streamExecutor.shutdown();
        // Each wait is bounded: after five seconds the stop goes ahead even if a start task is
        // still running.
        controlExecutor.awaitTermination(5, TimeUnit.SECONDS);
        streamExecutor.awaitTermination(5, TimeUnit.SECONDS);
        streamer.stop();
        streamSession.stop();
    }

}
