/*
 * Finds the first back-facing camera, picks its JPEG size and opens it. Every camera, session and
 * image callback runs on a handler thread created for that purpose. Once the device opens, a
 * capture session targets an ImageReader and a repeating request keeps producing JPEGs. Each JPEG
 * is copied out and given to StreamingSession.pushFrame. stopCamera closes the session, the device
 * and the reader, then ends the thread. The camera service is obtained through
 * InstanceHolder.instance, so the service must be bound before openCamera.
 */
package ipcamera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import config.AppSettings;
import holder.InstanceHolder;
import streaming.StreamingSession;

/**
 * Opens the first back-facing camera and hands every JPEG it takes to the streaming session as
 * the newest frame.
 */
public class CameraStreamer {

    /**
     * A new thread is made on each open, and all camera and image callbacks run on its looper.
     */
    private HandlerThread cameraThread;
    private ImageReader imageReader;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;

    /**
     * Opens nothing when no camera reports LENS_FACING_BACK. Opening finishes asynchronously after
     * this returns.
     */
    public void openCamera() throws CameraAccessException {
        CameraManager manager = (CameraManager) InstanceHolder.instance.getSystemService(Context.CAMERA_SERVICE);
        for (String cameraId : manager.getCameraIdList()) {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            // LENS_FACING may be absent, which is why it is checked for null before unboxing.
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                open(manager, cameraId, characteristics);
                return;
            }
        }
    }

    private void open(CameraManager manager, String cameraId, CameraCharacteristics characteristics) throws CameraAccessException {
        // Distance is measured in pixel count. With only 320x240 and 1280x720 listed, 320x240
        // wins, because it is 230400 pixels off against 614400.
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // The listed size nearest to 640 x 480 keeps the stream light.
        Size size = Collections.min(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)),
                Comparator.comparingInt(s -> Math.abs(s.getWidth() * s.getHeight() - 640 * 480)));

        cameraThread = new HandlerThread("camera");
        cameraThread.start();
        Handler handler = new Handler(cameraThread.getLooper());

        // Holds two images at most. acquireLatestImage drops older ones, so slow handling skips
        // frames instead of stalling the camera.
        imageReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 2);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // acquireLatestImage returns null when no new image is ready.
                Image image = reader.acquireLatestImage();
                if (image == null) return;
                // A JPEG image has a single plane that holds the compressed bytes.
                ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                byte[] jpeg = new byte[buffer.remaining()];
                buffer.get(jpeg);
                // Closing right after the copy frees the reader's slot, and the copied array
                // outlives the Image.
                image.close();
                StreamingSession.pushFrame(jpeg);
            }
        }, handler);

        manager.openCamera(cameraId, new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                // Kept so that stopCamera can close it.
                cameraDevice = camera;
                try {
                    camera.createCaptureSession(Collections.singletonList(imageReader.getSurface()),
                            new CameraCaptureSession.StateCallback() {
                                @Override
                                public void onConfigured(CameraCaptureSession session) {
                                    captureSession = session;
                                    try {
                                        // The quality is read once, when the session is
                                        // configured, so a later change takes effect on the next
                                        // open.
                                        CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                        request.addTarget(imageReader.getSurface());
                                        request.set(CaptureRequest.JPEG_QUALITY, (byte) AppSettings.quality);
                                        // There is no capture callback; frames arrive only through
                                        // the reader's listener.
                                        session.setRepeatingRequest(request.build(), null, handler);
                                    } catch (CameraAccessException | IllegalStateException e) {
                                        Log.e("CameraStreamer", "repeating request: " + e.getMessage());
                                    }
                                }

                                @Override
                                public void onConfigureFailed(CameraCaptureSession session) {
                                    Log.e("CameraStreamer", "capture session not configured");
                                }
                            }, handler);
                } catch (CameraAccessException e) {
                    Log.e("CameraStreamer", "capture session: " + e.getMessage());
                }
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                // On disconnect or error the device is closed and not reopened here.
                camera.close();
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                camera.close();
            }
        }, handler);
    }

    /**
     * Each close is guarded because opening may not have reached that step. quitSafely lets
     * already queued messages finish first.
     */
    public void stopCamera() {
        if (captureSession != null) captureSession.close();
        if (cameraDevice != null) cameraDevice.close();
        if (imageReader != null) imageReader.close();
        if (cameraThread != null) cameraThread.quitSafely();
    }
}
