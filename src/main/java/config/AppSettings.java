/*
 * Holds the app's settings as mutable static fields shared by the screens, the service and the
 * servers, starting from these defaults.
 */
package config;

/**
 * The app's settings, read and written directly by the screens and the service.
 */
public class AppSettings {
    /**
     * This is the HTTP server's port; the WebSocket server takes the next one, 8081 by default.
     */
    public static int port = 8080;
    /**
     * CameraStreamer casts this to a byte as the JPEG quality.
     */
    public static int quality = 80;
    public static int sensitivity = 50;
    public static int audioSensitivity = 90;
    /**
     * Compared with the password part of HTTP Basic credentials when pinEnabled is true.
     */
    public static String pin = "12345";
    public static boolean pinEnabled = false;
    public static boolean awake = false;
    public static boolean audioEnabled = true;
    public static boolean savePhotos = false;
    public static boolean timestamp = false;
    public static boolean audioOnly = false;
    public static boolean motionDetection = false;
    public static boolean audioDetection = false;
    public static boolean cameraDisabled = false;
    public static boolean streamHandlerNeeded = true;
    public static boolean streamHandlerRequested = false;
}
