/*
 * A NanoHTTPD server that, once started, is published as running so the static push methods reach
 * it. Camera frames go into one shared slot under frameLock with a counter, and each /video
 * response waits on that lock for a new number. Audio buffers are copied into a bounded queue for
 * each /audio response. Both response bodies are LiveStream input streams that end only when stop
 * sets stopped. The number of open video responses is reported to MainActivity.
 */
package streaming;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import audio.AudioRecorder;
import config.AppSettings;
import fi.iki.elonen.NanoHTTPD;
import sollevia.ipwebcamera.MainActivity;

/**
 * HTTP server on AppSettings.port: the viewer page at /, the camera's JPEG frames as an MJPEG
 * stream at /video and the microphone as a WAV stream at /audio, behind the PIN when it is on.
 */
public class StreamingSession extends NanoHTTPD {

    /**
     * The session the push methods deliver to; null before start and after stop.
     */
    private static volatile StreamingSession running;

    /**
     * Guards frame, frameNumber, streaming, stopped changes and viewers, and video streams wait on
     * it for new frames.
     */
    private final Object frameLock = new Object();
    private byte[] frame;
    /**
     * Counts stored frames. Each video stream compares it with the last number it sent, so a slow
     * viewer skips frames and never gets the same one twice.
     */
    private long frameNumber;
    /**
     * False until setStreaming(true), and any frame pushed while it is false is dropped.
     */
    private boolean streaming;
    private volatile boolean stopped;
    private int viewers;
    private final List<BlockingQueue<byte[]>> audioViewers = new CopyOnWriteArrayList<>();

    public StreamingSession() {
        super(AppSettings.port);
    }

    /**
     * Takes the camera's newest JPEG; it goes out to the viewers only while streaming is on.
     */
    public static void pushFrame(byte[] jpeg) {
        StreamingSession session = running;
        if (session == null) return;
        synchronized (session.frameLock) {
            if (!session.streaming) return;
            session.frame = jpeg;
            session.frameNumber++;
            // Wakes every video stream waiting in next.
            session.frameLock.notifyAll();
        }
    }

    public static void pushAudio(byte[] buffer, int length) {
        StreamingSession session = running;
        if (session == null) return;
        // The recorder reuses its buffer, so a copy is needed. One copy is shared by every queue.
        byte[] copy = new byte[length];
        System.arraycopy(buffer, 0, copy, 0, length);
        // offer drops the buffer for any viewer whose 64-slot queue is full, instead of blocking
        // the recording thread.
        for (BlockingQueue<byte[]> viewer : session.audioViewers) viewer.offer(copy);
    }

    public void setStreaming(boolean streaming) {
        synchronized (frameLock) {
            this.streaming = streaming;
        }
    }

    @Override
    public void start() throws IOException {
        super.start();
        // Published only after super.start has run, so pushes go only to a server that is
        // listening.
        running = this;
    }

    @Override
    public void stop() {
        // Setting stopped and notifying under the lock wakes waiting video streams so they can
        // end. Audio streams notice it within their 200 ms poll.
        synchronized (frameLock) {
            stopped = true;
            frameLock.notifyAll();
        }
        // Cleared only if no newer session has replaced this one.
        if (running == this) running = null;
        super.stop();
    }

    @Override
    public Response serve(IHTTPSession session) {
        // The check covers every path, including the page and both streams.
        if (AppSettings.pinEnabled && !pinGiven(session.getHeaders().get("authorization"))) {
            Response response = newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "PIN required");
            // This header makes browsers prompt for the credentials.
            response.addHeader("WWW-Authenticate", "Basic realm=\"IP Webcam\"");
            return response;
        }
        if (session.getUri().equals("/video"))
            return newChunkedResponse(Response.Status.OK, "multipart/x-mixed-replace; boundary=frame", new VideoStream());
        if (session.getUri().equals("/audio"))
            return newChunkedResponse(Response.Status.OK, "audio/wav", new AudioStream());
        // The page is built on each request from the current settings. Its script connects to the
        // WebSocket on port + 1 and shows each message it receives.
        return newFixedLengthResponse(Response.Status.OK, MIME_HTML, "<!DOCTYPE html><html><body>"
                + (AppSettings.cameraDisabled ? "" : "<img src=\"/video\" style=\"max-width:100%\"><br>")
                + (AppSettings.audioEnabled ? "<audio src=\"/audio\" controls autoplay></audio>" : "")
                + "<p id=\"message\"></p><script>var socket = new WebSocket('ws://' + location.hostname + ':"
                + (AppSettings.port + 1) + "'); socket.onmessage = function (e) {"
                + " document.getElementById('message').textContent = e.data; };</script></body></html>");
    }

    /** HTTP Basic credentials whose password is the PIN, with any user name. */
    private static boolean pinGiven(String authorization) {
        // substring(6) skips the "Basic " prefix before the Base64 text.
        if (authorization == null || !authorization.startsWith("Basic ")) return false;
        String credentials;
        try {
            credentials = new String(Base64.decode(authorization.substring(6), Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // The user name before the first colon is ignored, so "anyone:12345" yields "12345". With
        // no colon, indexOf returns -1 and the whole decoded text is compared.
        return credentials.substring(credentials.indexOf(':') + 1).equals(AppSettings.pin);
    }

    /**
     * Done under frameLock so that opens and closes running at the same time never lose an update.
     */
    private void countViewer(int change) {
        synchronized (frameLock) {
            viewers += change;
            MainActivity.setConnectedCount(viewers);
        }
    }

    /**
     * A response body that never ends by itself: it hands out one part after another, waiting for
     * each, until the session stops.
     */
    private abstract static class LiveStream extends InputStream {
        /**
         * The part being sent, and how many of its bytes have already gone out.
         */
        private byte[] part;
        private int position;

        LiveStream(byte[] first) {
            part = first;
        }

        /** The next part, or null once the session has stopped. */
        abstract byte[] next() throws InterruptedException;

        @Override
        public int read() {
            byte[] one = new byte[1];
            // The single-byte read goes through the array read. The & 0xff mask maps bytes to 0 to
            // 255, keeping -1 for end of stream.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) {
            try {
                // A loop rather than an if, so empty parts such as VideoStream's first one are
                // skipped.
                while (position == part.length) {
                    part = next();
                    position = 0;
                    // A null part means the session has stopped, and -1 ends the chunked response.
                    if (part == null) return -1;
                }
            } catch (InterruptedException e) {
                // An interrupted wait also ends the body.
                return -1;
            }
            // At most the rest of the current part is returned, so one read never spans two parts.
            int count = Math.min(length, part.length - position);
            System.arraycopy(part, position, buffer, offset, count);
            position += count;
            return count;
        }
    }

    private class VideoStream extends LiveStream {
        /**
         * Starts at 0, so a frame pushed before this viewer opened is sent at once, while with no
         * frame yet the stream waits.
         */
        private long sentFrame;
        private boolean closed;

        VideoStream() {
            // The empty first part makes the first read call next immediately.
            super(new byte[0]);
            countViewer(1);
        }

        @Override
        byte[] next() throws InterruptedException {
            byte[] jpeg;
            synchronized (frameLock) {
                while (!stopped && frameNumber == sentFrame) frameLock.wait();
                // stopped is checked again after waking, because stop also wakes the wait.
                if (stopped) return null;
                sentFrame = frameNumber;
                // The reference is taken under the lock. pushFrame stores a new array rather than
                // writing into the old one, so it can be used after the lock is released.
                jpeg = frame;
            }
            // Each part is the boundary line, two headers, a blank line, the JPEG and a CRLF. For
            // a 1000-byte JPEG the part is the header plus 1002 bytes.
            byte[] head = ("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII);
            return ByteBuffer.allocate(head.length + jpeg.length + 2).put(head).put(jpeg).put((byte) '\r').put((byte) '\n').array();
        }

        @Override
        public void close() {
            // close may be called more than once, and the flag keeps the count from dropping
            // twice.
            if (!closed) {
                closed = true;
                countViewer(-1);
            }
        }
    }

    private class AudioStream extends LiveStream {
        /**
         * With 4096-byte reads at 88200 bytes per second, 64 buffers hold about 3 seconds of
         * audio.
         */
        private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>(64);

        AudioStream() {
            // Each viewer gets its own WAV header as the first part, before any PCM.
            super(wavHeader());
            // Registered only after construction, from which point pushAudio starts filling this
            // queue.
            audioViewers.add(queue);
        }

        @Override
        byte[] next() throws InterruptedException {
            while (!stopped) {
                // The timed poll lets the loop notice stopped, since stop notifies only frameLock.
                byte[] buffer = queue.poll(200, TimeUnit.MILLISECONDS);
                if (buffer != null) return buffer;
            }
            return null;
        }

        @Override
        public void close() {
            // Unregisters the queue so that pushAudio stops filling it.
            audioViewers.remove(queue);
        }
    }

    /** The header of a 16-bit mono PCM WAV stream of unknown length. */
    private static byte[] wavHeader() {
        // Both size fields are -1, which is 0xFFFFFFFF, for an unknown length. The byte rate is
        // 44100 × 2 = 88200, the block size is 2 and there are 16 bits per sample. The 16 after
        // "fmt " is that chunk's size, and the whole header is 44 bytes.
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(AudioRecorder.SAMPLE_RATE)
                .putInt(AudioRecorder.SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1).array();
    }
}
