/*
 * Plain stand-in for LiveKit's copy of WebRTC (livekit.org.webrtc): a frame filter that sits
 * between the camera and the track's sink.
 */
package livekit.org.webrtc;

public interface VideoProcessor {
    class FrameAdaptationParameters {}

    void onCapturerStarted(boolean success);
    void onCapturerStopped();
    void onFrameCaptured(VideoFrame frame);
    void onFrameCaptured(VideoFrame frame, FrameAdaptationParameters parameters);
    void setSink(VideoSink sink);
}
