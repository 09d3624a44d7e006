package streaming;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;

import app.stream.StreamController;
import config.AppSettings;

/**
 * Control channel: a WebSocket server on the port after the stream's that pushes status messages
 * to every connected viewer.
 */
public class StreamServer extends WebSocketServer {

    public StreamServer() {
        // Port + 1, so the page's script can find it from the stream port alone.
        super(new InetSocketAddress(AppSettings.port + 1));
        // Lets a restart bind the port again right after a stop.
        setReuseAddr(true);
    }

    /**
     * Sends the text to every open connection of the running server; does nothing without one.
     */
    public static void sendMessage(String message) {
        // Reaches only the instance in StreamController.streamer, which is null when no server
        // runs.
        StreamServer server = StreamController.streamer;
        if (server != null) server.broadcast(message);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
    }
}
