package sollevia.ipwebcamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import audio.AudioRecorder;
import holder.InstanceHolder;
import sollevia.ipwebcamera.service.BackgroundService;
import streaming.StreamingSession;

/**
 * The app's start (README: mvn test -Dtest=StartApp -Dseconds=N). It does Android's part under
 * Robolectric and no more: grants the permissions as a user tapping Allow would, gives the phone a
 * back camera and a microphone, hands the service's binder to the app's bind call, launches the
 * launcher activity, and keeps the main looper turning while the app serves. Robolectric's camera
 * sends no images, so this stands in for the sensor with a plain generated JPEG a few times a
 * second, through the method that CameraStreamer's image listener calls.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void serve() throws Exception {
        // The microphone's stand-in records silence at the pace a real one does.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    // Waits sizeInBytes / (SAMPLE_RATE * 2) seconds. E.g. with a SAMPLE_RATE of
                    // 8000, 3200 bytes wait 200 ms.
                    Thread.sleep(sizeInBytes * 1000L / (AudioRecorder.SAMPLE_RATE * 2));
                } catch (InterruptedException e) {
                    // An interrupted read returns no bytes and does not sleep again.
                    return 0;
                }
                return sizeInBytes;
            }
        });
        MainActivity main = launch(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).get();
        System.out.println("Stream address: " + ((TextView) main.findViewById(R.id.addressText)).getText());

        // The run length comes from the system property "seconds", 60 by default.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
        for (int frame = 0; System.currentTimeMillis() < end; frame++) {
            // The colour changes with the frame number, so a viewer can see frames arrive, a few
            // per second.
            StreamingSession.pushFrame(jpeg(frame));
            // Robolectric's main looper only runs when idled, so the service's posted work runs
            // here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        // Shutting the service down ends its threads and sockets with the test.
        InstanceHolder.instance.shutdownService();
    }

    /**
     * Grants the given permissions, gives the phone a back camera that takes JPEGs at 640 x 480,
     * hands the service's binder to the app's bind call and launches the launcher activity.
     */
    static ActivityController<MainActivity> launch(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted before launch, so the main screen finds them already
        // granted.
        shadowOf(app).grantPermissions(permissions);
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        final int HAL_PIXEL_FORMAT_BLOB = 0x21; // how a camera lists its JPEG sizes
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(HAL_PIXEL_FORMAT_BLOB, new Size(640, 480)).build());
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", characteristics);

        // The service is created once, and bindService hands the app this same instance's binder.
        BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class),
                service.onBind(new Intent(app, BackgroundService.class)));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Runs the bind callback and whatever the main screen posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** A plain 640 x 480 JPEG whose colour changes with the frame number. */
    static byte[] jpeg(int frame) throws IOException {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        // The hue repeats every 50 frames: frame 60 has hue 10 / 50 = 0.2, like frame 10.
        graphics.setColor(Color.getHSBColor((frame % 50) / 50f, 0.6f, 0.9f));
        graphics.fillRect(0, 0, 640, 480);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A JPEG is written from an RGB image with no alpha channel.
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
