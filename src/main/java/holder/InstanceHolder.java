package holder;

import sollevia.ipwebcamera.service.BackgroundService;

/**
 * The bound BackgroundService, set by MainActivity once the binding is made.
 */
public class InstanceHolder {
    /**
     * Null until the binding connects, and again after the service disconnects. Check it before
     * use.
     */
    public static BackgroundService instance;
}
