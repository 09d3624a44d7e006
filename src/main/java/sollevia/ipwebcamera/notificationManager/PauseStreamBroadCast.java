/*
 * Pauses the stream through the shared InstanceHolder instance when its broadcast arrives; any
 * exception from that call is swallowed.
 */
package sollevia.ipwebcamera.notificationManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import holder.InstanceHolder;

public class PauseStreamBroadCast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            InstanceHolder.instance.pauseStream();
        } catch (Exception ignored) {
        }
    }
}
