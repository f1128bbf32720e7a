/*
 * Plain stand-in for WebRTC (org.webrtc), whose published library needs native code for phones that
 * cannot load on the JVM; camera, microphone and codecs are a device. Only the members the app calls.
 */
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        private InitializationOptions() {}

        public static Builder builder(Context applicationContext) { return new Builder(); }

        public static class Builder {
            public Builder setEnableInternalTracer(boolean enable) { return this; }
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static class Builder {
        private Builder() {}

        public Builder setVideoEncoderFactory(VideoEncoderFactory factory) { return this; }
        public Builder setVideoDecoderFactory(VideoDecoderFactory factory) { return this; }
        public PeerConnectionFactory createPeerConnectionFactory() { return new PeerConnectionFactory(); }
    }

    private PeerConnectionFactory() {}

    /**
     * Does nothing in this stub, while the real initialize loads the native WebRTC library and
     * must run before a factory is built.
     */
    public static void initialize(InitializationOptions options) {}

    public static Builder builder() { return new Builder(); }

    public void dispose() {}

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }
    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }
    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }
    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }
    public MediaStream createLocalMediaStream(String label) { return new MediaStream(label); }

    /**
     * Ignores the configuration, so its ICE servers are never used.
     */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }
}
