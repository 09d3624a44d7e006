/*
 * Starts the whole app as Android would, through StartApp.launch on a free port. Each test then
 * talks to the app over loopback the way a browser does: HTTP on the port, and a WebSocket control
 * channel on the port plus one. start answers the permission request and waits until both ports
 * accept. Tests then read statics that the running service shares, such as BackgroundService's
 * camera, recorder and handler, StreamingSession and InstanceHolder. Service work runs on other
 * threads and UI updates arrive as posted tasks, so await polls a condition while idling the main
 * looper. tearDown shuts the service down unless startPending is set, which is the state the stop
 * button leaves.
 */
package sollevia.ipwebcamera;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.camera2.CameraDevice;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import config.AppSettings;
import holder.InstanceHolder;
import sollevia.ipwebcamera.service.BackgroundService;
import streaming.StreamingSession;

/** The app started as Android starts it, and its stream, audio, control channel, pause and stop. */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {

    /**
     * The HTTP port. The control channel is taken to be the next port up.
     */
    private int port;
    private MainActivity main;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port. The socket is closed at once, so the app can
        // bind the same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        AppSettings.port = port;
        AppSettings.pinEnabled = false;
        AppSettings.audioEnabled = true;
        // Cleared so that no service from an earlier test is seen, and so that tearDown knows a
        // service it finds is one that this test started.
        MainActivity.startPending = false;
        InstanceHolder.instance = null;
    }

    @After
    public void tearDown() throws InterruptedException {
        if (InstanceHolder.instance != null && !MainActivity.startPending) InstanceHolder.instance.shutdownService();
    }

    private void start(String... permissions) throws InterruptedException {
        main = StartApp.launch(permissions).get();
        // Asked for both, the user allows only the given ones.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // asked is null when no permission request was made.
        if (asked != null) {
            // The app asks for both permissions, camera first.
            assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));
            // An empty result array is passed in. The tests that grant only CAMERA expect audio to
            // end up off, so the outcome follows the permissions granted at launch and not this
            // array.
            main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[0]);
        }
        // Both ports must accept before a test starts sending requests.
        await(() -> accepts(port) && accepts(port + 1));
    }

    @Test
    public void startShowsTheAddressAndOpensTheScreens() throws Exception {
        start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        String address = text(R.id.addressText);
        // An IPv4 address made of digits and dots, with the chosen port and a trailing slash.
        assertTrue(address, address.matches("http://[0-9.]+:" + port + "/"));
        assertEquals("Viewers: 0", text(R.id.viewersText));
        ImageView mic = main.findViewById(R.id.micIcon);
        assertEquals(R.drawable.mic_on, shadowOf(mic.getDrawable()).getCreatedFromResId());

        // The buttons are only clicked and their intents read; no activity is built. The QR intent
        // carries the same address text shown on the main screen.
        assertEquals(SettingsActivity.class.getName(), clickAndFollow(R.id.settingsButton).getComponent().getClassName());
        assertEquals(address, clickAndFollow(R.id.qrButton).getStringExtra("streamaddress"));
        assertEquals(TroubleShootActivity.class.getName(), clickAndFollow(R.id.troubleshootButton).getComponent().getClassName());
        assertTrue(clickAndFollow(R.id.upnpButton).hasExtra("upnpsolve"));
    }

    @Test
    public void viewersReceiveTheCameraFramesAndAreCounted() throws Exception {
        start(Manifest.permission.CAMERA);
        // cameraDevice is private, so it is read by reflection. Frames are pushed only once the
        // camera has opened.
        await(() -> ReflectionHelpers.getField(BackgroundService.cameraSession, "cameraDevice") != null);
        assertTrue(receive(request("/")).contains("<img src=\"/video\""));

        // The viewer connects before the frame is pushed, so the frame is sent to it.
        Socket viewer = request("/video");
        byte[] frame = StartApp.jpeg(1);
        StreamingSession.pushFrame(frame);
        String received = receive(viewer);
        assertTrue(received.contains("multipart/x-mixed-replace"));
        // ISO-8859-1 maps each byte to one char, so the JPEG bytes compare exactly. For a
        // 1234-byte frame, the part header ends in "Content-Length: 1234" and a blank line.
        assertTrue(received.contains("Content-Type: image/jpeg\r\nContent-Length: " + frame.length + "\r\n\r\n" + new String(frame, ISO_8859_1)));
        // The count changes on the main screen, which updates on the looper, so it is awaited
        // rather than asserted at once.
        await(() -> text(R.id.viewersText).equals("Viewers: 1"));
    }

    @Test
    public void pinGuardsTheStream() throws Exception {
        AppSettings.pinEnabled = true;
        AppSettings.pin = "54321";
        start(Manifest.permission.CAMERA);
        String refused = receive(request("/"));
        // Without credentials the server answers 401 with a Basic challenge.
        assertTrue(refused.startsWith("HTTP/1.1 401") && refused.contains("WWW-Authenticate: Basic"));
        // A wrong pin on the stream path is refused, and the right pin opens the page, with viewer
        // as the user name in both.
        assertTrue(receive(request("/video", basic("viewer:12345"))).startsWith("HTTP/1.1 401"));
        assertTrue(receive(request("/", basic("viewer:54321"))).startsWith("HTTP/1.1 200"));
    }

    @Test
    public void batteryLevelReachesTheControlChannel() throws Exception {
        start(Manifest.permission.CAMERA);
        // The page names the control channel's port, port plus one, followed by a quote.
        assertTrue(receive(request("/")).contains(":" + (port + 1) + "'"));
        BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        // Messages arrive on the client's own thread, so a blocking queue hands them to the test.
        WebSocketClient client = new WebSocketClient(URI.create("ws://localhost:" + (port + 1))) {
            @Override
            public void onMessage(String message) {
                messages.add(message);
            }

            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
        // Level 45 on a scale of 50 is 45 × 100 / 50 = 90%.
        main.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        // Idling delivers the broadcast to its receivers, which then report to the channel.
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 5 s for the message. A null here means nothing was sent.
        assertEquals("Battery : 90%", messages.poll(5, TimeUnit.SECONDS));
        client.closeBlocking();
    }

    @Test
    public void notificationPauseHoldsThePictureUntilResumed() throws Exception {
        start(Manifest.permission.CAMERA);
        Socket viewer = request("/video");
        // Reading once drains the response headers, so later reads hold only new output.
        receive(viewer);
        // Fires the first action of the service's foreground notification, which this test expects
        // to pause the stream.
        shadowOf(InstanceHolder.instance).getLastForegroundNotification().actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        StreamingSession.pushFrame(StartApp.jpeg(2));
        // A frame pushed while paused must not reach the viewer within the half-second read.
        assertFalse(receive(viewer).contains("image/jpeg"));

        // The main screen's resume button lets frames through again.
        main.findViewById(R.id.resumeButton).performClick();
        byte[] frame = StartApp.jpeg(3);
        StreamingSession.pushFrame(frame);
        assertTrue(receive(viewer).contains(new String(frame, ISO_8859_1)));
    }

    @Test
    public void recordedAudioReachesTheListeners() throws Exception {
        byte[] recorded = "pcm from the microphone".getBytes(ISO_8859_1);
        // Every read waits 20 ms, then copies the fixed bytes in and reports their length,
        // whatever size was asked for.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                System.arraycopy(recorded, 0, audioData, offsetInBytes, recorded.length);
                return recorded.length;
            }
        });
        start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        String received = receive(request("/audio"));
        // The response is typed audio/wav and carries a RIFF header before the recorded bytes.
        assertTrue(received.contains("audio/wav") && received.contains("RIFF"));
        assertTrue(received.contains(new String(recorded, ISO_8859_1)));
    }

    @Test
    public void noMicrophonePermissionTurnsAudioOff() throws Exception {
        start(Manifest.permission.CAMERA);
        // Without the microphone permission, audio is switched off even though setUp turned it on.
        // No recorder exists, and the page has no audio element.
        assertFalse(AppSettings.audioEnabled);
        assertNull(BackgroundService.audioRecorder);
        assertFalse(receive(request("/")).contains("<audio"));
    }

    @Test
    public void stopReleasesEverythingAndStartServesAgain() throws Exception {
        start(Manifest.permission.CAMERA);
        await(() -> ReflectionHelpers.getField(BackgroundService.cameraSession, "cameraDevice") != null);
        CameraDevice camera = ReflectionHelpers.getField(BackgroundService.cameraSession, "cameraDevice");
        // The latest wake lock is the one the running service holds.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // The stop button sets startPending, releases the wake lock and closes the camera.
        // CameraDevice throws IllegalStateException once it is closed. Both ports must stop
        // accepting.
        main.findViewById(R.id.stopButton).performClick();
        assertTrue(MainActivity.startPending);
        assertFalse(wakeLock.isHeld());
        assertThrows(IllegalStateException.class, () -> camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
        assertFalse(accepts(port) || accepts(port + 1));

        // The same button starts the service again once startPending is set. Idling runs the
        // restart.
        main.findViewById(R.id.stopButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> accepts(port) && accepts(port + 1));
        assertTrue(receive(request("/")).startsWith("HTTP/1.1 200"));
    }

    @Test
    public void theStartCommandBesideTheBindingOpensNothingTwice() throws Exception {
        start(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // References are taken before the second start, so sameness can be checked afterwards.
        Object camera = BackgroundService.cameraSession, recorder = BackgroundService.audioRecorder, locks = BackgroundService.streamHandler;
        // Hands the service the start intent that main issued beside its binding, with flags 0 and
        // start id 1.
        InstanceHolder.instance.onStartCommand(shadowOf(main).getNextStartedService(), 0, 1);
        // Gives any background startup triggered by the command time to run before the checks.
        Thread.sleep(600);
        // The same objects must remain, so nothing was opened a second time.
        assertSame(camera, BackgroundService.cameraSession);
        assertSame(recorder, BackgroundService.audioRecorder);
        assertSame(locks, BackgroundService.streamHandler);
    }

    @Test
    public void stopBeforeTheStartupRanLeavesNothingRunning() throws Exception {
        // launch alone, without start, so the permission request stays unanswered and the stop
        // comes before startup.
        main = StartApp.launch(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).get();
        main.findViewById(R.id.stopButton).performClick();
        // Waits long enough that any startup still queued would have begun by the time of the
        // checks.
        Thread.sleep(600);
        assertNull(BackgroundService.cameraSession);
        assertNull(BackgroundService.audioRecorder);
        assertFalse(accepts(port) || accepts(port + 1));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private Intent clickAndFollow(int id) {
        main.findViewById(id).performClick();
        // Returns the started intent without building its activity.
        return shadowOf(main).getNextStartedActivity();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 tries, 50 ms apart, about 5 s in all, idling the looper each round. The final
        // assert reports the failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean accepts(int port) {
        // A connection that opens and is closed at once shows that the port is listening.
        try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String basic(String credentials) {
        // Builds a full header line ending in CRLF, ready to pass to request. The credentials are
        // user:pin in Base64.
        return "Authorization: Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(ISO_8859_1)) + "\r\n";
    }

    /** A viewer on a plain socket, so that a read that times out leaves the connection usable. */
    private Socket request(String path, String... headers) throws IOException {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        // Reads give up after 500 ms with SocketTimeoutException instead of blocking, which
        // receive relies on.
        socket.setSoTimeout(500);
        // The blank line after the headers ends the request. Extra headers go between Host and
        // that line.
        socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n"
                + String.join("", headers) + "\r\n").getBytes(ISO_8859_1));
        return socket;
    }

    /** All that the viewer receives within half a second. */
    private static String receive(Socket viewer) throws IOException {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        // The deadline is only checked between reads, and each read may block up to 500 ms, so a
        // call can take close to a second.
        long end = System.currentTimeMillis() + 500;
        try {
            // Stops at the deadline, at the end of the stream, where read gives -1, or at a read
            // that times out.
            for (int n; System.currentTimeMillis() < end && (n = viewer.getInputStream().read(buffer)) > 0; )
                received.write(buffer, 0, n);
        } catch (SocketTimeoutException ignored) {
        }
        // Decoded as ISO-8859-1 so that binary bytes survive the trip into a String one-to-one.
        return received.toString(ISO_8859_1);
    }
}
