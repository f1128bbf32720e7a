/*
 * Plain stand-in for LiveKit's copy of WebRTC (livekit.org.webrtc), which is native code for phones
 * only. Just the members the app's beauty filter calls.
 */
package livekit.org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
