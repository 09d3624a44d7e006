/*
 * Runs the camera, audio recorder, stream handler and stream controller as a foreground service.
 * Both binding through getService and onStartCommand post the notification, make a new
 * single-thread executor if the old one was shut down, and queue a startup task. That task waits
 * briefly, opens the camera unless it is disabled, then starts the handler, the audio and the
 * controller. Each start method returns early when its part already exists, so repeated starts do
 * not duplicate anything. releaseResources stops every part and marks a start as pending in
 * MainActivity. shutdownService does the same, then also leaves the foreground and stops the
 * service.
 */
package sollevia.ipwebcamera.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import app.stream.StreamController;

import audio.AudioCallback;
import audio.AudioRecorder;

import handler.StreamHandler;

import ipcamera.CameraStreamer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import notification.NotificationHelper;

import sollevia.ipwebcamera.MainActivity;

import config.AppSettings;

public class BackgroundService extends Service {

    /**
     * A single thread, so startup tasks queued by a bind and by a start command run one after the
     * other rather than at the same time.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    public static StreamHandler streamHandler;
    public static CameraStreamer cameraSession;
    public static AudioRecorder audioRecorder;

    private StreamController streamController;

    private void startAudioRecording() {
        // A second start, through both binding and a start command, keeps the running recorder.
        if (audioRecorder != null) return;
        if (AppSettings.audioEnabled && (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)) {
            audioRecorder = new AudioRecorder();
            audioRecorder.start(new AudioCallback());
        } else {
            // When audio is disabled or the permission is missing, the setting is turned off so
            // that it matches the absent recorder.
            AppSettings.audioEnabled = false;
        }
    }

    private void initStreamHandler() {
        // Created only when a handler is needed or requested and none exists yet; it is given the
        // application context, not the service.
        if (streamHandler == null && (AppSettings.streamHandlerNeeded || AppSettings.streamHandlerRequested)) streamHandler = new StreamHandler(getApplicationContext());
    }

    public void startCamera() throws CameraAccessException {
        // Returns early when a session exists, so a second startup task does not open the camera
        // again.
        if (cameraSession != null) return;
        cameraSession = new CameraStreamer();
        cameraSession.openCamera();
    }

    public void pauseStream() {
        // Pause and resume do nothing until the startup task has created the controller.
        if (streamController != null) {
            streamController.pauseStream();
        }
    }

    public void resumeStream() {
        if (streamController != null) {
            streamController.resumeStream();
        }
    }

    public void startStreamController() {
        // Creates and starts the controller once; later calls keep the running one.
        if (streamController == null) {
            streamController = new StreamController();
            streamController.startStream();
        }
    }

    public void shutdownService() throws InterruptedException {
        releaseResources();
        // Passing true also removes the foreground notification.
        stopForeground(true);
        stopSelf();
    }

    public void releaseResources() throws InterruptedException {
        // A startup task still queued is dropped, one in its delay is interrupted and ends, and
        // one under way is waited for, so that nothing it starts outlives the release.
        if (executor != null) {
            executor.shutdownNow();
            executor.awaitTermination(5, TimeUnit.SECONDS);
        }

        // Each part is stopped only after the executor is done, and its reference is cleared so
        // the next startup creates a fresh one.
        if (cameraSession != null) {
            cameraSession.stopCamera();
            cameraSession = null;
        }

        if (audioRecorder != null) {
            audioRecorder.stop();
            audioRecorder = null;
        }

        if (streamHandler != null) {
            streamHandler.release();
            streamHandler = null;
        }

        if (streamController != null) {
            streamController.stopStream();
            streamController = null;
        }

        MainActivity.startPending = true;
    }


    /**
     * Returned from onBind. Each getService call moves the service to the foreground and queues a
     * full startup, so it does more than hand back the service.
     */
    public class LocalBinder extends Binder {
        public BackgroundService getService() {

            NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());
            notificationHelper.buildNotification();
            if (notificationHelper.getNotification() != null)
                startForeground(101, notificationHelper.getNotification());
            // releaseResources shuts the executor down, and a shut-down pool rejects new tasks, so
            // a fresh pool is made here.
            if (executor.isShutdown()) {
                executor = Executors.newFixedThreadPool(1);
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {

                    // short delay before the camera is opened
                    try {
                        Thread.sleep(250);
                        if (!AppSettings.cameraDisabled) {
                            startCamera();
                        }
                    } catch (InterruptedException released) {
                        return;
                    } catch (Exception ignore) {
                    }

                    // Also reached after any other camera error, so the handler, audio and
                    // controller still start without a camera.
                    initStreamHandler();
                    startAudioRecording();
                    startStreamController();
                }
            });
            return BackgroundService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind; the startup work runs only when the client calls
        // getService.
        return new LocalBinder();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());
        notificationHelper.buildNotification();
        if (notificationHelper.getNotification() != null)
            startForeground(101, notificationHelper.getNotification());
        if (executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(1);
        }
        // The same startup as in getService; both paths share the executor, and the early returns
        // in each start method prevent duplicates.
        executor.execute(new Runnable() {
            @Override
            public void run() {

                // short delay before the camera is opened
                try {
                    Thread.sleep(250);
                    if (!AppSettings.cameraDisabled) {
                        startCamera();
                    }
                } catch (InterruptedException released) {
                    return;
                } catch (Exception ignore) {
                }

                initStreamHandler();
                startAudioRecording();
                startStreamController();
            }
        });
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again.
        return START_STICKY;
    }


}
