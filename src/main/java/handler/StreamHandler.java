package handler;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

/**
 * Keeps the phone streaming with the screen off: holds a partial wake lock and a Wi-Fi lock until
 * release.
 */
public class StreamHandler {

    private final PowerManager.WakeLock wakeLock;
    private final WifiManager.WifiLock wifiLock;

    public StreamHandler(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Keeps the CPU running with the screen off. It is acquired without a timeout, so it is
        // held until release.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ipwebcamera:stream");
        wakeLock.acquire();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Keeps Wi-Fi out of power saving while viewers pull the stream.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ipwebcamera:stream");
        wifiLock.acquire();
    }

    public void release() {
        // The isHeld checks make a second release harmless.
        if (wakeLock.isHeld()) wakeLock.release();
        if (wifiLock.isHeld()) wifiLock.release();
    }
}
