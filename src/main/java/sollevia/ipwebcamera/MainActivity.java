/*
 * The launcher screen sets up billing and the battery receiver and wires its buttons. It then
 * either shows the address of a service that is already running, starts the stream, or first asks
 * for camera and microphone permission. Starting the stream starts and binds BackgroundService,
 * and the connection stores the service in InstanceHolder, where the pause, resume and stop
 * buttons reach it. Static fields let other classes reach the visible screen: setConnectedCount
 * and setMicIcon update it from outside, and onDestroy clears it.
 */
package sollevia.ipwebcamera;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import billing.BillingListener;
import billing.BillingManager;
import config.AppSettings;
import holder.InstanceHolder;
import sollevia.ipwebcamera.battery.BatteryStateReceiver;
import sollevia.ipwebcamera.service.BackgroundService;

/**
 * The launcher screen: asks for the camera and microphone, starts and binds BackgroundService,
 * shows the stream address, the viewer count and the microphone state, and opens the other
 * screens.
 */
public class MainActivity extends AppCompatActivity implements BillingListener {

    /**
     * Static so other screens can use it. Each onCreate replaces it with a new manager.
     */
    public static BillingManager billingManager;
    /**
     * Seeded with the sound alarm only while empty, so recreating the screen never adds a second
     * entry.
     */
    public static List<String> motionActions = new ArrayList<>();
    public static List<String> soundActions = new ArrayList<>();
    /**
     * While true, the stop button starts the stream, and onCreate starts the stream instead of
     * only showing the address.
     */
    public static boolean startPending;

    /**
     * The screen on display, or null. Other threads reach it only through a main-thread post.
     */
    private static MainActivity current;
    /**
     * Static so that a count arriving with no screen open is shown by the next onCreate.
     */
    private static int connectedCount;

    private final BatteryStateReceiver batteryStateReceiver = new BatteryStateReceiver();
    private TextView addressText, viewersText;
    private ImageView micIcon;
    private Button stopButton;
    private String streamAddress;
    /**
     * True only while bindService has succeeded, so unbind never calls unbindService without a
     * binding.
     */
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because the service runs in this process and returns a LocalBinder.
            InstanceHolder.instance = ((BackgroundService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away; an ordinary unbind does not call it.
            InstanceHolder.instance = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        current = this;
        billingManager = new BillingManager(this);
        registerReceiver(batteryStateReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (motionActions.isEmpty()) motionActions.add(getString(R.string.soundAlarm));
        if (soundActions.isEmpty()) soundActions.add(getString(R.string.soundAlarm));

        addressText = findViewById(R.id.addressText);
        viewersText = findViewById(R.id.viewersText);
        micIcon = findViewById(R.id.micIcon);
        stopButton = findViewById(R.id.stopButton);
        // Shows the last count received, even if it arrived while no screen was open.
        setConnectedCount(connectedCount);
        setMicIcon(AppSettings.audioEnabled);

        findViewById(R.id.settingsButton).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        findViewById(R.id.qrButton).setOnClickListener(v ->
                startActivity(new Intent(this, QrActivity.class).putExtra("streamaddress", streamAddress)));
        micIcon.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class).putExtra("select", "audio")));
        findViewById(R.id.troubleshootButton).setOnClickListener(v -> startActivity(new Intent(this, TroubleShootActivity.class)));
        findViewById(R.id.upnpButton).setOnClickListener(v ->
                startActivity(new Intent(this, QrActivity.class).putExtra("upnpsolve", true)));
        findViewById(R.id.pauseButton).setOnClickListener(v -> {
            if (InstanceHolder.instance != null) InstanceHolder.instance.pauseStream();
        });
        findViewById(R.id.resumeButton).setOnClickListener(v -> {
            if (InstanceHolder.instance != null) InstanceHolder.instance.resumeStream();
        });
        // The same button starts or stops the stream, depending on startPending.
        stopButton.setOnClickListener(v -> {
            if (startPending) startStream();
            else stopStream();
        });

        // A screen made again while the service streams only shows the address.
        if (InstanceHolder.instance != null && !startPending) showAddress();
        else if (granted(Manifest.permission.CAMERA) && granted(Manifest.permission.RECORD_AUDIO)) startStream();
        else ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 1);
    }

    /**
     * The stream starts whether or not permission was granted; startStream turns the camera off
     * when camera permission is missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        startStream();
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Starts and binds the service, which brings up the camera, the microphone and the servers. */
    private void startStream() {
        startPending = false;
        // With the camera off, StreamingSession leaves the video element out of its page.
        AppSettings.cameraDisabled = AppSettings.audioOnly || !granted(Manifest.permission.CAMERA);
        Intent service = new Intent(this, BackgroundService.class);
        // A started service is not destroyed just because it is unbound, so it keeps running after
        // this screen goes away.
        startService(service);
        // Binding is asynchronous, so InstanceHolder.instance can still be null right after this
        // call.
        bound = bindService(service, connection, BIND_AUTO_CREATE);
        showAddress();
    }

    private void showAddress() {
        streamAddress = "http://" + deviceAddress() + ":" + AppSettings.port + "/";
        addressText.setText(streamAddress);
        stopButton.setText(R.string.stop);
    }

    private void stopStream() {
        // With no bound service the shutdown is skipped, but the screen still shows the stream as
        // stopped.
        if (InstanceHolder.instance != null) {
            try {
                InstanceHolder.instance.shutdownService();
            } catch (InterruptedException e) {
                Log.e("MainActivity", "stop interrupted");
            }
        }
        unbind();
        addressText.setText(R.string.stopped);
        stopButton.setText(R.string.start);
    }

    private void unbind() {
        if (bound) unbindService(connection);
        bound = false;
    }

    /** This device's IPv4 address on the network, or the loopback address without one. */
    private static String deviceAddress() {
        try {
            // Returns the first non-loopback IPv4 address in interface order; IPv6 addresses are
            // skipped. getNetworkInterfaces can return null, which Collections.list turns into the
            // caught NullPointerException.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses()))
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) return address.getHostAddress();
        } catch (SocketException | NullPointerException ignored) {
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    /** Shows the number of viewers; safe from any thread, and with no screen open. */
    public static void setConnectedCount(int count) {
        // Stored before the post, so the number survives while no screen is open.
        connectedCount = count;
        // The post moves the view update onto the main thread. current is read when the post runs,
        // not when it is queued.
        new Handler(Looper.getMainLooper()).post(() -> {
            MainActivity activity = current;
            if (activity != null)
                activity.viewersText.setText(activity.getString(R.string.viewers, connectedCount));
        });
    }

    /**
     * Unlike setConnectedCount, this touches the view directly, so it must be called on the main
     * thread.
     */
    public static void setMicIcon(boolean audioEnabled) {
        MainActivity activity = current;
        if (activity != null) activity.micIcon.setImageResource(audioEnabled ? R.drawable.mic_on : R.drawable.mic_off);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A purchase made on the Pro screen reaches this screen's billing manager on a new query.
        if (ProActivity.purchased) billingManager.queryPurchases();
        // Read on every resume, so a change made in settings applies when the user comes back to
        // this screen.
        if (AppSettings.awake) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(batteryStateReceiver);
        unbind();
        billingManager.release();
        // Cleared only when no newer instance has replaced this one.
        if (current == this) current = null;
        super.onDestroy();
    }

    @Override
    public void onBillingReady() {
        // Purchases are queried as soon as the connection is up, which sets the manager's premium
        // flag.
        billingManager.queryPurchases();
    }

    @Override
    public void onBillingDisconnected() {
    }

    @Override
    public void onSubscriptionDetails(ProductDetails details) {
    }

    @Override
    public void onLifetimeDetails(ProductDetails details) {
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
    }
}
