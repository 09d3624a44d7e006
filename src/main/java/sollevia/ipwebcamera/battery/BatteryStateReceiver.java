/*
 * Turns each battery broadcast into a percentage, keeps it in a static field and sends it as a
 * text message through the stream server.
 */
package sollevia.ipwebcamera.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import streaming.StreamServer;

public class BatteryStateReceiver extends BroadcastReceiver {

    public static float batteryLevel;
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    @Override
    public void onReceive(Context context, Intent intent) {
        // The work runs on this receiver's single worker thread, so the messages go out in the
        // order the broadcasts arrived.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // For example, level 45 on scale 50 gives 45*100/50 = 90.0, sent as "Battery :
                // 90%".
                batteryLevel = (level * 100) / (float) scale;
                StreamServer.sendMessage("Battery : " + Math.round(batteryLevel)+"%");
            }
        });
    }
}
