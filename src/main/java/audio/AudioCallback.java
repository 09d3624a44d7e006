package audio;

import streaming.StreamingSession;

/**
 * Hands each recorded PCM buffer to the audio viewers of the streaming session.
 */
public class AudioCallback {

    /**
     * Runs on the recording thread. Only the first length bytes of the buffer are new.
     */
    public void onAudio(byte[] buffer, int length) {
        StreamingSession.pushAudio(buffer, length);
    }
}
